package com.brivezo.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;

/**
 * Lets another mod hide BuildPrint's own on-screen widgets while it covers the screen.
 *
 * <p>Usage, from your client-side code:
 *
 * <pre>{@code
 * BuildprintHud.hideWhile(MODID, () -> isMapOpen());
 * }</pre>
 *
 * <p>Registering again for the same owner replaces the earlier condition. Call
 * {@link #release(String)} when the condition is no longer needed.
 */
public final class BuildprintHud {

    /**
     * Concurrent, so registering from another thread while isHidden iterates cannot throw.
     */
    private static final Map<String, BooleanSupplier> HIDERS = new ConcurrentHashMap<>();

    private BuildprintHud() { }

    /** Whether a game is running; the widgets only live then. */
    public static boolean isAvailable() {
        Minecraft mc = Minecraft.getInstance();
        return mc != null && mc.level != null && mc.player != null;
    }

    /**
     * Hides BuildPrint's widgets while {@code condition} returns {@code true}.
     * {@code owner} is your mod id; it is only the key used to remember this condition,
     * and may be any stable string. One condition per owner is kept, re-registering
     * replaces it, and {@link #release(String)} forgets it.
     */
    public static void hideWhile(String owner, BooleanSupplier condition) {
        // A blank owner or null condition is ignored, and nothing is stored.
        if (owner == null || owner.isBlank() || condition == null) return;
        HIDERS.put(owner, condition);
    }

    /** Stops considering {@code owner}'s condition and forgets its registration. */
    public static void release(String owner) {
        if (owner == null) return;
        HIDERS.remove(owner);
    }

    /**
     * {@code true} while any owner's condition wants the widgets hidden.
     * Cheap when nobody has registered.
     */
    public static boolean isHidden() {
        // When nothing is registered this returns without touching any condition.
        if (HIDERS.isEmpty()) return false;
        for (BooleanSupplier c : HIDERS.values()) {
            try {
                // The first condition that returns true decides; map order is unspecified, so no
                // owner goes first.
                if (c.getAsBoolean()) return true;
            } catch (RuntimeException ignored) {
                // a failing condition is skipped
            }
        }
        return false;
    }
}
