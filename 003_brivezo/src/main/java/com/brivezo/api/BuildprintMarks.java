package com.brivezo.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;

/**
 * Lets other mods hide BuildPrint's blueprints while a condition of their own
 * holds. The blueprints count as hidden for as long as any registered
 * condition is true; a mod calls {@link #release} to drop its condition.
 */
public final class BuildprintMarks {

    /**
     * Static access only; no instances.
     */
    private BuildprintMarks() {}

    // owner mod id -> its condition.
    private static final Map<String, BooleanSupplier> HIDERS = new ConcurrentHashMap<>();

    public static boolean isAvailable() {
        Minecraft mc = Minecraft.getInstance();
        return mc != null && mc.level != null && mc.player != null;
    }

    /**
     * The blueprints count as hidden for as long as the condition returns
     * true. The condition is asked again on every {@link #isHidden} call.
     * A throwing condition is ignored.
     */
    public static void hideWhile(String owner, BooleanSupplier condition) {
        if (owner == null || owner.isBlank() || condition == null) return;
        // One condition per owner: a second call from the same owner replaces the earlier one.
        HIDERS.put(owner, condition);
    }

    /** Drop the owner's condition. No-op for an owner that never asked. */
    public static void release(String owner) {
        if (owner != null) HIDERS.remove(owner);
    }

    /** True while ANY registered condition holds. */
    public static boolean isHidden() {
        if (HIDERS.isEmpty()) return false;
        for (BooleanSupplier c : HIDERS.values()) {
            try {
                // The first true condition ends the loop, so the later conditions are not asked on
                // that call.
                if (c.getAsBoolean()) return true;
            } catch (RuntimeException ignored) {
                // A throwing condition counts as not hiding.
            }
        }
        return false;
    }
}
