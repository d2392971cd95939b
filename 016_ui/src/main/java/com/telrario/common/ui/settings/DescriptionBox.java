package com.telrario.common.ui.settings;

import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.Text;
import com.telrario.common.ui.vanilla.Vanilla;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;

/// Paints the settings screen's description pane for a setting or a tab,
/// scrolling text that doesn't fit at reading pace. `lines` also feeds
/// `tooltip`, so the pane and the tooltip read the same.
final class DescriptionBox {

    /// The key the pane last drew for, and when it became current; the
    /// scroll is timed from then.
    private Object shown;
    private long since;

    /// One wrapped visual line: its text, its color, the gap above it, and
    /// the `ReadingPace` reading time of its words.
    private record Line(FormattedCharSequence text, int color, int gap,
                         long readMs) {}

    /// Paint the description pane for `s`.
    void draw(Gfx ctx, Font font, Layout l, Setting s) {
        int w = textW(l);
        // In the nav column the lines stack; in the strip the label leads the
        // first paragraph.
        paint(ctx, font, l, s,
                l.describeInNav() ? lines(font, s, w, l.house)
                                  : stripLines(font, s, w, l.house));
    }

    /// Paint the description pane for `tab`: its name in bold, then its
    /// description (`SettingsTab.describe`).
    void draw(Gfx ctx, Font font, Layout l, SettingsTab tab) {
        int w = textW(l);
        boolean house = l.house;
        List<Line> lines = new ArrayList<>();
        if (l.describeInNav()) {
            add(font, lines, tab.name.copy().withStyle(ChatFormatting.BOLD), w, Ink.strong(house), 0);
            add(font, lines, tab.describe(), w, Ink.body(house), 4);
        } else {
            // Strip mode: name and description in one paragraph.
            MutableComponent lead = tab.name.copy().withStyle(
                    s -> s.withBold(true).withColor(Ink.strong(house) & 0xFFFFFF));
            lead.append(Component.literal("  ").withStyle(
                    s -> s.withBold(false).withColor(Ink.body(house) & 0xFFFFFF)).append(tab.describe().copy()));
            add(font, lines, lead, w, Ink.body(house), 0);
        }
        paint(ctx, font, l, tab, lines);
    }

    private static int textW(Layout l) {
        if (!l.describeInNav()) return l.describeW;
        // These insets must stay equal to paint's pad, or wrapped lines will overflow the panel.
        return l.describeW - 2 * (l.house ? 6 : 9);
    }

    /// Paint `lines`: in the nav column inside a panel under a "description"
    /// heading, otherwise as a strip under a hairline rule.
    private void paint(Gfx ctx, Font font, Layout l, Object key, List<Line> lines) {
        boolean house = l.house;
        if (!l.describeInNav()) {
            int left = l.describeX, w = l.describeW, top = l.describeY;
            // The rule runs 4 px past the text on both sides.
            ctx.fill(left - 4, top, left + w + 4, top + 1,
                    house ? Ink.rule(true) : Ink.panelRule());
            paintScroll(ctx, font, lines, left, top + 5, w, top + l.describeH,
                    Ink.shadow(house), key);
            return;
        }
        int pad = house ? 6 : 9;
        int left = l.describeX + pad;
        int w = l.describeW - 2 * pad;
        int top = l.describeY + pad;
        if (house) {
            House.panel(ctx, l.describeX, l.describeY, l.describeW, l.describeH);
            // Locale.ROOT keeps the upper-casing the same under every default locale.
            ctx.text(font, t("description").getString().toUpperCase(Locale.ROOT),
                    left, top, House.TEXT_DIM, false);
            // accent rule under the heading
            ctx.fill(left, top + 10, left + w, top + 11, House.accent());
            // This moves past the 10 px heading, its 1 px rule and a 4 px gap.
            top += 10 + 5;
        } else {
            Vanilla.panel(ctx, l.describeX, l.describeY, l.describeW, l.describeH);
            // rule from the end of the heading to the right edge
            Component name = t("description");
            int c = Vanilla.textOnPanel();
            ctx.text(font, name, left, top, c, Text.shadow(c));
            // The rule starts 6 px past the heading and is left out when the heading already
            // reaches the right edge.
            int lx = left + font.width(name) + 6;
            if (lx < left + w) ctx.fill(lx, top + 4, left + w, top + 5, Ink.panelRule());
            top += 12;
        }
        // The text stops 4 px above the panel's bottom edge.
        paintScroll(ctx, font, lines, left, top, w, l.describeY + l.describeH - 4,
                Ink.shadow(house), key);
    }

