package com.telrario.common.ui.settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;

/// The swatch palette for color settings. `Swatches` draws them; this only
/// decides which colors to show and what to call them.
public final class ColorPalette {
    private ColorPalette() {}

    /// A copy of the palette's colors.
    public static int[] colors() { return PALETTE.clone(); }

    /// The vanilla translated name of palette color `color`.
    public static Component name(int color) {
        // color is a palette index, not an RGB value, and it must lie within NAMES.
        return Component.translatable(
                "color.minecraft." + NAMES[color]);
    }

    /// Palette colors and their vanilla color names, in the same order.
    private static final int[] PALETTE = {
        0xD24C4C, 0xF08A24, 0xE0B040, 0x80D040,
        0x5CC8FF, 0x006AFF, 0xB04CE0
    };
    /**
     * This must match PALETTE entry for entry.
     */
    private static final String[] NAMES = {
        "red", "orange", "yellow", "lime", "light_blue", "blue", "purple"
    };

    /// The swatches fitting width `w`: palette colors, with the setting's default
    /// and current value each taking the place of their nearest palette color.
    static List<Controls.Swatches.Swatch> swatches(Setting s, int w) {
        // There is one swatch per 20 px after 3 px, clamped to 3..7. So w = 100 gives 4, and w =
        // 40 still gives 3.
        int n = Math.max(3, Math.min(PALETTE.length, (w - 3) / 20));
        int[] rgb = new int[n];
        Component[] names = new Component[n];
        for (int i = 0; i < n; i++) {
            rgb[i] = PALETTE[i];
            names[i] = Component.translatable("color.minecraft." + NAMES[i]);
        }

        // The default, unless already shown, replaces its nearest color.
        Component def = Component.translatable(
                "telrario_common.settings.color.default");
        place(rgb, names, s.colorDef, def, -1);
        // The current value, unless already shown, takes a spot other than the
        // default's, named by its hex; a palette color equal to the default is
        // then marked as the default.
        int now = s.number.getAsInt();
        // After the first place call the default is always in rgb, so keep is a real index and the
        // current value never overwrites it.
        place(rgb, names, now,
                Component.literal(String.format(Locale.ROOT, "#%06X", now)),
                indexOf(rgb, s.colorDef));
        int d = indexOf(rgb, s.colorDef);
        // This is an identity check: names[d] is def only when the default took a slot. Otherwise
        // the palette color equal to the default is renamed.
        if (d >= 0 && names[d] != def)
            names[d] = Component.translatable(
                    "telrario_common.settings.color.default_of", names[d]);

        List<Controls.Swatches.Swatch> list = new ArrayList<>();
        for (int i = 0; i < n; i++) list.add(new Controls.Swatches.Swatch(rgb[i], names[i]));
        return list;
    }

    /// Put `color` in place of the nearest color other than index `keep`,
    /// unless it is already present.
    private static void place(int[] rgb, Component[] names, int color, Component name,
                               int keep) {
        if (indexOf(rgb, color) >= 0) return;
        int best = -1;
        long bestD = Long.MAX_VALUE;
        for (int i = 0; i < rgb.length; i++) {
            if (i == keep) continue;
            int dr = ((rgb[i] >> 16) & 0xFF) - ((color >> 16) & 0xFF);
            int dg = ((rgb[i] >> 8) & 0xFF) - ((color >> 8) & 0xFF);
            int db = (rgb[i] & 0xFF) - (color & 0xFF);
            long dist = (long) dr * dr + (long) dg * dg + (long) db * db;
            // The comparison is strict, so on a tie the earlier slot wins.
            if (dist < bestD) { bestD = dist; best = i; }
        }
        // With at least three slots there is always one besides keep, so best is set.
        rgb[best] = color;
        names[best] = name;
    }

    private static int indexOf(int[] rgb, int color) {
        for (int i = 0; i < rgb.length; i++) if (rgb[i] == color) return i;
        return -1;
    }
}
