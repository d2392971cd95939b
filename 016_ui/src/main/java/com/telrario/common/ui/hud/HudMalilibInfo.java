/*
 * Estimates the screen box of the text block that MiniHUD and Litematica draw, and appends it as
 * an INFO_TEXT zone. For each mod, handles to its config values, singleton and line list are found
 * by reflection on the first call and kept in static fields; later calls only read values and
 * invoke getters. Both feed their scale, offsets, alignment and lines into layout, which rebuilds
 * the block's size from the game font and places it on the screen. Any throwable sets that mod's
 * failed flag, logs once, and stops further attempts.
 */
package com.telrario.common.ui.hud;

import com.telrario.common.TelraRioCommon;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;

final class HudMalilibInfo {
    private HudMalilibInfo() {}

    /**
     * The reserved check happens before the mod is touched, so a reserved id skips all reflection.
     */
    static void add(int sw, int sh, List<HudZones.Zone> out) {
        if (HudZones.loaded("minihud") && !HudZones.reserved("minihud:info")) minihud(sw, sh, out);
        if (HudZones.loaded("litematica") && !HudZones.reserved("litematica:info")) litematica(sw, sh, out);
    }

    private static boolean miniFailed;
    private static Method miniInstance, boolValue, intValue, doubleValue, optionValue;
    private static Field miniLines, toggle, requireSneak, posX, posY, fontScale, alignment;

    private static void minihud(int sw, int sh, List<HudZones.Zone> out) {
        if (miniFailed) return;
        try {
            // miniInstance is the first handle found; if a later lookup throws, miniFailed stops
            // any retry, so a half-filled set of handles is never used.
            if (miniInstance == null) {
                ClassLoader cl = HudMalilibInfo.class.getClassLoader();
                Class<?> handler = Class.forName("fi.dy.masa.minihud.event.RenderHandler", false, cl);
                miniInstance = handler.getMethod("getInstance");
                miniLines = handler.getDeclaredField("lines");
                miniLines.setAccessible(true);
                Class<?> generic = Class.forName("fi.dy.masa.minihud.config.Configs$Generic", false, cl);
                toggle = generic.getField("MAIN_RENDERING_TOGGLE");
                requireSneak = generic.getField("REQUIRE_SNEAK");
                posX = generic.getField("TEXT_POS_X");
                posY = generic.getField("TEXT_POS_Y");
                fontScale = generic.getField("FONT_SCALE");
                alignment = generic.getField("HUD_ALIGNMENT");
                boolValue = Class.forName("fi.dy.masa.malilib.config.options.ConfigBoolean", false, cl)
                        .getMethod("getBooleanValue");
                intValue = Class.forName("fi.dy.masa.malilib.config.options.ConfigInteger", false, cl)
                        .getMethod("getIntegerValue");
                doubleValue = Class.forName("fi.dy.masa.malilib.config.options.ConfigDouble", false, cl)
                        .getMethod("getDoubleValue");
                optionValue = Class.forName("fi.dy.masa.malilib.config.options.ConfigOptionList", false, cl)
                        .getMethod("getOptionListValue");
            }
            // The config objects are static fields, read with a null instance, and their value
            // getters are invoked on them; with the main toggle off no zone is added.
            if (!(boolean) boolValue.invoke(toggle.get(null))) return;
            Minecraft mc = Minecraft.getInstance();
            // When sneaking is required, the block only counts while a player exists and holds
            // sneak.
            if ((boolean) boolValue.invoke(requireSneak.get(null))
                    && (mc.player == null || !mc.player.isShiftKeyDown())) return;
            // getInstance is static, so it is invoked with a null receiver; the private lines
            // field is then read from the returned handler.
            List<?> lines = (List<?>) miniLines.get(miniInstance.invoke(null));
            // The casts unbox the config values; the alignment option is turned into its string
            // form for layout's name matching.
            HudPanel.Rect r = layout(mc.font, lines, (double) doubleValue.invoke(fontScale.get(null)),
                    (int) intValue.invoke(posX.get(null)), (int) intValue.invoke(posY.get(null)),
                    String.valueOf(optionValue.invoke(alignment.get(null))), sw, sh);
            if (r != null) out.add(new HudZones.Zone(HudZones.Kind.INFO_TEXT, "minihud:info", r));
        } catch (Throwable t) {
            miniFailed = true;
            TelraRioCommon.LOGGER.warn("TelraRio HUD: couldn't read MiniHUD's info lines; cards may overlap them", t);
        }
    }

