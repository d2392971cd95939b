/*
 * Reads the screen open on a Minecraft client through one method handle, resolved once when the
 * class loads, so the same call works whichever layout the running version has. current invokes
 * the handle, and none tests its result for null.
 */
package com.telrario.common.compat;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;

/**
 * The screen currently open, read through {@code Minecraft.gui.screen()} where that exists and
 * through the {@code Minecraft.screen} field otherwise.
 */
public final class OpenScreen {
	/**
	 * Built during static initialisation. If find throws, the class fails to load and every later
	 * use of it errors.
	 */
	private static final MethodHandle SCREEN = find();

	private OpenScreen() {
	}

	public static Screen current(Minecraft mc) {
		try {
			return (Screen) SCREEN.invoke(mc);
		} catch (RuntimeException | Error e) {
			throw e;
		} catch (Throwable t) {
			// invoke declares Throwable, so checked ones are wrapped because current declares
			// none.
			throw new IllegalStateException(t);
		}
	}

	public static boolean none(Minecraft mc) {
		return current(mc) == null;
	}

	private static MethodHandle find() {
		var lookup = MethodHandles.publicLookup();
		try {
			try {
				// Gui.screen() composed with the Minecraft.gui field.
				return MethodHandles.filterArguments(
						lookup.findVirtual(Gui.class, "screen", MethodType.methodType(Screen.class)),
						0,
						lookup.findGetter(Minecraft.class, "gui", Gui.class));
			} catch (NoSuchMethodException older) {
				return lookup.findGetter(Minecraft.class, "screen", Screen.class);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("No way to read the open screen on this Minecraft version", e);
		}
	}
}
