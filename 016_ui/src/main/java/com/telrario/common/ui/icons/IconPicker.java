package com.telrario.common.ui.icons;

import com.telrario.common.compat.Keys;
import com.telrario.common.ui.Click;
import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.KeyPress;
import com.telrario.common.ui.Screens;
import com.telrario.common.ui.ScrollView;
import com.telrario.common.ui.SearchRank;
import com.telrario.common.ui.Text;
import com.telrario.common.ui.settings.KitButton;
import com.telrario.common.ui.settings.KitFrame;
import com.telrario.common.ui.settings.KitScreen;
import com.telrario.common.ui.settings.TextField;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;

/**
 * A grid picker for the named marks, the icons offered by every {@link IconSource} in
 * {@link IconDraw}, and every registered item, grouped under foldable captions and filtered by a
 * search field.
 */
public final class IconPicker extends KitScreen {

    /** One pickable icon: its key, the name shown and the extra text searched. */
    private record Choice(String icon, String name, String search) {}

    /**
     * One group of the picker: a grid of plates under a caption, which the search filter
     * slims or drops as a whole.
     *
     * @param key      stable name the fold state remembers the group by
     * @param caption  the group's heading, count appended once rows are laid out
     * @param choices  every pickable icon, unfiltered
     * @param searched whether a search term may slim or drop this group (recent stays put)
     * @param source   the {@link IconSource} the group is built from, or {@code null} for
     *                 the ready-made groups
     */
    private record Part(String key, Component caption, List<Choice> choices, boolean searched,
            IconSource source) {}

    /**
     * One thing the canvas draws, already sat at its place.
     *
     * <p>{@code choice} marks a plate; a caption row leaves it {@code null}, carrying the text and
     * the {@code part} key a click on it toggles.
     */
    private record Placed(Choice choice, Component caption, int x, int y, String part, boolean folded) {
        /**
         * A plate: no caption, no group key, never folded.
         */
        Placed(Choice choice, int x, int y) {
            this(choice, null, x, y, null, false);
        }
    }

    /** Plate pitch, and the size of the icon drawn on each plate. */
    private static final int CELL = 22, ICON = 16;

    /** Height of a group caption row. The count is part of the text, so the row stays one line. */
    private static final int CAPTION_H = 14;

    /** Groups the player folded shut, by key, kept for the session. */
    private static final Set<String> FOLDED = new HashSet<>();

    /** The current search text. */
    private static String query = "";

    private final String current;
    private final int rgb;
    private final List<String> recentIcons;
    private final Consumer<String> picked;

    private final List<Choice> items, marks = new ArrayList<>();

    /** The icon sources, in the order {@link IconDraw} lists them. */
    private final List<IconSource> sources;

    /**
     * What each source offered, parallel to {@link #sources}, spawn eggs included where a source
     * takes them.
     */
    private final List<List<Choice>> offered = new ArrayList<>();

    /** Label and tooltip of the reset button, or null when there is no default to offer. */
    private Component defaultLabel, defaultTip;

    /** Captions and plates as laid out, rebuilt on each refresh. */
    private final List<Placed> placed = new ArrayList<>();

    private final ScrollView view = new ScrollView().well(true);

    /** The plates alone, in keyboard order. No caption is ever landed on. */
    private final List<Placed> cells = new ArrayList<>();

    /** The keyboard's place among the cells, or -1 for none. */
    private int selected = -1;

    /** Plates across for the current panel, set on each refresh. */
    private int cols = 1;

    /** Every item, sorted by name, cached per language and spawn egg split. */
    private static List<Choice> cached;

