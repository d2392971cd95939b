package com.brivezo.client.render;

import com.brivezo.client.RowItems;
import com.brivezo.client.edit.EditorMode;
import com.brivezo.client.materials.GatherList;
import com.brivezo.client.materials.Gathering;
import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.SchematicLibrary;
import com.brivezo.schematic.compare.RawMaterials;
import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.Text;
import com.telrario.common.ui.hud.Card;
import com.telrario.common.ui.hud.HudCorner;
import com.telrario.common.ui.hud.HudPanel;
import com.telrario.common.ui.hud.HudPanels;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;

import org.joml.Vector2f;

/**
 * Gather-list panel: the materials the current build still needs, with what is carried
 * and what is stored in chests.
 */
public final class GatherHud {

    private GatherHud() {}

    /** Rows always shown, and the row count of the compact layout. */
    private static final int MIN_ROWS = 3;
    private static final int NAME_MAX = 110, NAME_MIN = 40;
    /**
     * Share of GUI width given to the card, e.g. 480 wide at scale 1 gives 192, then clamped to
     * 110..200.
     */
    private static final float WIDTH_SHARE = 0.40f;
    /** Card width bounds. */
    private static final int WIDTH_MIN = 110, WIDTH_MAX = 200;
    /** Row height: the icon line plus the progress bar beneath it. */
    private static final int ROW_H = 19;

    /** Track colour under the progress bar. */
    private static final int BAR_BG = 0x40FFFFFF;
    /** Wash behind the in-hand row. */
    private static final int HAND_BG = 0x24FFFFFF;

    /**
     * Registration runs as this field initializes, when the class loads.
     */
    public static final HudPanel PANEL = HudPanels
            .register("buildprint:gather", Component.translatable("buildprint.hud.panel.gather"), HudCorner.TOP_LEFT)
            .compactLayout()
            .busyAware()
            .previewSize(160, 84)
            .order(200)
            .previewWith(GatherHud::preview);

    /** Kept for the initializer; registration runs when this class loads. */
    public static void install() {}

