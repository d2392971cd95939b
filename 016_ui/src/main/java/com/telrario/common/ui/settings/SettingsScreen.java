package com.telrario.common.ui.settings;

import com.telrario.common.config.Resettable;
import com.telrario.common.ui.BlockIcons;
import com.telrario.common.ui.Boxes;
import com.telrario.common.ui.Click;
import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.GfxScreen;
import com.telrario.common.ui.KeyPress;
import com.telrario.common.ui.NumberBox;
import com.telrario.common.ui.Screens;
import com.telrario.common.ui.ScrollView;
import com.telrario.common.ui.VanillaCalls;
import com.telrario.common.ui.vanilla.PopupList;
import com.telrario.common.ui.vanilla.Vanilla;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** One screen, generated whole from a {@link Settings} definition: a title bar, a tab navigator and a
 *  scrolling list of the active tab's rows. {@code header} lays the bar out; {@code rebuildList}
 *  creates and places every row widget; {@code extractRenderState} draws the rows; and the
 *  {@code mouse}/{@code key} handlers route through the open popup, the suggestions, then the list. */
final class SettingsScreen extends GfxScreen implements RowWidgets.Host, Resettable {
    /** Session memory: the tab you last viewed, per settings title (survives reopening the page). */
    private static final Map<String, Integer> LAST_TAB = new HashMap<>();

    private final Settings settings;
    private final Screen parent;
    private final PopupList popup = new PopupList();

    // List state.
    private final ScrollView view = new ScrollView();
    private final SuggestBox suggestions = new SuggestBox();
    private final DescriptionBox description = new DescriptionBox();
    private Setting described;
    private Look look;
    private Layout layout;
    private RowWidgets widgets;
    private RowPainter painter;
    private Footer footer;

    private int tab;                       // == tabs.size() asks to open with the search focused
    private String query = "";
    private boolean scrollRoom;         // scrollbar reservation, one hysteresis step
    private final List<Controls.Btn> navButtons = new ArrayList<>(); // painted chip highlight + changed mark
    private final List<AbstractWidget> tabWidgets = new ArrayList<>();
    private long shownSig;             // visible page revision covers setting changes and transient search
    private boolean items;     // item sprites loaded yet

    // Per-page state. The row list is replaced on every search keystroke or tab switch.
    private EditBox search;
    private Controls.Btn resetButton;
    private List<Row> rows = List.of();
    private final List<AbstractWidget> listWidgets = new ArrayList<>();
    private boolean openSearch;        // performed once on the initial open
    private Setting refocus;     // focus target for the next rebuild, or null
    private Setting sticky;            // this tab's pinned preview, or null
    private int stickyW;               // its drawn footprint
    private int stickyH;

    SettingsScreen(Settings settings, Screen parent, int tab) {
        super(settings.title);
        this.settings = settings;
        this.parent = parent;
        // A negative tab asks for the one remembered under this title, or 0 if none. The result is
        // clamped to 0..tabs.size(), and tabs.size() itself is kept, because it means "open with
        // search focused". For example, with 3 tabs a request for 5 becomes 3.
        this.tab = Math.max(0, Math.min(
                tab >= 0 ? tab : LAST_TAB.getOrDefault(key(), 0), settings.tabs.size()));
        this.openSearch = this.tab == settings.tabs.size();
        settings.ownPresetRows();
        for (SettingsTab t : settings.tabs) for (Setting s : t.rows)
            if (s.preset != null) s.preset.inUse();
    }

    // ------------------------------------------------------------------ reset

    /** The parts the settings can reset. */
    public List<String> parts() {
        return settings.resetParts();
    }

    @Override
    public Resettable.Result reset(String part) {
        return settings.reset(part);
    }

    private String key() {
        return settings.title.getString();
    }

    private static Component t(String key, Object... args) {
        return Component.translatable("telrario_common.settings." + key, args);
    }

    private boolean house() {
        return Controls.house(look);
    }

    private boolean searching() {
        return !query.isBlank();
    }

