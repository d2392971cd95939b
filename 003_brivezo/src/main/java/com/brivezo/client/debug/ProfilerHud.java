/*
 * Draws the profiler overlay as a text panel in the top-left corner, only while `Profiler.ENABLED`
 * is set. The panel height is worked out first from the number of timing rows and gauges, then the
 * background is filled. Text is drawn from the top down: a heading with the current fps, one line
 * per timing row coloured by its maximum time, then an optional counts section. Each line advances
 * the same `lh` step used to size the panel.
 */
package com.brivezo.client.debug;

import com.telrario.common.ui.Gfx;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;

/**
 * Renders the profiler overlay through the platform {@link Gfx} canvas, in the top-left corner.
 */
public final class ProfilerHud {

    private static final int BG = 0xF0100010;
    private static final int HEAD = 0xFF7FB2E0;
    private static final int NAME = 0xFFFFFFFF;
    private static final int OK = 0xFF7FD17F;
    private static final int WARN = 0xFFE6C07F;
    private static final int BAD = 0xFFFF8080;
    private static final int GAUGE = 0xFFA0A0A0;

    private ProfilerHud() {}

    public static void render(Gfx ctx) {
        // Returning here skips all rendering work, including the font lookup and the profiler
        // queries.
        if (!Profiler.ENABLED) return;
        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        List<Profiler.Row> rows = Profiler.rows();
        List<Map.Entry<String, Long>> gauges = Profiler.gauges();

        final int x = 4, y = 4;
        final int lh = font.lineHeight + 1;
        final int pad = 4;
        // The line count is the heading plus the rows, plus a header and one line per gauge when
        // any exist. For example, 5 rows and 2 gauges give 1+5+1+2=9 lines, so the panel height is
        // 8 + 9*lh.
        int lines = 1 + rows.size() + (gauges.isEmpty() ? 0 : 1 + gauges.size());
        final int panelW = 340;
        final int panelH = pad * 2 + lines * lh;
        ctx.fill(x, y, x + panelW, y + panelH, BG);

        int tx = x + pad, ty = y + pad;
        ctx.text(
                font,
                String.format(
                        Locale.ROOT, "BuildPrint profiler   fps %d   (F6 to toggle)", mc.getFps()),
                tx,
                ty,
                HEAD,
                true);
        ty += lh;
        for (Profiler.Row r : rows) {
            // Colour depends on the worst time only: 8 ms or more is BAD, 3 ms or more is WARN,
            // else OK. A max of 4.5 ms is therefore drawn as WARN.
            int color = r.maxMs() >= 8.0 ? BAD : (r.maxMs() >= 3.0 ? WARN : OK);
            ctx.text(font, r.name(), tx, ty, NAME, true);
            String nums = String.format(
                    Locale.ROOT,
                    "ema %5.2f  max %5.2f  last %5.2f  x%d",
                    r.emaMs(),
                    r.maxMs(),
                    r.lastMs(),
                    r.calls());
            // The numbers start 150 pixels after the name column, and the panel width is a fixed
            // 340 that does not grow with text width.
            ctx.text(font, nums, tx + 150, ty, color, true);
            ty += lh;
        }
        if (!gauges.isEmpty()) {
            ctx.text(font, "— counts —", tx, ty, HEAD, true);
            ty += lh;
            for (Map.Entry<String, Long> g : gauges) {
                ctx.text(font, g.getKey(), tx, ty, NAME, true);
                ctx.text(font, String.valueOf(g.getValue()), tx + 150, ty, GAUGE, true);
                ty += lh;
            }
        }
    }
}
