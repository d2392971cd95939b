package com.brivezo.client.gui;

import com.brivezo.api.editor.EditorState;
import com.brivezo.client.BuildprintClient;
import com.brivezo.client.edit.EditorController;
import com.brivezo.client.edit.EditorToolbar;
import com.brivezo.client.edit.ToolRegistry;
import com.telrario.common.compat.InputCompat;
import com.telrario.common.compat.Keys;
import com.telrario.common.ui.Click;
import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.GfxScreen;
import com.telrario.common.ui.KeyPress;
import com.telrario.common.ui.Keycaps;
import com.telrario.common.ui.ScrollView;
import com.telrario.common.ui.Text;
import com.telrario.common.ui.settings.House;
import com.telrario.common.ui.settings.KitFrame;
import com.telrario.common.ui.settings.Look;
import com.telrario.common.ui.vanilla.Vanilla;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * The editor's tool picker: one panel with every tool, grouped by tool group.
 */
public class ToolPickerScreen extends GfxScreen {
    /** Outer slot edge and the pitch between cells. */
    private static final int CELL = 22;
    /** Item icon edge, inset one pixel inside the cell. */
    private static final int ICON = 16;
    private static final int ROW_GAP = 8;
    private static final int CAPTION_H = 11;
    private static final int PAD = 8;
    private static final int GROUP_GAP = 12;
    private static final int CAPTION_MAX_W = 132;
    private static final int MIN_W = 220;
    private static final int ABOUT_H = 24;
    /** The title band above the scroll area. */
    private static final int HEAD_H = 12;

    private Look look;

    private record Cell(ToolRegistry.Slot slot, int x, int y, String key) {}
    /**
     * A group's label and its track. {@code group} is the group's index, and
     * the label is resolved at draw time.
     */
    private record Caption(int x, int y, int w, int group) {}

    // Layout state, relative to the scroll content.
    private final List<Cell> cells = new ArrayList<>();
    private final List<Caption> captions = new ArrayList<>();
    private List<ToolRegistry.Group> groups = List.of();

    private final ScrollView view = new ScrollView();
    private int boxX, boxY, boxW, boxH, areaY, areaH;

    /** A release sooner than this after opening counts as a tap. */
    private static final long TAP_MS = 250L;
    /**
     * This is set only by byTab. A picker built by the constructor treats Tab as a tap-opened
     * picker.
     */
    private boolean held;
    private long openedAt;
    /** Where the cursor last rested, so releasing the held key can pick the slot it covers. */
    private int lastMouseX = -1, lastMouseY = -1;

    public ToolPickerScreen() {
        super(Component.translatable("buildprint.editor.picker.title"));
    }

    /** Opened by holding Tab (hold-to-open, release-to-pick). */
    public static ToolPickerScreen byTab() {
        ToolPickerScreen s = new ToolPickerScreen();
        s.held = true;
        s.openedAt = System.nanoTime();
        return s;
    }

    @Override
    public void tick() {
        super.tick();
        if (held && !InputCompat.isKeyDown(Keys.KEY_TAB)) {
            // The key is up - pick what the cursor covers, but a quick tap
            // leaves the picker open.
            held = false;
            // TAP_MS is in milliseconds and nanoTime in nanoseconds, so 250 ms is compared as
            // 250,000,000 ns. On a tap, held is already cleared, so the next Tab press closes the
            // picker.
            if (System.nanoTime() - openedAt < TAP_MS * 1_000_000L) return;
            // tick gets no mouse position, so this uses the cursor saved at the last render.
            Cell hit = cellAt(lastMouseX, lastMouseY);
            onClose();
            if (hit != null) EditorController.selectSlot(hit.slot);
        }
    }

    @Override
    protected void init() {
        look = KitFrame.look();
        layout();
    }

    /**
     * Fits the panel to the window: groups are stacked first, and placed side by
     * side only when the stack is too tall; whatever still overflows scrolls.
     */
    private void layout() {
        groups = new ArrayList<>();
        for (ToolRegistry.Group g : ToolRegistry.groups()) {
            // Groups with no slots get no caption, so they take no space.
            if (!ToolRegistry.slotsIn(g.id()).isEmpty()) groups.add(g);
        }
        int availW = Math.max(CELL, width - PAD * 4);
        // Columns per group are clamped to 1..12. For example, a 400-wide window gives availW 368
        // and 368 / 22 = 16, which is capped to 12. A 100-wide window gives 68 / 22 = 3.
        int perRow = Math.max(1, Math.min(12, availW / CELL));
        int maxBoxH = height - PAD;
        int contentH = layoutGroups(perRow, availW, false);
        // Too tall stacked: try placing groups side by side.
        if (chrome() + contentH > maxBoxH) contentH = layoutGroups(perRow, availW, true);
        int contentW = 0;
        for (Caption c : captions) contentW = Math.max(contentW, c.x + c.w);
        for (Cell c : cells) contentW = Math.max(contentW, c.x + CELL);
        // The upper bound is applied last, so a narrow window can make the panel narrower than
        // MIN_W.
        boxW = Math.min(width - PAD * 2, Math.max(MIN_W, Math.max(contentW, font.width(title)) + PAD * 2));
        boxH = Math.min(maxBoxH, chrome() + contentH);
        boxX = (width - boxW) / 2;
        // The panel's top stays at least 4 pixels below the window's top edge.
        boxY = Math.max(4, (height - boxH) / 2);
        areaY = boxY + PAD + HEAD_H;
        // chrome() is 8 + 12 + 24 + 8 = 52, and the rest of the box is the scroll area.
        areaH = boxH - chrome();
        view.setBounds(boxX, areaY, boxW, areaH, PAD, 0, 0);
        view.setContentHeight(contentH);
    }

