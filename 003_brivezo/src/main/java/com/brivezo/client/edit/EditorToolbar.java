package com.brivezo.client.edit;

import com.brivezo.api.editor.EditorState;
import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.GuiSprites;
import com.telrario.common.ui.Icons;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/** The editor's hotbar: one bar per non-empty tool group, each captioned with
 *  the group's title. Above the captions sit the active tool's name and its
 *  mouse hints. */
public final class EditorToolbar {
    private static final Identifier HOTBAR = Identifier.withDefaultNamespace("hud/hotbar");
    private static final Identifier SELECTION = Identifier.withDefaultNamespace("hud/hotbar_selection");
    private static final int BAR_W = 182;
    private static final int BAR_H = 22;
    private static final int SLOT = 20;
    /** Width of the bar sprite's right end cap, and the icon inset inside a slot. */
    private static final int EDGE = 3;

    /* Hint glyphs: the mouse button sprites from the shared Icons table, drawn
       beside each hint label. */
    private static final Identifier MOUSE_LEFT = Icons.MOUSE_LEFT.sprite();
    private static final Identifier MOUSE_RIGHT = Icons.MOUSE_RIGHT.sprite();
    /**
     * The wheel row uses the middle-button sprite. All three glyphs are drawn at the left-button
     * size.
     */
    private static final Identifier MOUSE_WHEEL = Icons.MOUSE_MIDDLE.sprite();
    private static final int MOUSE_W = Icons.MOUSE_LEFT.w();
    private static final int MOUSE_H = Icons.MOUSE_LEFT.h();
    /** Air between two group bars. */
    private static final int GROUP_GAP = 12;

    private static final int HINT_GAP = 4;
    private static final int HINT_ROW_H = 13;
    private static final int CAPTION_H = 11;
    private static final int NAME_H = 12;
    private static final int NAME_PAD = 3;

    /** Group caption colours — white over the bar holding the active tool — and
     *  the tool name and hint text colours. */
    private static final int CAPTION_ON = 0xFFFFFFFF;
    private static final int CAPTION_OFF = 0xFF707070;
    private static final int NAME_COLOR = 0xFFFFFFFF;
    private static final int HINT_COLOR = 0xFFA0A0A0;

    /** Dims a slot's icon when the tool is not usable in the current state. */
    public static final int DISABLED = 0x99101010;

    /* Geometry recorded by the last render: the hint card's left and top edges,
       and the left edge of the leftmost bar or caption. */
    private static int hintLeft = Integer.MAX_VALUE, hintTop = Integer.MAX_VALUE;
    private static int barLeft = Integer.MAX_VALUE;

    private EditorToolbar() {}

    /** Width of one group's bar for the given number of slots. */
    private static int barWidth(int slots) {
        // One pixel of border on each side. Nine slots give 182 = BAR_W, the full vanilla sprite.
        return 2 + slots * SLOT;
    }

    /** How many hint rows a tool has — left, then the right-click row ONLY when
     *  the tool has that action, then the wheel row. */
    private static int hintRows(ToolRegistry.Slot tool) {
        // Must agree with drawHints, which places the wheel row in the last of these rows.
        return tool.rightHint() != null ? 3 : 2;
    }

    /** The top of the text above the bar: the first hint row's with an active
     *  tool, else the caption row's. */
    public static int textTop(int sh) {
        int captionY = sh - BAR_H - CAPTION_H;
        ToolRegistry.Slot active = EditorController.activeSlot();
        if (active == null) return captionY;
        // Same arithmetic as y in drawHints. With sh 240 and three rows: 207 - 12 - 3 - 39 = 153.
        return captionY - NAME_H - NAME_PAD - hintRows(active) * HINT_ROW_H;
    }

    /** Draw the hotbar centred at the bottom of the screen; returns the bar's top y. */
    public static int render(Gfx ctx, Font font, int sw, int sh) {
        ToolRegistry.Slot active = EditorController.activeSlot();
        /* Only groups that hold at least one slot get a bar. */
        List<ToolRegistry.Group> groups = new ArrayList<>();
        List<List<ToolRegistry.Slot>> slots = new ArrayList<>();
        for (ToolRegistry.Group g : ToolRegistry.groups()) {
            List<ToolRegistry.Slot> in = ToolRegistry.slotsIn(g.id());
            if (in.isEmpty()) continue;
            groups.add(g);
            slots.add(in);
        }
        // Start one gap short so n bars get n - 1 gaps. Bars of 5 and 4 slots give 102 + 82 + 12 =
        // 196. With no groups totalW stays -12 and nothing is drawn.
        int totalW = -GROUP_GAP;
        for (List<ToolRegistry.Slot> in : slots) totalW += barWidth(in.size()) + GROUP_GAP;
        int top = sh - BAR_H;
        EditorState state = EditorController.state();

        int x = (sw - totalW) / 2;
        // barLeft starts at the first bar and is lowered below by any caption that sticks out
        // further left.
        barLeft = x;
        for (int i = 0; i < groups.size(); i++) {
            ToolRegistry.Group g = groups.get(i);
            List<ToolRegistry.Slot> in = slots.get(i);
            int n = in.size();
            drawBar(ctx, x, top, n);
            for (int slot = 0; slot < n; slot++) {
                ToolRegistry.Slot tool = in.get(slot);
                // The 24×23 selection frame is drawn one pixel up and left so it covers the slot's
                // border.
                if (tool.equals(active)) GuiSprites.blit(ctx, SELECTION, x - 1 + slot * SLOT, top - 1, 24, 23);
                // Icons sit EDGE (3 px) inside the bar, so slot 0's icon starts at x + 3.
                int ix = x + EDGE + slot * SLOT;
                drawIcon(ctx, tool, ix, top + EDGE);
                // Covers exactly the 16×16 icon area.
                if (!tool.usable(state)) ctx.fill(ix, top + EDGE, ix + 16, top + EDGE + 16, DISABLED);
            }
            // Compared by group id, not by group object.
            boolean holdsActive = active != null && active.group().equals(g.id());
            String caption = g.title().getString();
            int cx = x + (barWidth(n) - font.width(caption)) / 2;
            /* A caption wider than its bar may overhang it by at most 6 px on
               each side; barLeft is recorded after the clamp. */
            cx = Math.max(cx, x - 6);
            cx = Math.min(cx, x + barWidth(n) + 6 - font.width(caption));
            barLeft = Math.min(barLeft, cx);
            ctx.text(font, caption, cx, top - CAPTION_H, holdsActive ? CAPTION_ON : CAPTION_OFF, true);
            x += barWidth(n) + GROUP_GAP;
        }

        // Reset every frame, so a card drawn on an earlier frame is not reported when no tool is
        // active. MAX_VALUE means there is no card.
        hintTop = Integer.MAX_VALUE; hintLeft = Integer.MAX_VALUE; // no hints without an active tool
        if (active != null) drawHints(ctx, font, sw, top - CAPTION_H, active);
        return top;
    }