    // ------------------------------------------------------------------ init

    @Override
    protected void init() {
        look = Look.current();
        House.refresh();
        items = BlockIcons.itemsReady();
        popup.close();
        popup.house(house());
        // tabs.size() was only a request to focus search. Drop it to 0 here so that
        // settings.tabs.get(tab) in rebuildList cannot go out of range.
        if (tab >= settings.tabs.size()) tab = 0;

        relayout();
        header();
        footer = new Footer(this, settings, look, font, layout, popup,
                this::rebuildWidgets, this::onClose);
        for (Controls.Btn b : footer.buttons) addRenderableWidget(b);
        rebuildList();
    }

    /** Lay the shell out, then re-lay it with the sticky preview's band carved off the top. A preview
     *  pin is honoured only if it fits in half the list — a giant one goes back to scrolling. */
    private void relayout() {
        int[] names = tabNames();
        layout = new Layout(width, height, house(), names, scrollRoom, 0);
        stickyH = 0;
        if (sticky != null) {
            // The preview is never wider than 360 px, even on a wide list.
            int previewW = Math.min(layout.listW, 360);
            int h = sticky.previewHeight.applyAsInt(previewW);
            if (h <= layout.listH() / 2) {
                stickyW = previewW;
                stickyH = h;
                // The band is the preview height plus 6 px of spacing.
                layout = new Layout(width, height, house(), names, scrollRoom, h + 6);
            }
        }
        widgets = new RowWidgets(this, settings, look, font, layout, popup, items);
        painter = new RowPainter(font, layout, widgets, items);
        syncView();
    }

    /** Tab name widths, for the layout. */
    private int[] tabNames() {
        int[] w = new int[settings.tabs.size()];
        for (int i = 0; i < w.length; i++) w[i] = font.width(settings.tabs.get(i).name);
        return w;
    }

    private void header() {
        navButtons.clear();
        tabWidgets.clear();
        Layout l = layout;

        search = new TextField(font, look, l.searchX, l.searchY, l.searchW, l.searchH,
                t("search"), true);
        for (int i = 0; i < settings.tabs.size(); i++) {
            final int idx = i;
            SettingsTab st = settings.tabs.get(i);
            if (l.sideTabs) {
                tabWidgets.add(addRenderableWidget(new Controls.SideTab(l.navX, l.navY(i), l.panelX,
                        l.navH, st.name,
                        () -> !searching() && tab == idx, st::changed, () -> chooseTab(idx))));
            } else {
                int[] b = l.tab(i);
                Controls.Btn btn = new Controls.Btn(look, b[0], b[1], b[2], b[3], st.name,
                        () -> chooseTab(idx));
                btn.chosen = () -> !searching() && tab == idx;
                navButtons.add(btn);
                tabWidgets.add(btn);
                addRenderableWidget(btn);
            }
        }

        search.setHint(t("search"));
        search.setValue(query);
        search.setResponder(v -> {
            // setValue fires this responder. The equality check keeps header's and chooseTab's own
            // setValue calls from starting a second rebuild.
            if (v.equals(query)) return;
            query = v;
            view.scrollTo(0);
            rebuildList();
        });
        addRenderableWidget(search);

        Component resetLabel = t("reset.button");
        int resetW = font.width(resetLabel) + 12;
        resetButton = new Controls.Btn(look, l.titleRight - resetW, 3, resetW, 16, resetLabel,
                this::openResetMenu);
        addRenderableWidget(resetButton);

        // Search focus goes first when a query is kept across init, or once on an initial open
        // that asked for it.
        if (searching() || openSearch) setInitialFocus(search);
        openSearch = false;
    }

