package com.telrario.common.feedback;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/** The client calls behind {@link Voice}'s chat, action bar, toast and title output; members whose location differs between game versions are looked up reflectively. */
final class VanillaChat {

    private VanillaChat() {
    }

    /** Shows a line in the player's chat. */
    static void chat(LocalPlayer player, Component line) {
        player.sendSystemMessage(line);
    }

    /** Shows a line on the player's action bar. */
    static void bar(LocalPlayer player, Component line) {
        player.sendOverlayMessage(line);
    }

    /** Cached handle that returns the client's toast manager. */
    private static MethodHandle toastManager;

    /** The client's {@link ToastManager}: taken from the gui's {@code toastManager()} where it exists, otherwise from {@code Minecraft#getToastManager()}. The handle is looked up once and cached. */
    static ToastManager toastManager(Minecraft mc) throws Throwable {
        if (toastManager == null) {
            // publicLookup only finds public methods, so the fallback also covers a non-public
            // toastManager().
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            MethodType type = MethodType.methodType(ToastManager.class);
            Object gui = Minecraft.class.getField("gui").get(mc);
            try {
                toastManager = lookup.findVirtual(gui.getClass(), "toastManager", type).bindTo(gui);
            } catch (NoSuchMethodException older) {
                toastManager = lookup.findVirtual(Minecraft.class, "getToastManager", type).bindTo(mc);
            }
        }
        // The handle is already bound to its receiver, so it takes no arguments.
        return (ToastManager) toastManager.invoke();
    }

    /** Shows a title and subtitle with the default timings. The title methods are called on {@code gui.hud} where that field exists, otherwise on {@code gui} itself. */
    static void title(Minecraft mc, Component title, Component subtitle) throws ReflectiveOperationException {
        Object gui = Minecraft.class.getField("gui").get(mc);
        Object hud;
        try {
            // getField sees only public fields. A hud that is missing or not public both fall back
            // to the gui.
            hud = gui.getClass().getField("hud").get(gui);
        } catch (NoSuchFieldException older) {
            // No separate hud: the title methods sit on the gui itself.
            hud = gui;
        }
        // The timings are reset first, so this title uses the defaults rather than times left by
        // an earlier title.
        hud.getClass().getMethod("resetTitleTimes").invoke(hud);
        // The subtitle is set before the title, so it is already in place when the title is shown.
        hud.getClass().getMethod("setSubtitle", Component.class).invoke(hud, subtitle);
        hud.getClass().getMethod("setTitle", Component.class).invoke(hud, title);
    }
}