    /** A slot's icon: the tool's sprite when it has one, else its item stack. */
    public static void drawIcon(Gfx ctx, ToolRegistry.Slot tool, int x, int y) {
        Identifier sprite = tool.sprite();
        if (sprite != null) {
            GuiSprites.blit(ctx, sprite, x, y, 16, 16);
            return;
        }
        ItemStack icon = tool.icon();
        if (icon != null && !icon.isEmpty()) ctx.item(icon, x, y);
    }

    /** The vanilla hotbar sprite cut to length: its left part, then its right end cap. */
    private static void drawBar(Gfx ctx, int x, int y, int slots) {
        // With 5 slots the bar is 102 px wide: sprite columns 0 to 98, then the sprite's last 3
        // columns as the end cap.
        int w = barWidth(slots) - EDGE;
        GuiSprites.blitRegion(ctx, HOTBAR, BAR_W, BAR_H, 0, 0, x, y, w, BAR_H);
        GuiSprites.blitRegion(ctx, HOTBAR, BAR_W, BAR_H, BAR_W - EDGE, 0, x + w, y, EDGE, BAR_H);
    }

    /** Tool name, and above it one mouse-glyph + label row per hint — LEFT /
     *  (RIGHT when present) / WHEEL. */
    private static void drawHints(Gfx ctx, Font font, int sw, int captionY, ToolRegistry.Slot tool) {
        String name = tool.name().getString();
        /* A context hint, when there is one, replaces the tool's left hint. */
        Component context = EditorController.contextHint();
        String left = EditorController.keyboard((context != null ? context : tool.leftHint()).getString());
        Component rightHint = tool.rightHint();
        String right = rightHint != null ? EditorController.keyboard(rightHint.getString()) : null;
        String wheel = EditorController.keyboard(EditorController.wheelHint().getString());

        /* Each line is a mouse button + its label; the block centres as one unit. */
        int tx = MOUSE_W + HINT_GAP, w = tx + Math.max(font.width(left), font.width(wheel));
        if (right != null) w = Math.max(w, tx + font.width(right));
        int x = (sw - w) / 2;

        int rows = hintRows(tool);
        int nameY = captionY - NAME_H; // the tool name sits just above the captions
        // Must match textTop, which callers use without drawing.
        int y = nameY - NAME_PAD - rows * HINT_ROW_H; // hint rows stack above the name

        drawHintRow(ctx, font, MOUSE_LEFT, x, y, left);
        if (right != null) drawHintRow(ctx, font, MOUSE_RIGHT, x, y + HINT_ROW_H, right);
        // The wheel row is row 2 with a right-click row and row 1 without.
        drawHintRow(ctx, font, MOUSE_WHEEL, x, y + (rows - 1) * HINT_ROW_H, wheel);
        ctx.text(font, name, sw / 2 - font.width(name) / 2, nameY, NAME_COLOR); // tool name, no shadow

        /* Record the card's extent: its left edge and the top hint row. */
        hintLeft = Math.min(x, sw / 2 - font.width(name) / 2);
        hintTop = y;
    }

    public static int barLeft() { return barLeft; }

    /** The caption row's top. */
    public static int captionTop(int sh) { return sh - BAR_H - CAPTION_H; }

    public static int hintLeft() { return hintLeft; }
    public static int hintTop() { return hintTop; }

    /** One hint line: the mouse button's glyph, then the label. */
    private static void drawHintRow(Gfx ctx, Font font, Identifier glyph, int x, int y, String text) {
        GuiSprites.blit(ctx, glyph, x, y, MOUSE_W, MOUSE_H);
        // The label is dropped 2 px to line up with the glyph.
        ctx.text(font, text, x + MOUSE_W + HINT_GAP, y + 2, HINT_COLOR, true);
    }
}