    /** A menu anchored to the reset button: a confirmed line for the current tab (when it has
     *  resettable changes), then always a confirmed line for everything. */
    private void openResetMenu() {
        SettingsTab open = !searching() && tab < settings.tabs.size()
                ? settings.tabs.get(tab) : null;
        boolean tabLine = open != null && open.changed() && open.resettable();
        List<PopupList.Item> items = new ArrayList<>();
        if (tabLine) items.add(PopupList.Item.confirmed(t("reset.tab", open.name),
            t("reset.confirm")));
        items.add(PopupList.Item.confirmed(t("reset.everything"), t("reset.confirm")));
        Controls.Btn b = resetButton;
        popup.open(b.getX(), b.getY(), b.getWidth(), b.getHeight(), items, -1,
                i -> {
                    // Index 0 resets the tab only when the tab line was added. Otherwise the only
                    // line, index 0, resets everything.
                    if (tabLine && i == 0) settings.resetTab(open);
                    else settings.reset(null);
                    described = null;
                    rebuildList();
                });
    }

    private void chooseTab(int i) {
        popup.close();
        tab = i;
        described = null;
        // Only real tab indices are remembered, never the search request.
        if (i < settings.tabs.size()) LAST_TAB.put(key(), i);
        view.scrollTo(0);
        // query is cleared before the field so that the responder sees no change. The single
        // rebuild below then does the work.
        query = "";
        search.setValue("");
        rebuildList();
    }

    // ------------------------------------------------------------ building rows

    @Override
    public Screen screen() {
        return this;
    }

    @Override
    public void rebuild() {
        rebuildList();
    }

    @Override
    public void rebuildFocusing(Setting s) {
        refocus = s;
        rebuildList();
    }

    @Override
    public ScreenRectangle listClip() {
        return new ScreenRectangle(layout.panelX, layout.listY, layout.panelW, layout.listH());
    }

    @Override
    public void suggest(EditBox field, Setting s, Consumer<String> pick) {
        suggestions.update(field, s, items, pick);
    }

    /** Rebuild the current page's rows and their widgets. */
    private void rebuildList() {
        rebuildList(false);
    }

    private void rebuildList(boolean retried) {
        suggestions.hide();
        for (AbstractWidget w : listWidgets) removeWidget(w);
        listWidgets.clear();

        // The page's pinned preview, as the row list wants it; a change re-lays the shell out first.
        Setting want = null;
        // A preview is pinned only on a tab page while item sprites are loaded. If several are
        // marked sticky, the last one wins.
        if (!searching() && items) for (Setting s : settings.tabs.get(tab).rows)
            if (s.kind == SettingKind.PREVIEW && s.sticky) want = s;
        // This is an identity comparison. The shell is re-laid out only when the pinned setting
        // changes.
        if (want != sticky) {
            sticky = want;
            relayout();
        }

        rows = RowList.of(settings, tab, searching() ? query : "", items, stickyH > 0 ? sticky : null);
        shownSig = RowList.signature(settings, tab, searching());
        // Stack the rows; if the need for a scrollbar changed, re-lay out with or without its room
        // and build once more.
        int y = 2;
        for (Row r : rows) {
            r.y = y;
            widgets.build(r, r == rows.getFirst());
            y += r.h;
        }
        syncView();
        // An empty page has no content height, not just the padding.
        view.setContentHeight(rows.isEmpty() ? 0 : y);
        // Scrollbar hysteresis. The first pass may flip the reservation either way. A retry may
        // only add room that is missing, never remove it. This ends with at most three builds,
        // leaving room reserved when the need flips back and forth. The house look never reserves
        // room.
        if (!house() && view.scrolls() != scrollRoom && (!retried || !scrollRoom)) {
            // This is true on any retry. On the first pass it is the opposite of the old value.
            scrollRoom = retried || !scrollRoom;
            relayout();
            rebuildList(true);
            // The abandoned pass returns before registering its widgets, so only the final pass
            // adds them.
            return;
        }
        for (Row r : rows) for (Row.Placed p : r.widgets) {
            listWidgets.add(p.w());
            // addWidget, not addRenderableWidget: the list widgets are drawn by hand in
            // extractRenderState, under the list clip.
            addWidget(p.w());
        }
        placeWidgets();
        // Focus is restored after the widgets are placed. A row whose fold matches gets its first
        // widget focused instead of a field.
        if (refocus != null) {
            for (Row r : rows) {
                if (r.s == refocus && r.field != null) {
                    setFocused(r.field);
                    r.field.setFocused(true);
                }
                if (r.fold == refocus && !r.widgets.isEmpty()) {
                    setFocused(r.widgets.getFirst().w());
                    r.widgets.getFirst().w().setFocused(true);
                }
            }
            refocus = null;
        }
    }

