/*
 * Finds the box each installed look-at tooltip mod is drawing and appends it to the zone list as a
 * TOOLTIP zone. Each mod's reader looks up that mod's renderer classes, fields and getters by
 * reflection on its first call, keeps them in static fields, and on later calls only reads live
 * values. A reader that throws sets its failed flag, logs a warning, and from then on returns null
 * without retrying. Float boxes are rounded outward into whole pixels by rect.
 */
package com.telrario.common.ui.hud;

import com.telrario.common.TelraRioCommon;

import java.awt.Rectangle;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.renderer.Rect2i;

/**
 * Reads where Jade's and WTHIT's tooltips are drawn, by reflection, so they can be added
 * as tooltip zones.
 */
final class HudLookAtMods {
    private HudLookAtMods() {}

    /**
     * Each mod is checked and read on its own, Jade before WTHIT, so one missing or failing mod
     * doesn't stop the other.
     */
    static void add(List<HudZones.Zone> out) {
        if (HudZones.loaded("jade")) add(out, "jade:tooltip", HudLookAtMods::jade);
        if (HudZones.loaded("wthit")) add(out, "wthit:tooltip", HudLookAtMods::wthit);
    }

    /** Adds the reader's box as a tooltip zone, unless the id is reserved or the box is empty. */
    private static void add(List<HudZones.Zone> out, String id, Supplier<HudPanel.Rect> rect) {
        // The reserved check comes before the reader runs, so a reserved id costs no reflection.
        if (HudZones.reserved(id)) return;
        HudPanel.Rect r = rect.get();
        // A null from a reader means not shown or unreadable; a box with zero or negative width or
        // height is dropped too.
        if (r == null || r.w() <= 0 || r.h() <= 0) return;
        out.add(new HudZones.Zone(HudZones.Kind.TOOLTIP, id, r));
    }

    /**
     * Set by the catch block below and never cleared in this class, so a broken lookup is logged
     * once rather than every frame.
     */
    private static boolean jadeFailed;
    /**
     * jadeAnimation holds whichever static overlay field leads to the rect holder: the animation
     * field or the rect field, depending on the layout found.
     */
    private static Field jadeShown, jadeAnimation, jadeRect;
    private static boolean jadeRect2i;
    private static Method rectX, rectY, rectW, rectH;

    /** Null when Jade's tooltip isn't shown or can't be read. */
    private static HudPanel.Rect jade() {
        if (jadeFailed) return null;
        try {
            // jadeShown is assigned last, so it stays null until every handle for the chosen
            // layout has been found.
            if (jadeShown == null) {
                ClassLoader cl = HudLookAtMods.class.getClassLoader();
                Class<?> overlay = Class.forName("snownee.jade.overlay.OverlayRenderer", false, cl);
                if (Arrays.stream(overlay.getFields()).anyMatch(f -> f.getName().equals("animation"))) {
                    // With a tooltip animation, the rect is a Rect2f.
                    jadeAnimation = overlay.getField("animation");
                    jadeRect = Class.forName("snownee.jade.api.ui.TooltipAnimation", false, cl)
                            .getField("rect");
                    Class<?> r = Class.forName("snownee.jade.api.ui.Rect2f", false, cl);
                    rectX = r.getMethod("getX");
                    rectY = r.getMethod("getY");
                    rectW = r.getMethod("getWidth");
                    rectH = r.getMethod("getHeight");
                } else {
                    // Otherwise the tooltip rect is a Rect2i.
                    jadeAnimation = overlay.getField("rect");
                    jadeRect = Class.forName("snownee.jade.api.ui.TooltipRect", false, cl)
                            .getField("rect");
                    jadeRect2i = true;
                }
                jadeShown = overlay.getField("shown");
            }
            if (!jadeShown.getBoolean(null)) return null;
            // Two reads: the static holder from the overlay, then its rect field.
            Object rect = jadeRect.get(jadeAnimation.get(null));
            if (rect == null) return null;
            if (jadeRect2i) {
                Rect2i r = (Rect2i) rect;
                return rect(r.getX(), r.getY(), r.getWidth(), r.getHeight());
            }
            // The casts unbox the getters' returns; any other return type throws
            // ClassCastException, which the catch turns into a permanent failure.
            return rect((float) rectX.invoke(rect), (float) rectY.invoke(rect),
                    (float) rectW.invoke(rect), (float) rectH.invoke(rect));
        } catch (Throwable t) {
            jadeFailed = true;
            TelraRioCommon.LOGGER.warn("TelraRio HUD: couldn't read where Jade's tooltip is; cards may overlap it", t);
            return null;
        }
    }

    private static boolean wthitFailed;
    private static Field wthitState, wthitRect;
    private static Method stateRender, stateScale;

    /** Null unless WTHIT's tooltip renders. The box is multiplied by the tooltip's scale. */
    private static HudPanel.Rect wthit() {
        if (wthitFailed) return null;
        try {
            if (wthitState == null) {
                ClassLoader cl = HudLookAtMods.class.getClassLoader();
                Class<?> renderer = Class.forName("mcp.mobius.waila.gui.hud.TooltipRenderer", false, cl);
                wthitState = renderer.getField("state");
                // RECT is a declared, possibly non-public field, so it is opened up; its value is
                // used as a Supplier of the current box.
                wthitRect = renderer.getDeclaredField("RECT");
                wthitRect.setAccessible(true);
                Class<?> state = Class.forName("mcp.mobius.waila.gui.hud.TooltipRenderer$State", false, cl);
                stateRender = state.getMethod("render");
                stateScale = state.getMethod("getScale");
            }
            Object state = wthitState.get(null);
            if (state == null || !(boolean) stateRender.invoke(state)) return null;
            Object r = ((Supplier<?>) wthitRect.get(null)).get();
            // Anything other than a java.awt.Rectangle, including null, means there is no box to
            // report.
            if (!(r instanceof Rectangle box)) return null;
            float s = (float) stateScale.invoke(state);
            // With box 10, 20, 100 by 40 and scale 0.5 this calls rect(5, 10, 50, 20).
            return rect(box.x * s, box.y * s, box.width * s, box.height * s);
        } catch (Throwable t) {
            wthitFailed = true;
            TelraRioCommon.LOGGER.warn("TelraRio HUD: couldn't read where WTHIT's tooltip is; cards may overlap it", t);
            return null;
        }
    }

    /**
     * For example x 1.5 and w 2.2 give left 1 and right edge ceil(3.7) = 4, so width 3 rather than
     * 2.
     */
    private static HudPanel.Rect rect(float x, float y, float w, float h) {
        // Round outward, so the box always covers what's drawn.
        int left = (int) Math.floor(x);
        int top = (int) Math.floor(y);
        return new HudPanel.Rect(left, top,
                (int) Math.ceil(x + w) - left, (int) Math.ceil(y + h) - top);
    }
}
