package com.brivezo.client.gui;

import com.brivezo.schematic.capture.SelectionBlocks;
import com.telrario.common.compat.Keys;
import com.telrario.common.ui.BlockIcons;
import com.telrario.common.ui.Click;
import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.ScrollList;
import com.telrario.common.ui.ScrollView;
import com.telrario.common.ui.SearchRank;
import com.telrario.common.ui.Text;
import com.telrario.common.ui.settings.KitButton;
import com.telrario.common.ui.settings.KitCheckbox;
import com.telrario.common.ui.settings.KitFrame;
import com.telrario.common.ui.settings.Look;
import com.telrario.common.ui.settings.TextField;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Block;

/**
 * The "which blocks to save" control: a row per block name in the
 * selection - icon, human name, and its count across the whole selection -
 * with a ticked checkbox to keep and cleared to leave out. A search field
 * narrows the list, and all/none act on whatever the search currently shows.
 *
 * <p>The set of rows is fixed; only their visibility follows the search.
 */
final class SaveBlocksList {

    /** The search field's height. */
    private static final int FIELD_H = 18;

    /**
     * Row height in pixels. The scroll content is shown.size() * ROW tall, so 10 rows need 180.
     */
    private static final int ROW = 18;

    private static final int GAP = 4;

    private static final int BUTTON_W = 36;

    /** One name and every block wearing it, with their summed count. */
    record Row(String name, List<Block> blocks, long count) {
        /** The block the row draws - the most numerous member leads the group. */
        Block icon() {
            // Never empty, because rows() builds each row from a non-empty group.
            return blocks.getFirst();
        }
        /** Kept only while no member is left out. */
        boolean kept(Set<Block> leftOut) {
            // A row with only some members left out draws unticked, and a click on it keeps all
            // its members again.
            return blocks.stream().noneMatch(leftOut::contains);
        }
    }

    /**
     * Every row, fixed for the list's life. The shown list is the filtered subset of it.
     */
    private final List<Row> blocks;

    /**
     * Shared with the caller and changed in place by the checkboxes and the all/none buttons.
     */
    private final Set<Block> leftOut;

    private final ScrollView view = new ScrollView().well(true);

    private List<Row> shown;

    private String query = "";

    private TextField search;

    private Font font;

    private Look look;

    SaveBlocksList(List<Row> blocks, Set<Block> leftOut) {
        this.blocks = blocks;
        this.leftOut = leftOut;
        // Until the first layout filters, every row shows.
        this.shown = blocks;
    }

    /**
     * Lays the search row and the list in a {@code w}x{@code h} field, and
     * refilters with the query kept from an earlier layout.
     */
    void layout(Font font, Look look, int x, int y, int w, int h, Consumer<AbstractWidget> add) {
        this.font = font;
        this.look = look;
        // The field gets what is left after two buttons and their gaps. For w = 300 that is 300 -
        // 72 - 8 = 220, with the buttons at x + 224 and x + 264.
        int fieldW = w - 2 * BUTTON_W - 2 * GAP;
        search = new TextField(font, look, x, y, fieldW, FIELD_H,
                Component.translatable("buildprint.local.search"), true);
        search.setHint(Component.translatable("buildprint.local.search"));
        // This is set before the responder is attached, so restoring the text triggers no filter.
        // The filter() call at the end runs once the view has its bounds.
        search.setValue(query);
        search.setResponder(text -> {
            query = text;
            filter();
        });
        add.accept(search);
        // The buttons are 20 tall and the field is 18, so y - 1 centres them on it.
        add.accept(new KitButton(look, x + fieldW + GAP, y - 1, BUTTON_W, 20,
                Component.translatable("buildprint.save.blocks.all"), () -> {
                    // This acts on the shown rows only, so a search narrows what all and none
                    // touch.
                    for (Row row : shown) {
                        row.blocks().forEach(leftOut::remove);
                    }
                }));
        add.accept(new KitButton(look, x + fieldW + GAP + BUTTON_W + GAP, y - 1, BUTTON_W, 20,
                Component.translatable("buildprint.save.blocks.none"), () -> {
                    for (Row row : shown) {
                        leftOut.addAll(row.blocks());
                    }
                }));
        // The list starts below the 20-pixel button row plus a gap.
        view.setBounds(x, y + 20 + GAP, w, h - 20 - GAP, 2, 1, 1);
        filter();
    }

    /** The search field, for a screen's initial focus. */
    TextField search() {
        return search;
    }

    private void filter() {
        shown = new ArrayList<>();
        String q = query.trim().toLowerCase(Locale.ROOT);
        for (Row row : blocks) {
            // An empty query (after trimming) shows every row. Otherwise a row stays if any
            // member's id scores, and Integer.MAX_VALUE is the no-match score.
            if (!q.isEmpty()
                    && row.blocks().stream().noneMatch(b -> SearchRank.score(q, row.name(), id(b)) != Integer.MAX_VALUE)) {
                continue;
            }
            shown.add(row);
        }
        view.setContentHeight(shown.size() * ROW);
    }