    // --------------------------------------------------------------- scrolling

    /** Put every list widget at its scrolled position and hide the ones off the list. */
    private void placeWidgets() {
        for (Row r : rows) {
            int top = view.top(r.y);
            for (Row.Placed p : r.widgets) {
                AbstractWidget w = p.w();
                w.setX(layout.listX + p.dx());
                w.setY(top + p.dy());
                // A widget stays visible while any part of it overlaps the list band, so rows cut
                // off at the edges still draw under the clip.
                VanillaCalls.setVisible(w, Boxes.bottom(w) > layout.listY
                        && Boxes.top(w) < layout.listBottom);
            }
        }
    }

    private void syncView() {
        int padX = layout.listX - layout.panelX;
        this.view.setBounds(layout.panelX, layout.listY, layout.panelW, layout.listH(),
            padX, 0, 6);
    }

    /** Scroll and re-seat the visible widgets in one go. */
    private void scrollTo(int next) {
        if (view.scrollTo(next)) placeWidgets();
    }

    // ------------------------------------------------------------------- paint

    @Override
    public void extractBackground(Gfx ctx, int mouseX, int mouseY, float delta) {
        Layout l = layout;
        // In a world, the vanilla look keeps the world visible behind the panels.
        if (!house() && minecraft.level != null) extractTransparentBackground(ctx);
        else super.extractBackground(ctx, mouseX, mouseY, delta);

        ctx.text(font, title, l.navX, 8, -1, true);
        int n = changedCount();
        // The reset button shows only while at least one setting is changed.
        resetButton.visible = n > 0;
        String changed = changedLine(n);
        int px = l.navX + font.width(title) + 10;
        int right = n > 0 ? resetButton.getX() - 6 : l.titleRight;
        // The changed count is drawn only where it fits before the reset button, or before the
        // title's right edge.
        if (px + font.width(changed) < right) ctx.text(font, changed, px, 8, -7695975, true);

        if (house()) House.panel(ctx, l.panelX, l.panelY, l.panelW, l.panelH);
        else Vanilla.panel(ctx, l.panelX, l.panelY, l.panelW, l.panelH);
    }

    private int changedCount() {
        int n = 0;
        for (SettingsTab t : settings.tabs) for (Setting s : t.rows) if (s.changed()) n++;
        return n;
    }

    private String changedLine(int n) {
        return (n == 0 ? t("changed.none") : n == 1 ? t("changed.one")
                : t("changed.many", n)).getString();
    }