    private static boolean litFailed;
    private static Method litInstance, litEnabled, litShould, litScale, litOffX, litOffY, litAlign;
    private static Field litLines;

    private static void litematica(int sw, int sh, List<HudZones.Zone> out) {
        if (litFailed) return;
        try {
            if (litInstance == null) {
                ClassLoader cl = HudMalilibInfo.class.getClassLoader();
                Class<?> hud = Class.forName("fi.dy.masa.litematica.render.infohud.InfoHud", false, cl);
                litInstance = hud.getMethod("getInstance");
                litEnabled = hud.getMethod("isEnabled");
                // These are declared, possibly non-public methods, so access opens each one before
                // it is kept.
                litShould = access(hud.getDeclaredMethod("shouldRender"));
                litScale = access(hud.getDeclaredMethod("getScaleFactor"));
                litOffX = access(hud.getDeclaredMethod("getOffsetX"));
                litOffY = access(hud.getDeclaredMethod("getOffsetY"));
                litAlign = access(hud.getDeclaredMethod("getHudAlignment"));
                litLines = hud.getDeclaredField("lineList");
                litLines.setAccessible(true);
            }
            Object hud = litInstance.invoke(null);
            // The HUD counts only when the singleton exists, is enabled and reports it should
            // render; short-circuiting keeps the later calls off a null.
            if (hud == null || !(boolean) litEnabled.invoke(hud) || !(boolean) litShould.invoke(hud)) return;
            HudPanel.Rect r = layout(Minecraft.getInstance().font, (List<?>) litLines.get(hud),
                    (double) litScale.invoke(hud), (int) litOffX.invoke(hud), (int) litOffY.invoke(hud),
                    String.valueOf(litAlign.invoke(hud)), sw, sh);
            if (r != null) out.add(new HudZones.Zone(HudZones.Kind.INFO_TEXT, "litematica:info", r));
        } catch (Throwable t) {
            litFailed = true;
            TelraRioCommon.LOGGER.warn("TelraRio HUD: couldn't read Litematica's info HUD; cards may overlap it", t);
        }
    }

    private static Method access(Method m) {
        m.setAccessible(true);
        return m;
    }

    /** Screen box of the given lines laid out with this scale, offset and alignment. */
    static HudPanel.Rect layout(Font font, List<?> lines, double scale, int offX, int offY,
                                String align, int sw, int sh) {
        // Null or empty lines, or a scale at or under 0.0125, give no box; the negated comparison
        // rejects NaN as well.
        if (lines == null || lines.isEmpty() || !(scale > 0.0125)) return null;
        int widest = 0;
        // Each line is measured by its string form, and the widest sets the block width.
        for (Object l : lines) widest = Math.max(widest, font.width(String.valueOf(l)));
        int w = widest + 4;
        // Lines are stacked with 2 pixels between them, the trailing gap removed, plus 4: 3 lines
        // at lineHeight 9 give 3 * 11 - 2 + 4 = 35.
        int h = lines.size() * (font.lineHeight + 2) - 2 + 4;
        // Placement is worked out in unscaled units, where the screen is sw / scale wide, and
        // scaled back at the end.
        double sw2 = sw / scale, sh2 = sh / scale;
        // Alignment is matched by name: a RIGHT suffix anchors to the right edge, a BOTTOM prefix
        // to the bottom, exactly CENTER centres both ways, and anything else stays top-left.
        boolean right = align.endsWith("RIGHT"), bottom = align.startsWith("BOTTOM"),
                center = align.equals("CENTER");
        // Right-aligned, the offset is measured in from the right edge: sw 400 at scale 0.5 gives
        // sw2 800, so w 100 and offX 5 put x at 695.
        double x = center ? (sw2 - w) / 2.0 + offX : right ? sw2 - w - offX : offX;
        double y = center ? (sh2 - h) / 2.0 + offY : bottom ? sh2 - h - offY : offY;
        // Scaling back rounds outward: x 695 and w 100 at scale 0.5 give left 347 and width
        // ceil(397.5) - 347 = 51.
        int left = (int) Math.floor(x * scale), top = (int) Math.floor(y * scale);
        return new HudPanel.Rect(left, top,
                (int) Math.ceil((x + w) * scale) - left,
                (int) Math.ceil((y + h) * scale) - top);
    }
}