    public static void render(Gfx ctx) {
        lastHits = List.of();
        if (EditorMode.isActive()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        if (!PANEL.visible()) return;
        // Stay out of the way while the crafting help is showing.
        if (CraftHelp.showing()) return;

        LoadedSchematic l = Gathering.build();
        List<GatherList.Row> rows = Gathering.current().rows();
        if (l == null || rows.isEmpty()) return;

        // What the list is narrowed to: the visible layers and the material focus.
        List<String> scope = new ArrayList<>(2);
        if (l.sliceEnabled()) {
            // Slice layers are zero-based, labels one-based; a range such as 3–5 shows only when
            // hi is above lo.
            int lo = l.visibleSliceLo() + 1, hi = l.visibleSliceHi() + 1;
            scope.add(Component.translatable(hi > lo ? "buildprint.gather.tag_layers" : "buildprint.gather.tag_layer",
                    hi > lo ? lo + "\u2013" + hi : Integer.toString(lo)).getString());
        }
        String focus = FocusView.label(l);
        if (focus != null) scope.add(focus);

        draw(ctx, mc.font, SchematicLibrary.displayName(l.displayName()),
                scope.isEmpty() ? null : String.join(", ", scope), rows, Gathering.current().inHand());
    }

    /**
     * The whole card, shared by the live frame and the settings preview. The title names
     * the build, followed by a tag for the scope when there is one.
     */
    private static void draw(Gfx ctx, Font font, String build, String layers,
                             List<GatherList.Row> rows, GatherList.Row hand) {
        if (PANEL.compact()) {
            List<Card.Bit> bits = new ArrayList<>();
            // Compact shows at most MIN_ROWS icons; five rows give three icons and a "+2" count.
            for (int i = 0; i < Math.min(MIN_ROWS, rows.size()); i++) {
                bits.add(bit(rows.get(i)));
            }
            if (rows.size() > MIN_ROWS) {
                bits.add(Card.Bit.count(new Card.Count(0xFFA0A0A0, "+" + (rows.size() - MIN_ROWS))));
            }
            // The hand row is added when it isn't among the rows already shown.
            boolean listed = false;
            // Only the rows drawn as icons are checked, so a hand row counted in "+N" still gets
            // its own icon.
            for (int i = 0; i < Math.min(MIN_ROWS, rows.size()); i++) {
                if (hand != null && rows.get(i).id().equals(hand.id())) listed = true;
            }
            if (hand != null && !listed) bits.add(bit(hand));
            Card.of().inline(bits).place(PANEL, ctx, font);
            return;
        }
        // A scale of zero or below counts as 1, keeping the division below positive.
        float scale = PANEL.scale() > 0 ? PANEL.scale() : 1f;
        int budget = Math.clamp((int) (ctx.guiWidth() * WIDTH_SHARE / scale), WIDTH_MIN, WIDTH_MAX);
        // Called before the width loop below; that loop only measures the rows this returns.
        int shown = computeFitRows(ctx, font, rows.size(), hand != null,
                Gathering.theirs().size(), budget);

        // Rows are as wide as the widest shown row needs, within the budget.
        int w = 0;
        for (int i = 0; i < shown; i++) w = Math.max(w, Math.min(budget, rowWidth(font, rows.get(i), false)));
        if (hand != null) w = Math.max(w, Math.min(budget, rowWidth(font, hand, true)));

        String title = Component.translatable("buildprint.gather.title", build).getString();
        // The scope tag gets its room first and the title what is left.
        int tagW = layers == null ? 0
                : Math.min(font.width(layers), budget / 2) + 8;
        int titleW = Math.min(font.width(title), Math.max(40, budget - tagW));
        // Never narrower than WIDTH_MIN, and wide enough for both the widest row and title plus
        // tag.
        int cardW = Math.max(WIDTH_MIN, Math.max(w, titleW + tagW));

        Card card = Card.of().minWidth(WIDTH_MIN);
        if (layers != null) {
            card.title(Text.trim(font, title, titleW),
                    new Card.Span(Text.trim(font, layers, tagW - 8), 0xFF7FB2E0));
        } else {
            card.title(Text.trim(font, title, titleW));
        }

        List<Hit> hits = new ArrayList<>(shown);
        for (int i = 0; i < shown; i++) {
            row(card, rows.get(i), w, false, hits);
        }
        if (rows.size() > shown) {
            card.line(Component.translatable("buildprint.gather.more", rows.size() - shown)
                    .getString(), 0xFFA0A0A0);
        }
        if (hand != null) {
            card.separator();
            row(card, hand, w, true, hits);
        }
        // Materials claimed by other builds.
        for (Map.Entry<String, List<String>> e : Gathering.theirs().entrySet()) {
            List<String> names = new ArrayList<>();
            for (String id : e.getValue()) names.add(RowItems.name(id));
            card.line(Text.trim(font, Component.translatable("buildprint.gather.theirs",
                            e.getKey(), String.join(", ", names)).getString(), cardW),
                    0xFFA0A0A0);
        }
        // Hit boxes are kept only when place returns true; otherwise they are cleared so hover
        // cannot use stale rows.
        lastHits = card.place(PANEL, ctx, font) ? hits : List.of();
    }

    /** Rows that fit in the panel's room after the card's frame and footer lines. */
    private static int computeFitRows(Gfx ctx, Font font, int total, boolean hand, int theirs, int budget) {
        // Measure the card without its rows: title, hand row and the other builds' lines.
        Card around = Card.of().title("x");
        // An empty row with the hand row's height, so the measured frame leaves room for it.
        if (hand) around.separator().custom(1, ROW_H, (g, f, x, y, wd) -> {});
        for (int i = 0; i < theirs; i++) around.line("x", 0xFFA0A0A0);
        int room = PANEL.room(ctx, budget) - around.frameHeight(font);
        // When not everything fits, 11px are kept for the "more" line and at least MIN_ROWS are
        // shown even past the room. Example: room 100 and 10 rows gives (100 - 11) / 19 = 4.
        if (total * ROW_H <= room) return total;
        return Math.min(total, Math.max(MIN_ROWS, (room - 11) / ROW_H));
    }

    private static void row(Card card, GatherList.Row r, int w, boolean inHand, List<Hit> hits) {
        // The hit box is added when the row is drawn, so hits fills while place runs.
        card.custom(w, ROW_H, (g, f, x, y, wd) -> {
            if (inHand) {
                // The wash reaches 2px past the row on each side.
                g.fill(x - 2, y - 1, x + wd + 2, y + ROW_H - 1, HAND_BG);
            }
            drawRow(g, f, r, x, y, wd, inHand);
            // Corners go through the current pose, so the boxes are in the same coordinates as the
            // mouse position in hover, whatever the panel scale.
            Vector2f tl = g.pose().transformPosition(x, y - 1, new Vector2f());
            Vector2f br = g.pose().transformPosition(x + wd, y + ROW_H - 1, new Vector2f());
            hits.add(new Hit(r, tl.x, tl.y, br.x, br.y));
        });
    }

    /** A compact row: the carried count when covered, else what is left to pick up. */
    private static Card.Bit bit(GatherList.Row r) {
        return Card.Bit.icon(Card.Icon.item(RowItems.stack(r.id())),
                amount(r, r.covered() ? r.have() : r.toPickUp()),
                r.covered() ? -8400513 : r.inChests() ? -3693458 : -1654657);
    }

    /**
     * Screen-space box; x0 and y0 are inclusive, x1 and y1 exclusive (see hover).
     */
    private record Hit(GatherList.Row row, float x0, float y0, float x1, float y1) {}
    private static List<Hit> lastHits = List.of();

    public static void hover(Screen screen, Gfx ctx, int mouseX, int mouseY) {
        // Row tooltips only while chat or a container screen is open.
        if (!(screen instanceof ChatScreen) && !(screen instanceof AbstractContainerScreen)) {
            return;
        }
        if (Gathering.build() == null || Gathering.current().rows().isEmpty()) return;
        for (Hit h : lastHits) {
            if (mouseX < h.x0 || mouseX >= h.x1 || mouseY < h.y0 || mouseY >= h.y1) continue;
            GatherList.Row r = h.row;
            List<Component> lines = new ArrayList<>(4);
            lines.add(Component.literal(RowItems.name(r.id())));
            lines.add(Component.translatable("buildprint.gather.hover.to_get", amount(r, r.toPickUp())));
            lines.add(Component.translatable("buildprint.gather.hover.carried", amount(r, r.have())));
            if (r.stored() > 0) {
                lines.add(Component.translatable("buildprint.gather.hover.chests", amount(r, r.stored())));
            }
            lines.add(Component.translatable("buildprint.gather.hover.needed", amount(r, r.need())));
            ctx.setComponentTooltipForNextFrame(Minecraft.getInstance().font, lines, mouseX, mouseY);
            return;
        }
    }

    /** The width a row needs: icon, name, chest icon and value. */
    private static int rowWidth(Font font, GatherList.Row r, boolean inHand) {
        int name = Math.min(NAME_MAX, font.width(RowItems.name(r.id())));
        // 20 is the 16px icon plus a 4px gap; 6 is the gap before the chest icon and value.
        return 20 + name + 6 + chestWidth(r) + font.width(value(r, inHand));
    }

    /** Width of the chest icon, when anything comes from chests. */
    private static int chestWidth(GatherList.Row r) {
        return r.fromChests() > 0 ? 12 : 0;
    }

    private static void drawRow(Gfx ctx, Font font, GatherList.Row r, int x, int y, int w, boolean inHand) {
        ctx.item(RowItems.stack(r.id()), x, y);

        String value = value(r, inHand);
        // A long in-hand value falls back to the short one when it would leave under 40px for the
        // name.
        if (inHand && font.width(value) > w - 16 - 4 - 40) {
            value = value(r, false);
        }
        int vx = x + w - font.width(value);
        int tx = x + 16 + 4;
        int ty = y + 2;
        int valueColor = r.covered() ? 0xFF7FD17F : r.inChests() ? 0xFFC7A46E : 0xFFFFFFFF;
        ctx.text(font, value, vx, ty, valueColor, true);

        int cw = chestWidth(r);
        if (cw > 0) {
            // Chest icon just before the value.
            MiniItem.icon(ctx, "minecraft:chest", vx - cw, ty);
        }

        // The name gets whatever room the right column leaves.
        int room = vx - cw - 6 - tx;
        // room can be small or negative when the value is wide; the name still gets at least 20px.
        ctx.text(font, Text.trim(font, RowItems.name(r.id()), Math.max(20, room)),
                tx, ty, 0xFFFFFFFF, true);

        // The bar starts under the name, past the icon, so it is 20px shorter than the row.
        bar(ctx, tx, y + 16, w - 20, r.have(), r.stored(), r.need());
    }

    /** Progress bar: green for carried, yellow for stored in chests, on a faint track. */
    private static void bar(Gfx ctx, int x, int y, int w, long have, long stored, long need) {
        ctx.fill(x, y, x + w, y + 1, BAR_BG);
        // m[0] is the carried width and m[1] the stored width; the stored part starts where
        // carried ends.
        int[] m = GatherList.bar(have, stored, need, w);
        if (m[0] > 0) {
            ctx.fill(x, y, x + m[0], y + 1, 0xFF7FD17F);
        }
        if (m[1] > 0) {
            ctx.fill(x + m[0], y, x + m[0] + m[1], y + 1, 0xFFC7A46E);
        }
    }

    /** The row's value text; the in-hand row also names what comes from chests and what is carried. */
    private static String value(GatherList.Row r, boolean inHand) {
        if (r.covered()) return amount(r, r.have());
        String left = amount(r, r.toPickUp());
        if (!inHand) return left;
        StringBuilder out = new StringBuilder(left);
        if (r.fromChests() > 0) {
            out.append(" \u00b7 ").append(Component.translatable("buildprint.gather.in_chests",
                    amount(r, r.fromChests())).getString());
        }
        if (r.have() > 0) {
            out.append(" \u00b7 ").append(Component.translatable("buildprint.gather.carried",
                    amount(r, r.have())).getString());
        }
        return out.toString();
    }

    /** The configured unit; items when none is set. */
    private static RawMaterials.Unit unit() {
        RawMaterials.Unit u = ConfigManager.get().materialsUnit;
        return u == null ? RawMaterials.Unit.ITEMS : u;
    }

    /** A count in the configured unit. */
    private static String amount(GatherList.Row r, long n) {
        // Never passes a max stack size below 1.
        int max = Math.max(1, RowItems.stack(r.id()).getMaxStackSize());
        return RawMaterials.amount(n, max, unit(),
                b -> Component.translatable("buildprint.materials.boxes", fmt(b)).getString(),
                st -> Component.translatable("buildprint.materials.stacks", fmt(st)).getString());
    }

    private static void preview(Gfx ctx) {
        // Fixed sample rows with no hand row, for the settings preview only.
        draw(ctx, Minecraft.getInstance().font, "Hut",
                Component.translatable("buildprint.gather.tag_layer", "12").getString(), List.of(
                new GatherList.Row("minecraft:sand", 212, 0, 400),
                new GatherList.Row("minecraft:oak_log", 4, 12, 30),
                new GatherList.Row("minecraft:cobblestone", 0, 120, 96)), null);
    }

    /** Count with grouped thousands. */
    private static String fmt(long n) {
        // Locale.ROOT groups with commas whatever the user's locale, e.g. 12345 gives "12,345".
        return String.format(Locale.ROOT, "%,d", n);
    }
}