    @Override
    public void extractRenderState(Gfx ctx, int mouseX, int mouseY, float delta) {
        House.refresh();
        // The signature also changes when settings are edited elsewhere. The page is rebuilt
        // before it is drawn, so stale rows never show.
        if (RowList.signature(settings, tab, searching()) != shownSig) rebuildList();
        super.extractRenderState(ctx, mouseX, mouseY, delta);
        footer.decorate(ctx);

        Layout l = layout;
        int mx = mouseX;
        int my = mouseY;
        // While the popup is open, nothing beneath it should hover. -1 lies outside every hit test
        // here.
        if (popup.isOpen()) {
            my = -1;
            mx = -1;
        }

        // The pin sits in its fixed band above the scrolling rows; the rows clip to the list and the
        // scrollbar draws after them.
        boolean inList = my >= l.listY && my < l.listBottom;
        if (stickyH > 0) {
            // In the vanilla look the reserved scrollbar room (18 px) is included, so the pin
            // centres across the full panel width.
            int fullW = l.listW + (!house() && scrollRoom ? 18 : 0);
            int px = l.listX + (fullW - stickyW) / 2;
            int py = l.stickyY;
            ScreenRectangle area = new ScreenRectangle(px, py, stickyW, stickyH);
            ctx.enableScissor(px, py, px + stickyW, py + stickyH);
            RowPainter.drawPreview(sticky.preview, ctx, px, py, stickyW, area);
            ctx.disableScissor();
            // A 1 px rule separates the pinned band from the scrolling list.
            ctx.fill(l.listX - 4, l.listY - 3, l.listX + l.listW + 4, l.listY - 2,
                    Ink.rule(house()));
        }
        view.clip(ctx);
        if (rows.isEmpty()) painter.empty(ctx, query);
        painter.groupCards(ctx, rows, view.offset());
        Setting pointed = null;
        for (Row r : rows) {
            int top = view.top(r.y);
            if (!view.shows(r.y, r.h)) continue;
            painter.row(ctx, r, top);
            // The row under the mouse is pointed at; on a tile row, the tile under it.
            if (inList && !r.caption() && my >= top && my < top + r.h
                    && mx >= l.panelX && mx < l.panelX + l.panelW) {
                pointed = r.s;
                // On a tile row, only the tile under the mouse is described. The gaps between
                // tiles describe nothing.
                if (r.tiles != null) {
                    pointed = null;
                    for (Row.Placed p : r.widgets)
                        if (p.w() instanceof PresetTile t && t.isMouseOver(mx, my))
                            pointed = t.setting();
                }
            }
            // Controls that follow the setting go inactive while it is off.
            if (!r.caption()) {
                boolean on = r.s.on();
                for (Row.Placed p : r.widgets)
                    if (p.followsSetting()) p.w().active = on;
            }
            for (Row.Placed p : r.widgets) {
                if (VanillaCalls.visible(p.w())) {
                    // Outside the list band the widgets get -1, so clipped-off parts never show
                    // hover.
                    VanillaCalls.render(p.w(), ctx, inList ? mx : -1, inList ? my : -1,
                        delta);
                }
            }
        }
        view.unclip(ctx);
        view.renderBar(ctx, mx, my);

        // Only labelled settings are described.
        if (pointed != null && pointed.label == null) pointed = null;
        // Over a tab, that tab's own description.
        SettingsTab overTab = null;
        // tabWidgets runs parallel to settings.tabs. Both bounds keep the index valid.
        for (int i = 0; i < tabWidgets.size() && i < settings.tabs.size(); i++)
            if (tabWidgets.get(i).isMouseOver(mx, my)
                    && settings.tabs.get(i).describe() != null) overTab = settings.tabs.get(i);
        if (l.describeAsTip) {
            if (pointed != null && pointed.label != null)
                ctx.setTooltipForNextFrame(font,
                        DescriptionBox.tooltip(font, pointed, Math.min(240, width / 2), house()),
                        mouseX, mouseY);
            else if (overTab != null)
                ctx.setTooltipForNextFrame(font,
                        font.split(overTab.describe(), Math.min(240, width / 2)), mouseX, mouseY);
        } else {
            // Without a pointer, the focused widget's setting is described. The last description
            // stays until its row leaves the page.
            if (pointed == null) pointed = focusedSetting();
            if (pointed != null) described = pointed;
            else if (described != null && rows.stream().noneMatch(r -> r.s == described))
                described = null;
            SettingsTab open = !searching() && tab < settings.tabs.size()
                ? settings.tabs.get(tab) : null;
            if (overTab != null) description.draw(ctx, font, l, overTab);
            else if (described == null && open != null && open.describe() != null)
                description.draw(ctx, font, l, open);
            else description.draw(ctx, font, l, described);
        }

        // Only top tabs are in navButtons. Side tabs get the changed supplier directly instead of
        // this mark.
        for (int i = 0; i < navButtons.size(); i++) {
            Controls.Btn b = navButtons.get(i);
            if (settings.tabs.get(i).changed()) {
                RowPainter.changedMark(ctx, house(), b.getX() + 2, b.getY() + 2);
            }
        }
        // The suggestions belong to one field and hide once focus leaves it.
        if (suggestions.visible() && getFocused() != suggestions.field()) suggestions.hide();
        suggestions.draw(ctx, house(), mouseX, mouseY);
        popup.extract(ctx, mouseX, mouseY);
    }