    /** The chrome around the content: title band, the about block, and the panel's pad. */
    private int chrome() {
        return PAD + HEAD_H + ABOUT_H + PAD;
    }

    /** Lays the groups out at {@code perRow} columns, returning the content height. */
    private int layoutGroups(int perRow, int availW, boolean sideBySide) {
        cells.clear();
        captions.clear();
        // Hotbar keys follow the keyed order.
        List<ToolRegistry.Slot> ordered = ToolRegistry.keyed();
        int x = 0, y = 0, lineH = 0;
        for (int gi = 0; gi < groups.size(); gi++) {
            ToolRegistry.Group g = groups.get(gi);
            List<ToolRegistry.Slot> in = ToolRegistry.slotsIn(g.id());
            int cols = Math.min(in.size(), perRow);
            // This is ceiling division. For example, 13 slots at 12 per row take 2 rows.
            int rows = (in.size() + perRow - 1) / perRow;
            int capW = font.width(g.title().getString().toUpperCase(Locale.ROOT)) + 2;
            // A side-by-side block limits its caption width to CAPTION_MAX_W so more groups fit on
            // a line. A stacked block uses the full caption width. Both are capped at availW.
            int blockW = Math.min(availW, Math.max(cols * CELL, sideBySide ? Math.min(capW, CAPTION_MAX_W) : capW));
            int blockH = CAPTION_H + rows * CELL;
            // Stacked, every group starts a new line; side by side, wrap once the line is full.
            if (x > 0 && (!sideBySide || x + blockW > availW)) { y += lineH + ROW_GAP; x = 0; lineH = 0; }
            // gi indexes the filtered groups list, not ToolRegistry.groups(). The draw pass reads
            // captions back through that same list.
            captions.add(new Caption(x, y, blockW, gi));
            for (int i = 0; i < in.size(); i++) {
                ToolRegistry.Slot s = in.get(i);
                // Same labels as the hotbar.
                cells.add(new Cell(s, x + (i % perRow) * CELL, y + CAPTION_H + (i / perRow) * CELL, hotbarKey(ordered.indexOf(s))));
            }
            x += blockW + GROUP_GAP;
            lineH = Math.max(lineH, blockH);
        }
        // The content height is the top of the last line plus its tallest block.
        return y + lineH;
    }

    /** A slot's current hotbar key, or null when it is beyond the hotbar keys or unbound. */
    private static String hotbarKey(int index) {
        KeyMapping[] keys = Minecraft.getInstance().options.keyHotbarSlots;
        if (index < 0 || index >= keys.length || keys[index].isUnbound()) return null;
        return Keycaps.label(keys[index]);
    }

    private int screenX(int x) { return boxX + PAD + x; }
    /** Screen y of a content y, after scrolling. */
    private int screenY(int y) { return view.top(y); }

    /** The cell under the cursor, or null outside the view or on its scrollbar. */
    private Cell cellAt(double mx, double my) {
        if (!view.inside(mx, my) || view.onBar(mx, my)) return null;
        for (Cell c : cells) {
            int x0 = screenX(c.x), y0 = screenY(c.y);
            // The bounds are half-open and the cell pitch equals CELL, so a point on a shared edge
            // hits only one cell.
            if (mx >= x0 && mx < x0 + CELL && my >= y0 && my < y0 + CELL) return c;
        }
        return null;
    }

