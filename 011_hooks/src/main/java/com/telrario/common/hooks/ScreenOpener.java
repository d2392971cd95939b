package com.telrario.common.hooks;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;

/** Opens a screen through {@code Minecraft.gui.setScreen} where that exists and {@code Minecraft.setScreen} otherwise. */
public final class ScreenOpener {
    /** Resolved once, like {@code compat.OpenScreen}'s reader. */
    private static final MethodHandle SET = find();

    private ScreenOpener() {
    }

    /** Opens {@code screen}, or closes the open one when it is null. */
    public static void open(Screen screen) {
        try {
            SET.invoke(Minecraft.getInstance(), screen);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
    }

    private static MethodHandle find() {
        var lookup = MethodHandles.publicLookup();
        MethodType type = MethodType.methodType(void.class, Screen.class);
        try {
            try {
                return MethodHandles.filterArguments(lookup.findVirtual(Gui.class, "setScreen", type), 0,
                        lookup.findGetter(Minecraft.class, "gui", Gui.class));
            } catch (NoSuchMethodException | NoSuchFieldException older) {
                return lookup.findVirtual(Minecraft.class, "setScreen", type);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No way to open a screen on this Minecraft version", e);
        }
    }
}