    public IconPicker(Screen parent, Component title, String current, int rgb, List<String> recent,
            Consumer<String> picked) {
        super(title, parent);
        this.current = current;
        this.rgb = rgb;
        // A copy, so later changes by the caller don't reach the picker. A null list means no
        // recent icons.
        this.recentIcons = recent == null ? List.of() : List.copyOf(recent);
        this.picked = picked;
        // Each opening starts with an empty search.
        query = "";

        // Mark names are translated afresh on each opening.
        for (String m : IconNames.MARKS) {
            String name = Component.translatable("telrario.icon." + m).getString();
            marks.add(new Choice(m, name, m.replace('_', ' ')));
        }

        // When a source takes the spawn eggs, they leave the item group and join that source's.
        this.sources = IconDraw.sources();
        boolean eggsTaken = false;
        for (IconSource src : sources) {
            if (src.takesSpawnEggs()) {
                eggsTaken = true;
                break;
            }
        }
        this.items = allItems(eggsTaken);
        // Each source's choices, asked on every opening.
        for (IconSource s : sources) {
            List<Choice> mine = new ArrayList<>();
            for (IconSource.Choice c : s.choices()) {
                mine.add(choice(c));
            }
            if (s.takesSpawnEggs()) {
                // cachedEggs is filled by the allItems call above, so this loop must run after it.
                // It holds eggs only when some source takes them.
                mine.addAll(cachedEggs);
            }
            offered.add(mine);
        }
    }

    private static Choice choice(IconSource.Choice c) {
        return new Choice(c.icon(), c.name(), c.search());
    }

    /**
     * Adds a footer button that picks null, so the caller handles "no icon" in one place.
     */
    public IconPicker withDefault(Component label, Component tip) {
        this.defaultLabel = label;
        this.defaultTip = tip;
        return this;
    }

    /** Folds exactly the named groups and opens every other. */
    public static void foldOnly(String... keys) {
        // FOLDED is static and shared by every picker, so this replaces the whole set rather than
        // adding to it.
        FOLDED.clear();
        FOLDED.addAll(List.of(keys));
    }

    /** Fills the search field with the given text when the picker opens. */
    public IconPicker searching(String text) {
        query = text == null ? "" : text;
        return this;
    }

    /**
     * Every registered item but air, sorted by name; spawn eggs are kept apart when a source takes
     * them. Cached per language.
     */
    private static List<Choice> allItems(boolean eggsTaken) {
        String lang = Minecraft.getInstance().options.languageCode;
        // The cache is rebuilt when the language changes, since names are translated. It is also
        // rebuilt when the egg split differs, since that changes which list holds the eggs.
        if (cached != null && lang.equals(cachedLang) && eggsTaken == cachedEggsTaken) return cached;
        List<Choice> out = new ArrayList<>();
        List<Choice> eggs = new ArrayList<>();
        for (Item item : BuiltInRegistries.ITEM) {
            if (item == Items.AIR) continue;
            String id = BuiltInRegistries.ITEM.getKey(item).toString();
            // Searched by the id as well as the shown name.
            Choice c = new Choice(id, new ItemStack(item).getHoverName().getString(), id);
            // Spawn eggs go to the source that takes them.
            (eggsTaken && item instanceof SpawnEggItem ? eggs : out).add(c);
        }
        // Sorted ignoring case, so names starting with lower and upper case interleave.
        out.sort(Comparator.comparing(Choice::name, String.CASE_INSENSITIVE_ORDER));
        eggs.sort(Comparator.comparing(Choice::name, String.CASE_INSENSITIVE_ORDER));
        cached = out;
        cachedEggs = eggs;
        cachedLang = lang;
        cachedEggsTaken = eggsTaken;
        return out;
    }

    private static List<Choice> cachedEggs = List.of();
    private static String cachedLang;
    private static boolean cachedEggsTaken;

    /** A quarter of the content width, between 120 and 160. */
    @Override
    protected int navWidth(int contentW) {
        // For example, 400 gives 100, raised to 120; 560 gives 140; 800 gives 200, capped at 160.
        return Math.max(120, Math.min(160, contentW / 4));
    }

