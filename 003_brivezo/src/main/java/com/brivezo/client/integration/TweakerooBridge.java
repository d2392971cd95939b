package com.brivezo.client.integration;

import com.brivezo.Buildprint;
import com.brivezo.client.BuildprintClient;
import com.brivezo.config.ConfigManager;
import com.telrario.common.platform.Platform;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

/**
 * Reads and sets Tweakeroo's feature toggles reflectively, since it is an optional
 * dependency, and reports which of them conflict with the printer or with breaking.
 */
public final class TweakerooBridge {
    private TweakerooBridge() {}

    private static final String TOGGLES = "fi.dy.masa.tweakeroo.config.FeatureToggle";
    private static final String CAMERA = "fi.dy.masa.tweakeroo.util.CameraUtils";

    private static final Map<String, Object> toggles = new HashMap<>();
    private static Boolean present;
    private static Method getBooleanValue;
    private static Method preventInputs;

    /** Set and never cleared: a failure to read Tweakeroo is logged once. */
    private static boolean broken;

    /** How long breaking-related toggles stay held back after {@link #breaking()}. */
    private static final long SETTLE_MS = 500;

    /** Until when breaking-related toggles are held back. */
    private static volatile long heldUntil;

    /** Set by {@link #setting(String)} so the raw toggle value is read without holding back. */
    private static final ThreadLocal<Boolean> raw = ThreadLocal.withInitial(() -> false);

    /**
     * Whether a Tweakeroo toggle should read as off: printer-related ones while printer
     * mode is on, breaking-related ones shortly after we broke a block.
     */
    public static boolean heldBack(String toggle) {
        // While setting() is reading on this thread, nothing reads as held back.
        if (raw.get()) return false;
        if (HELD_FOR_PRINTER.contains(toggle) && ConfigManager.get().printerMode) return true;
        // e.g. breaking() at t = 1000 holds these toggles back until t = 1500; volatile so a read
        // on another thread sees the new deadline.
        return HELD_FOR_BREAKING.contains(toggle) && System.currentTimeMillis() < heldUntil;
    }

    /** We are breaking a block: hold breaking-related toggles back for a moment. */
    public static void breaking() {
        heldUntil = System.currentTimeMillis() + SETTLE_MS;
    }

    public static boolean present() {
        // Asked once, then cached for the rest of the session.
        if (present == null) present = Platform.isModLoaded("tweakeroo");
        return present;
    }

    /** Which Tweakeroo feature fights the printer, or null. */
    public static String printerConflict(Minecraft mc) {
        if (!present()) return null;
        // Checks run in order and the first match is reported, so repair_mode wins over any other
        // conflict.
        if (on("TWEAK_REPAIR_MODE")) return "repair_mode";
        // Hand restock only conflicts while the attack key is held.
        if (on("TWEAK_HAND_RESTOCK") && mc.options.keyAttack.isDown()) return "hand_restock";
        if (on("TWEAK_HOLD_USE") || on("TWEAK_PERIODIC_USE") || on("TWEAK_PERIODIC_HOLD_USE")) return "hold_use";
        if (on("TWEAK_FAST_RIGHT_CLICK") && mc.options.keyUse.isDown()) return "fast_right_click";
        if (freeCameraHoldsInputs()) return "free_camera";
        return null;
    }

    /** Which Tweakeroo feature interferes with breaking, or null. */
    public static String breakConflict(Minecraft mc) {
        if (!present()) return null;
        if (on("TWEAK_BREAK_REPLACE")) return "break_replace";
        if (on("TWEAK_BREAKING_RESTRICTION") || on("TWEAK_BREAKING_GRID")
                || on("TWEAK_BLOCK_TYPE_BREAK_RESTRICTION") || on("TWEAK_AREA_SELECTOR"))
            return "breaking_restriction";
        if (on("TWEAK_REPAIR_MODE")) return "repair_mode";
        if (freeCameraHoldsInputs()) return "free_camera";
        return null;
    }