    @Override
    public void extractRenderState(Gfx ctx, int mouseX, int mouseY, float delta) {
        super.extractRenderState(ctx, mouseX, mouseY, delta);
        lastMouseX = mouseX;
        lastMouseY = mouseY;
        House.refresh();

        KitFrame.panel(ctx, look, boxX, boxY, boxW, boxH);
        Component bold = title.copy().withStyle(ChatFormatting.BOLD);
        // The title is centred on the window, which is also the panel's centre because boxX is
        // centred.
        ctx.text(font, bold, (width - font.width(bold)) / 2, boxY + PAD, KitFrame.strong(look), KitFrame.shadow(look));

        view.clip(ctx);
        String activeGroup = EditorController.activeGroup();
        for (Caption cap : captions) {
            ToolRegistry.Group g = groups.get(cap.group);
            int cx = screenX(cap.x), cy = screenY(cap.y);
            KitFrame.caption(ctx, font, look, g.title(), cx, cy, cap.w);
            // Marker beside the active group.
            if (g.id().equals(activeGroup)) {
                ctx.fill(cx - 4, cy, cx - 2, cy + 8, KitFrame.value(look));
            }
        }

        EditorState state = EditorController.state();
        ToolRegistry.Slot active = EditorController.activeSlot();
        Cell hovered = cellAt(mouseX, mouseY);
        boolean house = KitFrame.house(look);
        for (Cell c : cells) {
            // The 18x18 slot sits inside the 22-pixel cell, and the icon sits one pixel further
            // in.
            int sx = screenX(c.x) + 1, sy = screenY(c.y) + 1; // one-pixel inset inside the cell
            boolean on = c.slot.equals(active);
            if (house) {
                // Only the selected slot gets the accent.
                House.sunken(ctx, sx, sy, 18, 18, on ? House.accent() : 0xFF000000);
            } else {
                Vanilla.slot(ctx, sx, sy);
                if (on) Vanilla.slotSelection(ctx, sx, sy);
            }
            if (c == hovered) Vanilla.slotHighlightBack(ctx, sx, sy);

            int ix = sx + 1, iy = sy + 1;
            EditorToolbar.drawIcon(ctx, c.slot, ix, iy);
            // Dimmed when the tool can't be used in the current state.
            if (!c.slot.usable(state)) ctx.fill(ix, iy, ix + ICON, iy + ICON, 0x99101018);
            if (c == hovered) Vanilla.slotHighlightFront(ctx, sx, sy);

            // Hotbar key label in the bottom-right corner, only if it fits.
            if (c.key != null && font.width(c.key) <= 14) {
                String key = c.key;
                ctx.text(font, key, sx + 18 - font.width(key), sy + 18 - 8, -1, true);
            }
        }
        view.unclip(ctx);
        view.renderBar(ctx, mouseX, mouseY);

        // The about block: the hovered tool, else the active one.
        ToolRegistry.Slot about = hovered != null ? hovered.slot : active;
        if (about != null) {
            // The name goes at y0 and the hint 12 pixels lower, both inside ABOUT_H. The rule is
            // drawn 5 pixels above the name.
            int y0 = boxY + boxH - PAD - ABOUT_H + 2;
            KitFrame.rule(ctx, look, boxX + PAD, y0 - 5, boxW - PAD * 2);
            String name = fit(about.name().getString());
            ctx.text(font, name, (width - font.width(name)) / 2, y0, KitFrame.strong(look), KitFrame.shadow(look));
            // Actions have no hint line.
            if (!about.isAction()) {
                String hint = fit(about.leftHint().getString());
                ctx.text(font, hint, (width - font.width(hint)) / 2, y0 + 12, KitFrame.dim(look), KitFrame.shadow(look));
            }
        }
    }

    /** Trims text to the panel's inner width. */
    private String fit(String text) { return Text.trim(font, text, boxW - PAD * 2); }

    // Cells consume the press and act on release.

    @Override
    public boolean mouseClicked(Click click, boolean doubled) {
        // The scrollbar takes the click first.
        if (click.button() == Keys.MOUSE_BUTTON_LEFT && view.mouseClicked(click.x(), click.y())) return true;
        // Returning true here keeps the default handling from acting on a press over a cell.
        if (click.button() == Keys.MOUSE_BUTTON_LEFT && cellAt(click.x(), click.y()) != null) return true;
        return super.mouseClicked(click, doubled);
    }

    @Override
    public boolean mouseReleased(Click event) {
        // Ending a scrollbar drag takes any button's release before cells are checked.
        if (view.mouseReleased()) return true;
        if (event.button() == Keys.MOUSE_BUTTON_LEFT) {
            Cell hit = cellAt(event.x(), event.y());
            if (hit != null) {
                onClose();
                EditorController.selectSlot(hit.slot);
                return true;
            }
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(Click event, double dx, double dy) {
        if (view.mouseDragged(event.y())) return true;
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double horizontal, double vertical) {
        // The wheel is passed to the view only when the content is taller than the area.
        if (view.scrolls() && view.wheel(vertical)) return true;
        return super.mouseScrolled(mx, my, horizontal, vertical);
    }

    @Override
    public boolean keyPressed(KeyPress event) {
        // The editor's toggle key closes the editor.
        if (EditorController.isToggleKey(event)) {
            EditorController.close(Minecraft.getInstance());
            return true;
        }
        // Tab closes a picker opened by a tap; while still held it is swallowed.
        if (event.key() == Keys.KEY_TAB) {
            // held stays true until tick sees the key released.
            if (!held) onClose();
            return true;
        }
        // Hotbar keys pick a tool directly, in ToolRegistry.keyed() order.
        int slot = EditorController.hotbarSlot(k -> BuildprintClient.matches(k, event));
        // Hotbar numbers are 1-based. Numbers outside 1..keyed().size() fall through to the
        // default key handling.
        if (slot > 0 && slot <= ToolRegistry.keyed().size()) {
            onClose();
            EditorController.selectToolByNumber(slot);
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