    @Override
    protected void layout() {
        int inset = KitFrame.inset(look);
        view.setBounds(panelX + inset, panelTop + inset, panelW - 2 * inset,
                panelBottom - panelTop - 2 * inset, 4, 4);

        int x = navX + 6, w = navW - 12;
        TextField search = field(x, panelTop + 6, w,
                Component.translatable("telrario.icons.search"), true);
        search.setHint(Component.translatable("telrario.icons.search"));
        search.setValue(query);
        search.setResponder(s -> {
            query = s;
            refresh();
            // The result set changed, so the old scroll offset would point into a different list.
            view.scrollTo(0);
        });
        addRenderableWidget(search);
        setInitialFocus(search);

        refresh();
    }

    /** Lays out the groups into the plates and captions the canvas draws. */
    private void refresh() {
        placed.clear();
        cells.clear();
        // The cells are rebuilt, so an old index would point at a different plate.
        selected = -1;

        String q = query.isBlank() ? null : SearchRank.query(query);
        // At least one column, so the modulo and division in the layout never divide by zero when
        // the view is narrower than a plate.
        cols = Math.max(1, view.contentWidth(true) / CELL);

        List<Choice> recent = new ArrayList<>();
        // Recent icons show only without a search. Their group is never filtered, so under a
        // search it would not shrink.
        if (q == null) {
            for (String r : recentIcons) {
                // Skip recent icons that can no longer be drawn.
                if (IconDraw.drawable(r)) recent.add(new Choice(r, IconDraw.name(r), r));
            }
        }

        // The raw search text, for sources that turn it into a mark of their own.
        String typed = query.trim();
        List<Part> parts = new ArrayList<>();
        parts.add(new Part("telrario.icons.recent", Component.translatable("telrario.icons.recent"),
                recent, false, null));
        parts.add(new Part("telrario.icons.icons", Component.translatable("telrario.icons.icons"),
                marks, true, null));
        // One group per source, under its own caption.
        for (int i = 0; i < sources.size(); i++) {
            IconSource src = sources.get(i);
            // A copy, so inserting the typed mark leaves the offered list as it was for the next
            // refresh.
            List<Choice> mine = new ArrayList<>(offered.get(i));
            // A mark made from the typed text goes first, unless the source already offers it.
            var t = typed.isEmpty() ? null : src.typed(typed);
            // The check ignores case, so a typed mark differing only in case from an offered one
            // is not shown twice.
            if (t != null && mine.stream().noneMatch(c -> c.icon().equalsIgnoreCase(t.icon()))) {
                mine.add(0, choice(t));
            }
            parts.add(new Part("telrario.icons.source." + src.prefix(), src.caption(),
                    mine, true, src));
        }
        // Items come last.
        parts.add(new Part("telrario.icons.items", Component.translatable("telrario.icons.items"),
                items, true, null));

        int y = 0;
        for (Part part : parts) {
            // The typed mark is asked for again here so the filter below can spare it. The search
            // rank alone might drop it.
            var typedChoice = part.source() != null && !typed.isEmpty() ? part.source().typed(typed) : null;
            List<Choice> found = new ArrayList<>();
            for (Choice c : part.choices()) {
                boolean typedOne = typedChoice != null && c.icon().equals(typedChoice.icon());
                // Drop what the search doesn't match; the typed mark always stays.
                if (q != null && part.searched() && !typedOne
                        && SearchRank.score(q, c.name(), c.search()) == Integer.MAX_VALUE) {
                    continue;
                }
                found.add(c);
            }
            // A group left empty gets no caption. This is also what makes placed empty when
            // nothing matches.
            if (found.isEmpty()) continue;
            // Sort by rank, unless the source turned the search into a mark of its own.
            if (q != null && part.searched() && typedChoice == null) {
                found.sort(Comparator.comparingInt(
                        c -> SearchRank.score(q, c.name(), c.search())));
            }

            String key = part.key();
            // A search opens every group. The fold set is left untouched, so the old folds return
            // once the search is cleared.
            boolean folded = q == null && FOLDED.contains(key);
            Placed caption = new Placed(null, part.caption().copy()
                    .append(Component.literal("  " + found.size())), 0, y, key, folded);
            placed.add(caption);
            y += CAPTION_H;
            if (folded) continue;

            for (int i = 0; i < found.size(); i++) {
                // Plate i sits at column i % cols, row i / cols. With 4 across, plate 5 lands at x
                // 22, one row (22 px) down.
                Placed cell = new Placed(found.get(i), i % cols * CELL, y + i / cols * CELL);
                placed.add(cell);
                cells.add(cell);
            }
            // Rows are rounded up, with a 6 px gap after each group. For example, 10 plates at 4
            // across take (10 + 3) / 4 = 3 rows, which is 66 px.
            y += (found.size() + cols - 1) / cols * CELL + 6;
        }
        view.setContentHeight(y);
    }