    /// Draw `lines` clipped between `y` and `bottom`, scrolled by
    /// `ReadingPace.offset` from the time `key` was first shown.
    private void paintScroll(Gfx ctx, Font font, List<Line> lines,
                              int x, int y, int w, int bottom, boolean shadow,
                              Object key) {
        int[] heights = new int[lines.size()];
        long[] readMs = new long[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            // Each line is 10 px tall plus its gap, and the drawing loop below must step by the
            // same amounts.
            heights[i] = lines.get(i).gap() + 10;
            readMs[i] = lines.get(i).readMs();
        }
        int room = bottom - y;
        // Keys are compared by identity. A different setting or tab object restarts the scroll
        // timer, while redrawing the same one keeps its progress.
        if (key != shown) { shown = key; since = Util.getMillis(); }
        int offset = ReadingPace.offset(Util.getMillis() - since, room, heights, readMs);

        ctx.enableScissor(x, y, x + w + 1, bottom);
        int py = y - offset;
        for (Line line : lines) {
            py += line.gap();
            if (py + 10 > y && py < bottom) { // skip lines outside the clip (the scissor also catches them)
                ctx.text(font, line.text(), x, py, line.color(), shadow);
            }
            py += 10;
        }
        ctx.disableScissor();
    }

    /// The strip form: the bold label leading the first tip paragraph, then the
    /// unmet requirement and the hint in italic, the remaining paragraphs, and
    /// the preset's parts on one line.
    private static List<Line> stripLines(Font font, Setting s, int w, boolean house) {
        List<Line> lines = new ArrayList<>();
        // With no setting or no label, the pane shows the translated prompt in dim ink.
        if (s == null || s.label == null) {
            add(font, lines, plain(t("describe").getString()), w, Ink.dim(house), 0);
            return lines;
        }
        // Blank paragraphs are skipped, and the first non-blank one joins the label on its line.
        String[] paras = s.tip == null ? new String[0] : s.tip.getString().split("\\n");
        int first = 0;
        while (first < paras.length && paras[first].isBlank()) first++;
        MutableComponent lead = s.label.copy().withStyle(
                st -> st.withBold(true).withColor(Ink.strong(house) & 0xFFFFFF));
        if (first < paras.length) {
            lead.append(Component.literal("  ").withStyle(
                    st -> st.withBold(false).withColor(Ink.body(house) & 0xFFFFFF)).append(paragraph(paras[first].strip())));
        }
        add(font, lines, lead, w, Ink.body(house), 0);
        // The unmet requirement shows only while the setting is off.
        if (!s.on() && s.needs != null) {
            add(font, lines, s.needs.copy().withStyle(ChatFormatting.ITALIC), w, Ink.warn(house), 0);
        }
        if (s.hint != null) {
            add(font, lines, s.hint.copy().withStyle(ChatFormatting.ITALIC), w, Ink.warn(house), 0);
        }
        for (int i = first + 1; i < paras.length; i++) {
            if (!paras[i].isBlank()) add(font, lines, paragraph(paras[i].strip()), w, Ink.body(house), 0);
        }
        // Preset parts after the heading, comma-separated: "name" or "name: value".
        if (s.preset != null && s.preset.heading() != null) {
            MutableComponent sets = s.preset.heading().copy().withStyle(ChatFormatting.BOLD);
            // The first part follows the heading after a space, and the rest after ", ".
            boolean first2 = true;
            for (String[] kv : s.preset.describeParts()) {
                if (kv[1] == null) {
                    sets.append(Component.literal((first2 ? " " : ", ") + kv[0])
                            .withStyle(st -> st.withBold(false)));
                } else {
                    sets.append(Component.literal((first2 ? " " : ", ") + kv[0] + ": ")
                            .withStyle(st -> st.withBold(false)))
                        .append(Component.literal(kv[1])
                            .withStyle(st -> st.withBold(true).withColor(Ink.value(house) & 0xFFFFFF)));
                }
                first2 = false;
            }
            add(font, lines, sets, w, Ink.strong(house), 0);
        }
        return lines;
    }

    /// The stacked description as tooltip lines, each line's color applied
    /// wherever its text sets none.
    static List<FormattedCharSequence> tooltip(Font font, Setting s, int w, boolean house) {
        List<FormattedCharSequence> out = new ArrayList<>();
        for (Line line : lines(font, s, w, house)) {
            int color = line.color() & 0xFFFFFF;
            // The color is applied per character and only where the text sets none, so the value's
            // own color survives.
            out.add(sink -> line.text().accept((i, style, cp) ->
                    sink.accept(i, style.getColor() == null ? style.withColor(color) : style, cp)));
        }
        return out;
    }