    /**
     * The player's block reach; when Tweakeroo's reach override is on away from
     * single player, no more than the block interaction range attribute.
     */
    public static double blockReach(Player player) {
        double vanillaReach = player.blockInteractionRange();
        if (present() && on("TWEAK_BLOCK_REACH_OVERRIDE")
                && Minecraft.getInstance().getSingleplayerServer() == null) {
            // Away from single player the reach never goes past the attribute, whatever the
            // override asks for.
            return Math.min(vanillaReach, player.getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE));
        }
        return vanillaReach;
    }

    public static boolean on(String name) {
        // After one failure every toggle reads as off and nothing is retried.
        if (!present() || broken) return false;
        try {
            // HashMap.computeIfAbsent stores nothing for a null result, so an unknown toggle is
            // looked up again on every call.
            Object toggle = toggles.computeIfAbsent(name, TweakerooBridge::toggle);
            if (toggle == null) return false;
            // Resolved once from the first toggle's class and reused for every later toggle.
            if (getBooleanValue == null) getBooleanValue = toggle.getClass().getMethod("getBooleanValue");
            return (boolean) getBooleanValue.invoke(toggle);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
            fail(ex);
            return false;
        }
    }

    private static Object toggle(String name) {
        try {
            Class<?> togglesClass = Class.forName(TOGGLES, false, TweakerooBridge.class.getClassLoader());
            Field toggleField = togglesClass.getField(name);
            return toggleField.get(null);
        } catch (ReflectiveOperationException | LinkageError ex) {
            // Unknown toggle.
            return null;
        }
    }

    private static boolean freeCameraHoldsInputs() {
        // Only asked while the free camera toggle reads as on.
        if (!on("TWEAK_FREE_CAMERA") || broken) return false;
        try {
            if (preventInputs == null) {
                preventInputs = Class.forName(CAMERA, false, TweakerooBridge.class.getClassLoader()).getMethod("shouldPreventPlayerInputs");
            }
            return (boolean) preventInputs.invoke(null);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
            // Free camera is on but can't be asked; assume it holds the inputs.
            return true;
        }
    }

    private static void fail(Throwable cause) {
        // Logged only on the first failure; broken then stays set.
        if (!broken) Buildprint.LOGGER.warn("BuildPrint can't read Tweakeroo's settings; it won't make way for them", cause);
        broken = true;
    }

    private static final Set<String> HELD_FOR_PRINTER = Set.of(
            "TWEAK_HAND_RESTOCK", "TWEAK_REPAIR_MODE",
            "TWEAK_HOLD_USE", "TWEAK_PERIODIC_USE", "TWEAK_PERIODIC_HOLD_USE",
            "TWEAK_FAST_RIGHT_CLICK");

    /**
     * Hand restock and repair mode appear in both sets, so either reason holds them back.
     */
    private static final Set<String> HELD_FOR_BREAKING = Set.of(
            "TWEAK_BREAK_REPLACE", "TWEAK_BREAKING_RESTRICTION",
            "TWEAK_BREAKING_GRID", "TWEAK_BLOCK_TYPE_BREAK_RESTRICTION",
            "TWEAK_HAND_RESTOCK", "TWEAK_REPAIR_MODE");

    private static String saidKey;
    private static long saidAt;

    // Shows on the action bar what we are waiting for; the same reason is repeated
    // at most once every five seconds.
    public static void say(String key) {
        long nowMs = System.currentTimeMillis();
        // The same key within five seconds is dropped; a different key shows at once and restarts
        // the timer, e.g. shown at 0 ms, dropped at 3000 ms, shown again at 5000 ms.
        if (key.equals(saidKey) && nowMs - saidAt < 5_000) return;
        saidKey = key;
        saidAt = nowMs;

        BuildprintClient.VOICE.bar(Component.translatable("buildprint.tweakeroo.waiting", Component.translatable("buildprint.tweakeroo." + key)));
    }

    /**
     * The value of a Tweakeroo toggle as it is set, ignoring {@link #heldBack}.
     */
    public static boolean setting(String name) {
        raw.set(true);
        try {
                // on() still honours broken, so once reading has failed this returns false too.
                return on(name);
        } finally {
            raw.set(false);
        }
    }

    /**
     * Sets a Tweakeroo toggle.
     *
     * @throws ReflectiveOperationException when the toggle is unknown or cannot be set
     */
    public static void set(String name, boolean value) throws ReflectiveOperationException {
        // Unlike on(), this does not check present or broken; an unknown name throws
        // NoSuchFieldException instead.
        Object toggle = toggles.computeIfAbsent(name, TweakerooBridge::toggle);
        if (toggle == null) throw new NoSuchFieldException(name);
        toggle.getClass().getMethod("setBooleanValue", boolean.class).invoke(toggle, value);
    }
}