    /** The caption or plate under the pointer, or null. */
    private Placed at(double mx, double my) {
        if (!view.inside(mx, my)) return null;
        for (Placed p : placed) {
            if (p.choice() == null) {
                int rowTop = view.top(p.y());
                if (my >= rowTop && my < rowTop + CAPTION_H
                        && mx >= view.contentX() && mx < view.contentX() + view.contentWidth()) {
                    return p;
                }
                continue;
            }
            int sx = view.contentX() + p.x(), sy = view.top(p.y());
            if (mx >= sx && mx < sx + CELL && my >= sy && my < sy + CELL) return p;
        }
        return null;
    }

    @Override
    protected java.util.List<KitButton> footerLeft() {
        if (defaultLabel == null) return List.of();
        // Picks null, so the caller's handler sees "no icon" through the same path as a plate.
        KitButton reset = button(defaultLabel, () -> pick(null));
        if (defaultTip != null) reset.setTooltip(Tooltip.create(defaultTip));
        return List.of(reset);
    }

    /**
     * Hands the key, or null from the reset button, to the caller, then returns to the parent
     * screen.
     */
    private void pick(String icon) {
        picked.accept(icon);
        onClose();
    }

    @Override
    public void onClose() {
        Screens.open(parent);
    }

    @Override
    protected void drawUnder(Gfx ctx, int mouseX, int mouseY, float delta) {
        KitFrame.panel(ctx, look, navX, panelTop, navW, panelBottom - panelTop);
        // Source help text runs below the search field.
        int px = navX + 6, helpW = navW - 12;
        int py = panelTop + 6 + 18 + 16;
        for (IconSource src : sources) {
            Component help = src.help();
            if (help == null) continue;
            // Help text wraps to the nav width, and each source's lines follow the previous
            // source's.
            for (FormattedCharSequence line : font.split(help, helpW)) {
                ctx.text(font, line, px, py, cDim(), shadow());
                py += font.lineHeight + 1;
            }
        }
        view.drawWell(ctx, KitFrame.listSkin(look));

        // Nothing matches the search.
        if (placed.isEmpty()) {
            KitFrame.emptyState(ctx, font, look,
                    Component.translatable("telrario.icons.no_match").getString(),
                    null, panelX, panelW, (panelTop + panelBottom) / 2);
            return;
        }

        Placed hot = at(mouseX, mouseY);

        view.clip(ctx);
        for (Placed p : placed) {
            int left = view.contentX() + p.x(), top = view.top(p.y());
            // Rows outside the visible part of the view are skipped.
            if (!view.shows(p.y(), p.choice() == null ? CAPTION_H : CELL)) continue;
            if (p.choice() == null) {
                KitFrame.foldCaption(ctx, font, look, p.caption(), left + 2, top + 3,
                        view.contentWidth() - 2, p.folded(),
                        p == hot && p.part() != null && query.isBlank(), true);
                continue;
            }

            boolean chosen = p.choice().icon().equals(current);
            // selected is bounds-checked against cells before it is read.
            boolean keyed = selected >= 0 && selected < cells.size() && cells.get(selected) == p;
            KitFrame.plate(ctx, look, left, top, CELL - 2, CELL - 2, p == hot || keyed, chosen);
            // Centres the icon on the plate, which is drawn 2 px smaller than the pitch: (22 - 2 -
            // 16) / 2 = 2.
            int inset = (CELL - 2 - ICON) / 2;
            IconDraw.draw(ctx, p.choice().icon(), rgb, left + inset, top + inset, ICON, 0xFF000000);
        }
        view.unclip(ctx);
        view.renderBar(ctx, mouseX, mouseY);

        // A caption isn't a choice, and must get no name card
        if (hot == null || hot.choice() == null) hot = null;

        // With the keyboard, the selected plate gets the tooltip.
        if (hot == null && selected >= 0 && selected < cells.size()) {
            Placed cell = cells.get(selected);
            // The tooltip is anchored at the plate's horizontal middle and bottom edge, for
            // example 11 px across and 22 px down from its corner.
            mouseX = view.contentX() + cell.x() + CELL / 2;
            mouseY = view.top(cell.y()) + CELL;
            hot = cell;
        }
        if (hot != null) {
            String icon = hot.choice().icon();
            List<Component> tip = new ArrayList<>();
            tip.add(Component.literal(Text.trim(font, IconDraw.name(icon), 200)));
            var src = IconDraw.sourceOf(icon);
            Component note = src == null ? null : src.note(icon);
            if (note != null) tip.add(note.copy().withStyle(ChatFormatting.GRAY));
            ctx.setComponentTooltipForNextFrame(font, tip, mouseX, mouseY);
        }
    }

