// Stand-in for the Fabric API's HUD element registry: elements in order (vanilla ones first), drawn by the start's `frame`.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_9779;

public final class HudElementRegistry {
    private HudElementRegistry() {}

    /** Elements by id, in drawing order. The vanilla ones draw nothing in the stand-in game. */
    public static final Map<class_2960, HudElement> ELEMENTS = new LinkedHashMap<>();
    private static final java.util.Set<String> FAILED = new java.util.HashSet<>();

    static {
        for (class_2960 id : new class_2960[] {VanillaHudElements.CROSSHAIR, VanillaHudElements.HOTBAR, VanillaHudElements.ARMOR_BAR,
                VanillaHudElements.HEALTH_BAR, VanillaHudElements.FOOD_BAR, VanillaHudElements.AIR_BAR, VanillaHudElements.INFO_BAR,
                VanillaHudElements.EXPERIENCE_LEVEL, VanillaHudElements.HELD_ITEM_TOOLTIP, VanillaHudElements.STATUS_EFFECTS,
                VanillaHudElements.BOSS_BAR, VanillaHudElements.SCOREBOARD, VanillaHudElements.OVERLAY_MESSAGE,
                VanillaHudElements.TITLE_AND_SUBTITLE, VanillaHudElements.SUBTITLES}) {
            ELEMENTS.put(id, (context, tick) -> { });
        }
    }

    public static void addLast(class_2960 id, HudElement element) {
        if (ELEMENTS.containsKey(id)) throw new IllegalArgumentException("HUD element already registered: " + id);
        ELEMENTS.put(id, element);
        net.minecraft.client.main.Host.registered("HUD element " + id);
    }

    public static void replaceElement(class_2960 id, Function<HudElement, HudElement> replacer) {
        HudElement old = ELEMENTS.get(id);
        if (old == null) throw new IllegalArgumentException("no HUD element " + id);
        ELEMENTS.put(id, replacer.apply(old));
        net.minecraft.client.main.Host.registered("HUD element replaced " + id);
    }

    /** Draws every element (the start's frame). */
    public static void render(class_332 context, class_9779 tick) {
        for (Map.Entry<class_2960, HudElement> e : ELEMENTS.entrySet()) {
            try {
                e.getValue().render(context, tick);
            } catch (RuntimeException | LinkageError ex) {
                // The real game stops here; the start reports a failing element once and draws the others.
                if (FAILED.add(e.getKey() + " " + ex)) System.out.println("[host] HUD element " + e.getKey() + " failed: " + ex);
            }
        }
    }
}