    /**
     * The rows for a selection tally: blocks sharing a human name collapse
     * into one control (their counts sum), and the list leads with what the
     * selection holds most of.
     */
    static List<Row> rows(List<SelectionBlocks.Count> counts) {
        // Insertion order is kept so that ties in the final stable sort stay in the tally's order.
        Map<String, List<SelectionBlocks.Count>> byName = new LinkedHashMap<>();
        for (SelectionBlocks.Count c : counts) {
            byName.computeIfAbsent(name(c.block()), k -> new ArrayList<>()).add(c);
        }
        List<Row> rows = new ArrayList<>();
        // Example: stone at 50 and another block with the same name at 30 make one row with count
        // 80, and stone is its icon.
        byName.forEach((name, group) -> {
            // The most numerous member goes first, which Row.icon relies on.
            group.sort(Comparator.comparingLong(SelectionBlocks.Count::count).reversed());
            rows.add(new Row(name, group.stream().map(SelectionBlocks.Count::block).toList(),
                    group.stream().mapToLong(SelectionBlocks.Count::count).sum()));
        });
        rows.sort(Comparator.comparingLong(Row::count).reversed());
        return rows;
    }

    /** How many rows have at least one member in {@code leftOut}. */
    static int leftOutRows(List<Row> rows, Set<Block> leftOut) {
        int n = 0;
        for (Row row : rows) {
            // A row with only some members left out counts too.
            if (!row.kept(leftOut)) n++;
        }
        return n;
    }

    /** The name both the row shows and {@link #rows} groups under. */
    static String name(Block block) {
        return block.getName().getString();
    }

    private static String id(Block block) {
        return BuiltInRegistries.BLOCK.getKey(block).toString();
    }

    void draw(Gfx ctx, int mouseX, int mouseY) {
        ScrollList.Skin skin = KitFrame.listSkin(look);
        boolean shadow = KitFrame.shadow(look);
        view.drawWell(ctx, skin);
        view.clip(ctx);
        Row hovered = rowAt(mouseX, mouseY);
        int x0 = view.contentX();
        int w = view.contentWidth();
        for (int i = 0; i < shown.size(); i++) {
            if (!view.shows(i * ROW, ROW)) continue;
            Row row = shown.get(i);
            // The +1 insets the row contents. The row background is drawn one pixel out on each
            // side.
            int y0 = view.top(i * ROW) + 1;
            skin.row(ctx, x0 - 1, y0 - 1, w + 2, ROW, false, row == hovered);
            boolean kept = row.kept(leftOut);
            KitCheckbox.draw(ctx, x0, y0, kept, false, row == hovered, true);
            ctx.item(BlockIcons.stackFor(id(row.icon())), x0 + 16 + 3, y0);
            // Locale.ROOT grouping, so 12345 draws as "12,345".
            String count = String.format(Locale.ROOT, "%,d", row.count());
            // Checkbox (16) + 3 + icon (16) + 4 puts the name 39 pixels in.
            int nameX = x0 + 16 + 3 + 16 + 4;
            // The name is trimmed to leave room for the right-aligned count plus 8 pixels.
            String name = Text.trim(font, row.name(), w - (nameX - x0) - font.width(count) - 8);
            ctx.text(font, name, nameX, y0 + 4, skin.text(false, false, !kept), shadow);
            ctx.text(font, count, x0 + w - font.width(count) - 2, y0 + 4, skin.secondary(), shadow);
        }
        view.unclip(ctx);
        view.renderBar(ctx, mouseX, mouseY);
    }

    private Row rowAt(double mx, double my) {
        // The scrollbar is excluded so pressing it never hovers or toggles a row.
        if (!view.inside(mx, my) || view.onBar(mx, my)) return null;
        // floor keeps positions above the first row negative, and the range check rejects them. A
        // point 40 pixels below top(0) is row 2.
        int i = (int) Math.floor((my - view.top(0)) / (double) ROW);
        return i < 0 || i >= shown.size() ? null : shown.get(i);
    }

    boolean mouseClicked(Click click) {
        if (click.button() != Keys.MOUSE_BUTTON_LEFT) return false;
        // The view gets the click first, so a scrollbar press is not also a row toggle.
        if (view.mouseClicked(click.x(), click.y())) return true;
        Row row = rowAt(click.x(), click.y());
        if (row == null) return false;
        if (row.kept(leftOut)) leftOut.addAll(row.blocks());
        else row.blocks().forEach(leftOut::remove);
        return true;
    }

    boolean mouseReleased() {
        return view.mouseReleased();
    }

    boolean mouseDragged(double my) {
        return view.mouseDragged(my);
    }

    boolean mouseScrolled(double mx, double my, double vertical) {
        return view.mouseScrolled(mx, my, vertical);
    }
}