    // -------------------------------------------------------------- input

    @Override
    public boolean keyPressed(KeyPress input) {
        int k = input.key();
        if (!cells.isEmpty()) {
            if (input.isConfirmation()) {
                // With no plate selected, confirming picks the first plate.
                pick(cells.get(Math.max(0, selected)).choice().icon());
                return true;
            }
            // Left and right only move once a plate is selected; up or down from none selects the first.
            int step = k == Keys.KEY_DOWN ? cols
                    : k == Keys.KEY_UP ? -cols
                    : selected >= 0 && k == Keys.KEY_RIGHT ? 1
                    : selected >= 0 && k == Keys.KEY_LEFT ? -1
                    : 0;
            if (step != 0) {
                // Steps go by index through the flat cell list and are clamped to its ends. Down
                // from the last row lands on the last plate. Crossing into the next group need not
                // keep the column, since a group's last row may be short.
                selected = selected < 0 ? 0 : Math.max(0, Math.min(cells.size() - 1, selected + step));
                Placed p = cells.get(selected);
                view.reveal(p.y(), CELL);
                return true;
            }
        }
        return super.keyPressed(input);
    }

    @Override
    public boolean mouseClicked(Click event, boolean doubled) {
        // Widgets such as the search field and footer buttons get the click first, then the scroll
        // bar, then the grid.
        if (super.mouseClicked(event, doubled)) return true;
        if (view.mouseClicked(event.x(), event.y())) return true;
        Placed p = at(event.x(), event.y());
        if (p != null && p.choice() == null) {
            // With a search up every group shows, so a caption click does not fold.
            if (query.isBlank()) {
                // Toggles: remove reports whether the key was there, and it is added back only if
                // not.
                if (!FOLDED.remove(p.part())) FOLDED.add(p.part());
                refresh();
            }
            return true;
        }
        if (p != null) {
            pick(p.choice().icon());
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(Click event, double dx, double dy) {
        return view.mouseDragged(event.y()) || super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(Click event) {
        return view.mouseReleased() || super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        return view.mouseScrolled(mouseX, mouseY, vertical)
                || super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
    }
}
