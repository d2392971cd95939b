package com.telrario.common.compat;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import com.telrario.common.TelraRioCommon;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Locale;

import net.minecraft.client.Minecraft;

/**
 * Reads whether a key is held: from {@code 26.3} on, {@code InputConstants.isKeyDown} takes only the key,
 * before that the window and the key. The matching overload is bound once to a {@link MethodHandle}.
 */
public final class InputCompat {
    // If binding fails, reads answer "not held"; the failure is logged once in bind().
    private static final MethodHandle IS_KEY_DOWN = bind();

    private InputCompat() {}

    /** False when binding failed or the call throws. */
    public static boolean isKeyDown(int keyCode) {
        if (IS_KEY_DOWN == null) {
            return false;
        }
        try {
            if (McVersion.IS_26_3_PLUS) {
                // invokeExact needs the call-site type to match the bound handle exactly. The same
                // IS_26_3_PLUS flag picks both the overload in bind() and this call, which keeps
                // them in step.
                return (boolean) IS_KEY_DOWN.invokeExact(keyCode);
            }
            // The (Window) cast fixes the static type invokeExact must see.
            return (boolean) IS_KEY_DOWN.invokeExact((Window) Minecraft.getInstance().getWindow(), keyCode);
        } catch (Throwable t) {
            return false;
        }
    }

    /** Either Control key held. */
    public static boolean ctrlDown() {
        return isKeyDown(Keys.KEY_LCONTROL) || isKeyDown(Keys.KEY_RCONTROL);
    }

    /**
     * Read once at class load. An absent os.name reads as "" and so counts as not a Mac.
     */
    public static final boolean MAC =
            System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");

    /**
     * The shortcut modifier held: Control anywhere, and on a Mac also Command.
     */
    public static boolean shortcutDown() {
        // && binds tighter than ||, so Command counts only on a Mac while Control counts
        // everywhere.
        return ctrlDown() || MAC && (isKeyDown(Keys.KEY_LGUI) || isKeyDown(Keys.KEY_RGUI));
    }

    public static boolean shiftDown() {
        return isKeyDown(Keys.KEY_LSHIFT) || isKeyDown(Keys.KEY_RSHIFT);
    }

    private static MethodHandle bind() {
        try {
            if (McVersion.IS_26_3_PLUS) {
                return MethodHandles.lookup()
                        .findStatic(InputConstants.class, "isKeyDown",
                                MethodType.methodType(boolean.class, int.class));
            }
            return MethodHandles.lookup()
                    .findStatic(InputConstants.class, "isKeyDown",
                            MethodType.methodType(boolean.class, Window.class, int.class));
        } catch (ReflectiveOperationException e) {
            TelraRioCommon.LOGGER.error(
                    "Could not bind InputConstants.isKeyDown on Minecraft {}", McVersion.raw(), e);
            return null;
        }
    }
}