    /// The stacked form: the bold label, its value and whether it was changed,
    /// the unmet requirement and the hint in italic, the tip's paragraphs, and
    /// the preset's parts one per line.
    private static List<Line> lines(Font font, Setting s, int w, boolean house) {
        List<Line> lines = new ArrayList<>();
        if (s == null || s.label == null) {
            add(font, lines, plain(t("describe").getString()), w, Ink.dim(house), 0);
            return lines;
        }
        add(font, lines, s.label.copy().withStyle(ChatFormatting.BOLD), w, Ink.strong(house), 0);
        Component value = s.valueText();
        if (value != null) {
            MutableComponent v = Component.empty()
                    .append(value.copy().withStyle(st -> st.withBold(true)
                            .withColor(Ink.value(house) & 0xFFFFFF)))
                    .append(Component.literal("  "))
                    .append(t(s.changed()
                            ? "value.changed" : "value.default").copy().withStyle(ChatFormatting.ITALIC));
            // The 1 px gap keeps the value close under the label. Other blocks use 4 px, and the
            // preset heading uses 6 px.
            add(font, lines, v, w, Ink.dim(house), 1);
        }
        if (!s.on() && s.needs != null) {
            add(font, lines, s.needs.copy().withStyle(ChatFormatting.ITALIC), w, Ink.warn(house), 4);
        }
        if (s.hint != null) {
            add(font, lines, s.hint.copy().withStyle(ChatFormatting.ITALIC), w, Ink.warn(house), 4);
        }
        if (s.tip != null) {
            for (String para : s.tip.getString().split("\\n")) {
                if (!para.isBlank()) add(font, lines, paragraph(para.strip()), w, Ink.body(house), 4);
            }
        }
        if (s.preset != null && s.preset.heading() != null) {
            add(font, lines, s.preset.heading().copy().withStyle(ChatFormatting.BOLD), w, Ink.strong(house), 6);
            for (String[] kv : s.preset.describeParts()) {
                if (kv[1] == null) {
                    // a part without a value shows its name alone
                    add(font, lines, Component.literal("· " + kv[0]).withStyle(ChatFormatting.ITALIC),
                            w, Ink.dim(house), 1);
                    continue;
                }
                MutableComponent line = Component.literal("· " + kv[0] + ": ")
                        .append(Component.literal(kv[1])
                            .withStyle(st -> st.withBold(true).withColor(Ink.value(house) & 0xFFFFFF)));
                add(font, lines, line, w, Ink.body(house), 1);
            }
        }
        return lines;
    }

    /// Wrap `text` at `w` and append it, the first wrapped line carrying `gap`
    /// pixels of room above it.
    private static void add(Font font, List<Line> lines, Component text, int w, int color, int gap) {
        boolean first = true;
        // Each wrapped line gets the reading time of its own plain text, so the scroll lingers
        // longer on longer lines.
        for (FormattedCharSequence l : font.split(text, w)) {
            StringBuilder plain = new StringBuilder();
            // Returning true keeps the visitor going to the end of the line.
            l.accept((index, style, cp) -> { plain.appendCodePoint(cp); return true; });
            lines.add(new Line(l, color, first ? gap : 0, ReadingPace.readMs(plain.toString())));
            first = false;
        }
    }

    private static Component plain(String text) { return Component.literal(text); }

    /// A paragraph shaped `Name — body` (em dash, en dash or hyphen) or
    /// `Name: body`, with a short name.
    private static final Pattern NAMED = Pattern.compile(
            "^([^.:—§]{1,32}?)(\\s+[—–-]\\s+)(.+)$" +
            "|^([^.:—§]{1,18}?)(:\\s+)(.+)$");

    /// A tip paragraph as a component: a `NAMED` paragraph gets its name in
    /// bold; a paragraph carrying its own `§` formatting stays as it is.
    static Component paragraph(String para) {
        // A paragraph with its own § codes is kept literal so its formatting isn't mixed with a
        // bold name.
        if (!para.contains("§")) {
            Matcher m = NAMED.matcher(para);
            if (m.matches()) {
                // Group 1 is set only for the dash form; otherwise the colon form's groups start
                // at 4. Group g + 1 is the separator and g + 2 the body.
                int g = m.group(1) != null ? 1 : 4;
                return Component.literal(m.group(g)).withStyle(ChatFormatting.BOLD)
                        .append(Component.literal(m.group(g + 1) + m.group(g + 2))
                            .withStyle(st -> st.withBold(false)));
            }
        }
        return Component.literal(para);
    }

    private static Component t(String key) {
        return Component.translatable("telrario_common.settings." + key);
    }
}
