package com.telrario.common.ui.settings;

import com.telrario.common.ui.Click;
import com.telrario.common.ui.ExtractorGfx;
import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.GfxScreen;
import com.telrario.common.ui.KeyPress;
import com.telrario.common.ui.Screens;
import com.telrario.common.ui.Scrollbar;
import com.telrario.common.ui.vanilla.PopupList;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Base for Kit settings screens: a centered content column with an optional left nav strip,
 * a title band, a body panel and a shared footer, plus a pooled {@link PopupList} for
 * dropdowns. A screen builds its content in {@link #layout()} through row grids
 * ({@link #rows}, {@link #panelRows}); scrolling, clipping and row layout live on the grids.
 */
public abstract class KitScreen extends GfxScreen {

    protected final Screen parent;
    protected Look look;
    protected boolean house;
    protected final PopupList popup = new PopupList();
    protected KitFooter footer;

    /** The screen's row grids, in build order: {@link #rows} registers each so one pipeline
     *  drives them all. */
    private final List<KitRows> rowLists = new ArrayList<>();

    /** The content column and its left nav strip, set up at the top of {@link #init}. */
    protected int contentX, contentW, navX, navW, panelX, panelW;
    /** The vertical box the content lays out into, clear of the title band and the footer;
     *  set at the top of {@link #init}. */
    protected int panelTop, panelBottom;

    protected KitScreen(Component title, Screen parent) {
        super(title);
        this.parent = parent;
    }

    // --- page shape (override per screen) ---

    /** The left nav strip's width; 0 means the screen has no nav strip. */
    protected int navWidth(int contentW) {
        return 0;
    }

    /** The content column's widest reach; it is centered on wider screens. */
    protected int maxContentWidth() {
        return 760;
    }

    // --- the builder's contract ---

    /** Build the page against {@link #panelX}/{@link #panelW}/{@link #panelTop}/
     *  {@link #panelBottom}, through {@link #rows} and {@link #panelRows}. */
    protected abstract void layout();

    protected List<KitButton> footerLeft() {
        return List.of();
    }

    protected List<KitButton> footerRight() {
        return List.of();
    }

    /** The muted text beside the title; empty for none. */
    protected String titleBeside() {
        return "";
    }

    /** Draws over the surfaces before the widgets. */
    protected void drawUnder(Gfx ctx, int mouseX, int mouseY, float delta) {
        // By default this forwards to the deprecated extractor form, so subclasses that override
        // only that form still draw.
        drawUnder(ExtractorGfx.unwrap(ctx), mouseX, mouseY, delta);
    }

    @Deprecated
    protected void drawUnder(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {}

    /** Draws over the widgets, under the popup list. */
    protected void drawOver(Gfx ctx, int mouseX, int mouseY, float delta) {
        drawOver(ExtractorGfx.unwrap(ctx), mouseX, mouseY, delta);
    }

    @Deprecated
    protected void drawOver(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {}

    /** True while a layer above the page owns the pointer; the page then renders without hover.
     *  The screen's own popup is always checked; a subclass may fold in its own modals. */
    protected boolean pointerBlocked() {
        return popup.isOpen();
    }

    // --- the pipeline ---

    protected void init() {
        look = KitFrame.look();
        house = KitFrame.house(look);
        // Any open dropdown is closed, so it cannot stay over widgets that are being rebuilt.
        popup.close();
        popup.house(house);
        // The column keeps at least 10 on each side and is centred. Width 500 gives contentW 480
        // at x 10, and width 1000 gives 760 at x 120.
        contentW = Math.min(maxContentWidth(), width - 20);
        contentX = (width - contentW) / 2;
        navX = contentX;
        navW = navWidth(contentW);
        // With no nav strip the panel starts at the column edge; otherwise it starts 6 past the
        // strip.
        panelX = navW > 0 ? navX + navW + 6 : contentX;
        panelW = contentX + contentW - panelX;
        panelTop = 24;
        // The footer band starts 26 above the bottom and the panel stops 6 above it. A height of
        // 240 gives a footer at 214 and a panelBottom of 208.
        panelBottom = height - 26 - 6;
        // Grids from the previous build are dropped. Only grids made by this layout() are drawn
        // and receive input.
        rowLists.clear();
        layout();
        footer = KitFrame.footer(look, font, contentX, height - 26, contentW,
                footerLeft(), footerRight(), popup, () -> rebuildWidgets(), this::onClose);
        for (AbstractButton b : footer.buttons()) {
            addRenderableWidget(b);
        }
    }

    /** A row grid over a content box, with the look, font and widget registration wired. */
    protected KitRows rows(int x, int y, int w, int h) {
        return rows(x, y, w, h, Scrollbar.minecraftLook() ? 12 : 10);
    }

    protected KitRows rows(int x, int y, int w, int h, int padX) {
        int i = rowLists.size();
        KitRows r = new KitRows(look, font, widget -> addWidget(widget))
                .scrollRoom(i < rowRooms.size() && rowRooms.get(i));
        r.bounds(x, y, w, h, padX);
        // The callback only sets a flag. Rebuilding from inside end() would restart the layout()
        // that is still running.
        r.onReflow(() -> reflowPending = true);
        rowLists.add(r);
        return r;
    }

    /** Each grid's scroll-room state from the last build, so a rebuild reserves the room a late
     *  scroll bar takes. */
    private final List<Boolean> rowRooms = new ArrayList<>();
    private boolean reflowPending;

    /** A row grid over the body panel, inset inside it. */
    protected KitRows panelRows() {
        // The grid sits 6 below the panel top and ends 4 above its bottom. Panel 24..208 gives a
        // grid at 30, 174 high.
        return rows(panelX, panelTop + 6, panelW, panelBottom - panelTop - 10);
    }

    /** A standard-height kit button. */
    protected KitButton button(Component label, Runnable action) {
        return new KitButton(look, 0, 0, 0, 20, label, action);
    }

    protected KitButton button(Component label, int x, int y, int w, Runnable action) {
        return new KitButton(look, x, y, w, 20, label, action);
    }

    protected TextField field(int x, int y, int w, Component name, boolean search) {
        return new TextField(font, look, x, y, w, 18, name, search);
    }

    /** Tier colors: body ink, dim support, strong support, warn advisory, value accent. */
    protected int cText() {
        return KitFrame.text(look);
    }

    protected int cDim() {
        return KitFrame.dim(look);
    }

    protected int cStrong() {
        return KitFrame.strong(look);
    }

    protected int cWarn() {
        return KitFrame.warn(look);
    }

    protected int cValue() {
        return KitFrame.value(look);
    }

    protected boolean shadow() {
        return KitFrame.shadow(look);
    }

    /** Whether the body panel is drawn behind the content. */
    protected boolean panelShown() {
        return true;
    }

    @Override
    public void extractBackground(Gfx ctx, int mouseX, int mouseY, float delta) {
        // Outside the house look a loaded world shows through; otherwise the screen's own background.
        if (!house && minecraft.level != null) {
            extractTransparentBackground(ctx);
        } else {
            super.extractBackground(ctx, mouseX, mouseY, delta);
        }
        KitFrame.title(ctx, font, title, titleBeside(), contentX, contentX + contentW);
        if (panelShown()) {
            KitFrame.panel(ctx, look, panelX, panelTop, panelW, panelBottom - panelTop);
        }
        drawUnder(ctx, mouseX, mouseY, delta);
        // While a layer above owns the pointer, grids render without hover.
        boolean blocked = pointerBlocked();
        for (KitRows r : rowLists) {
            r.render(ctx, blocked ? -1 : mouseX,
                    blocked ? -1 : mouseY, delta);
        }
    }

    @Override
    public void extractRenderState(Gfx ctx, int mouseX, int mouseY, float delta) {
        // A grid that grew a late scroll bar asked for a rebuild; remember each grid's room so
        // the rebuilt rows wrap to the width they really have.
        if (reflowPending) {
            // The flag is cleared before rebuilding. The rebuilt grids start with scrollRoom
            // already true, so their end() does not ask again.
            reflowPending = false;
            // rowRooms is refilled only on a reflow. Other rebuilds reuse the last saved list, so
            // a grid that once needed the room keeps it.
            rowRooms.clear();
            for (KitRows r : rowLists) {
                rowRooms.add(r.scrollRoom());
            }
            rebuildWidgets();
        }
        House.refresh();
        // The page's widgets see no pointer while a layer above blocks it.
        boolean blocked = pointerBlocked();
        // While blocked, widgets get -1 coordinates and so show no hover under the popup.
        super.extractRenderState(ctx, blocked ? -1 : mouseX,
                blocked ? -1 : mouseY, delta);
        footer.decorate(ctx);
        drawOver(ctx, mouseX, mouseY, delta);
        // The popup is drawn last so it covers the widgets and drawOver output.
        popup.extract(ctx, mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(Click click, boolean doubled) {
        // The popup is drawn last and so on top, so it gets the click before any grid or widget.
        if (popup.mouseClicked(click)) {
            return true;
        }
        for (KitRows r : rowLists) {
            if (r.mouseClicked(click)) {
                return true;
            }
        }
        return super.mouseClicked(click, doubled);
    }

    @Override
    public boolean mouseDragged(Click event, double dx, double dy) {
        // The grids see drags and releases before the screen's widgets, so a scroll-bar drag keeps
        // its grip over other controls.
        for (KitRows r : rowLists) {
            if (r.mouseDragged(event)) {
                return true;
            }
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(Click event) {
        for (KitRows r : rowLists) {
            if (r.mouseReleased()) {
                return true;
            }
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        if (popup.mouseScrolled(vertical)) {
            return true;
        }
        // The first grid that scrolls takes the wheel; otherwise the screen handles it.
        for (KitRows r : rowLists) {
            if (r.scroll(mouseX, mouseY, vertical)) {
                return true;
            }
        }
        return super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
    }

    @Override
    public boolean keyPressed(KeyPress input) {
        if (popup.keyPressed(input)) {
            return true;
        }
        return super.keyPressed(input);
    }

    /** Settings screens do not pause the game. */
    public boolean isPauseScreen() {
        return false;
    }

    /** Returns to the screen this was opened from. */
    public void onClose() {
        Screens.open(parent);
    }
}