    /** The setting of the focused list widget, or null. */
    private Setting focusedSetting() {
        GuiEventListener f = getFocused();
        if (f == null) return null;
        for (Row r : rows) for (Row.Placed p : r.widgets) {
            if (p.w() == f) return p.w() instanceof PresetTile t ? t.setting() : r.s;
        }
        return null;
    }

    // ------------------------------------------------------------------- input

    @Override
    public boolean mouseClicked(Click click, boolean doubled) {
        Layout l = layout;
        if (popup.mouseClicked(click)) return true;
        if (suggestions.mouseClicked(click)) return true;
        // Scrollbar clicks are handled before any widget hit test, and the widgets move with the
        // new offset.
        if (view.mouseClicked(click.x(), click.y())) {
            placeWidgets();
            return true;
        }
        boolean inList = click.y() >= l.listY && click.y() < l.listBottom
                && click.x() >= l.panelX && click.x() < l.panelX + l.panelW;
        // List widgets can reach past the list band. Outside the band they must not take clicks,
        // so only the others are tried.
        if (!inList) {
            // Outside the scrolled rows, hit-test only the widgets that are not in the list.
            for (GuiEventListener g : children()) {
                if (listWidgets.contains(g)) continue;
                if (VanillaCalls.mouseClicked(g, click, doubled)) {
                    setFocused(g);
                    setDragging(true);
                    return true;
                }
            }
            // Clicking empty space outside the list drops focus and reports the click as
            // unhandled.
            setFocused(null);
            return false;
        }
        return super.mouseClicked(click, doubled);
    }

    @Override
    public boolean mouseDragged(Click event, double dx, double dy) {
        if (view.mouseDragged(event.y())) {
            placeWidgets();
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(Click event) {
        if (view.mouseReleased()) return true;
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        if (popup.mouseScrolled(vertical)) return true;
        NumberBox b = NumberBox.wheelTarget(listWidgets, mouseX, mouseY);
        if (b != null && b.mouseScrolled(mouseX, mouseY, horizontal, vertical)) return true;
        if (view.wheel(vertical)) placeWidgets();
        // This stops the wheel from reaching any other listener, even when the view cannot move.
        return true; // the wheel is always consumed
    }

    @Override
    public boolean keyPressed(KeyPress input) {
        if (popup.keyPressed(input)) return true;
        if (suggestions.keyPressed(input)) return true;
        return super.keyPressed(input);
    }

    /** Keyboard focus brings its row into view. Mouse focus stays put — scrolling under the cursor
     *  would slide the very row being clicked away. */
    @Override
    public void setFocused(GuiEventListener focused) {
        super.setFocused(focused);
        // minecraft may still be null before the screen is initialised, so the check guards the
        // input-type call.
        if (focused instanceof AbstractWidget w && listWidgets.contains(focused)
                && minecraft != null && minecraft.getLastInputType().isKeyboard()) {
            int top = Boxes.top(w) - layout.listY;
            int bottom = Boxes.bottom(w) - layout.listBottom;
            int next = view.offset();
            // A 4 px margin is left past the widget's edge. A widget whose top sits 10 px above
            // listY scrolls the view up by 14.
            if (top < 0) next += top - 4;
            else if (bottom > 0) next += bottom + 4;
            scrollTo(next);
        }
    }

    /** Save whenever the screen leaves so every edit persists even without Done. */
    @Override
    public void removed() {
        settings.saveIfChanged();
    }

    @Override
    public void onClose() {
        // The save happens before the parent opens.
        settings.saveIfChanged();
        Screens.open(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
