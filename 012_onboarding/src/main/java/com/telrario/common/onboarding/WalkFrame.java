package com.telrario.common.onboarding;

import com.telrario.common.ui.ScrollView;
import com.telrario.common.ui.Text;

/**
 * The shared layout frame of the walk screens: centered bold title, a scrollable
 * content viewport, and a navigation line at a fixed distance from the bottom edge.
 * Vanilla widget state is driven through {@code VanillaCalls}.
 */
final class WalkFrame {
    /** Maximum frame width. */
    static final int MAX_W = 400;
    /** Y of the title line. */
    static final int TITLE_Y = 12;
    /** Y of the step line under the title. */
    static final int STEPS_Y = TITLE_Y + 15;
    /** Top edge of the content room. */
    static final int TOP = 40;
    /** The navigation line sits this far above the screen bottom. */
    static final int NAV_FROM_BOTTOM = 30;
    /** Space below the content room, kept free for the navigation line. */
    static final int BOTTOM_ROOM = 36;
    /**
     * Inset of the content from the box edges (capped by the given pad), with a
     * house theme and without one.
     */
    static final int HOUSE_TOP = 6, HOUSE_BOTTOM = 4;
    static final int GREY_TOP = 9,
            GREY_BOTTOM = 8;

    private WalkFrame() {}

    /** The frame width for the current screen width (capped by {@code MAX_W}). */
    static int width(int screenW) {
        // Keeps a 10 px margin on each side: 300 gives 280, and 500 is capped at 400. Below 20 the
        // result is negative.
        return Math.min(MAX_W, screenW - 20);
    }

    /** Y of the navigation line, pinned to the screen's bottom edge. */
    static int navY(int screenH) {
        return screenH - NAV_FROM_BOTTOM;
    }

    /** The room the content box fits in: its max height, at least 40. */
    static int room(int screenH) {
        // Example: screenH=240 gives 240−36−40=164. The floor of 40 keeps a usable room on very
        // short screens, even if it overlaps the navigation line.
        return Math.max(40, screenH - BOTTOM_ROOM - TOP);
    }

    /** Y of a content box of height {@code h}, centered in the room. */
    static int top(int screenH, int h) {
        // A box taller than the room gets a negative offset and starts above TOP. Example: room
        // 164, h=100 gives 40+32=72.
        return TOP + (room(screenH) - h) / 2;
    }

    /**
     * The title: width-limited ({@link Text#trimBold} cuts according to the bold
     * measure), bold and horizontally centered.
     */
    static void title(com.telrario.common.ui.Gfx ctx, net.minecraft.client.gui.Font font, net.minecraft.network.chat.Component title,
            int screenW) {
        // Uses the same 20 px margin as width(). It is measured as bold because bold glyphs are
        // wider and would otherwise overflow.
        String fit = Text.trimBold(font, title.getString(), screenW - 20);
        net.minecraft.network.chat.Component bold = net.minecraft.network.chat.Component.literal(fit).withStyle(net.minecraft.ChatFormatting.BOLD);
        // Centred on the width of the trimmed bold text, not the original title.
        ctx.text(font, bold, (screenW - font.width(bold)) / 2, TITLE_Y, 0xFFFFFFFF, true);
    }

    /** The content box of a block: inset from the box edges, with the rest of the pad left inside. */
    static Area area(int boxY, int boxH, int pad, boolean house) {
        // Each inset is capped by pad, and whatever remains of pad is passed on as inner padding.
        // Example: grey with pad=12 gives up=9, down=8, padTop=3, padBottom=4. With pad=5 both
        // insets are 5 and nothing remains.
        int up = Math.min(pad, house ? HOUSE_TOP : GREY_TOP);
        int down = Math.min(pad, house ? HOUSE_BOTTOM : GREY_BOTTOM);
        // Height never drops below 1, even when the insets eat the whole box.
        return new Area(boxY + up, Math.max(1, boxH - up - down), pad - up, pad - down);
    }

    /** Computed content box of a frame — see {@link #area}. */
    record Area(int y, int h, int padTop, int padBottom) {}

    /** Button width: label width plus 16, never narrower than {@code min}. */
    static int buttonW(net.minecraft.client.gui.Font font, net.minecraft.network.chat.Component label, int min) {
        return Math.max(min, font.width(label) + 16);
    }

    /**
     * Scrollable content viewport. Widgets are placed as offsets to the content
     * origin; scrolling moves the origin — widgets outside the visible area become
     * invisible and don't take in clicks.
     */
    static final class Body {
        final ScrollView view = new ScrollView();
        /** A widget with its position relative to the content origin. */
        private record Placed(net.minecraft.client.gui.components.AbstractWidget w, int x, int y) {}
        private final java.util.List<Placed> placed = new java.util.ArrayList<>();

        void clear() {
            // Only the placement list is cleared; the widgets keep their last position and
            // visibility.
            placed.clear();
        }

        <T extends net.minecraft.client.gui.components.AbstractWidget> T put(T w, int x, int y) {
            // Placing the same widget twice leaves two entries; the later one wins in apply().
            placed.add(new Placed(w, x, y));
            return w;
        }

        void forEach(java.util.function.Consumer<net.minecraft.client.gui.components.AbstractWidget> each) {
            for (Placed p : placed) each.accept(p.w());
        }

        /** Sets the viewport to the content box ({@link WalkFrame#area}) of the given block. */
        void setBounds(int x, int y, int w, int h, int pad, boolean house) {
            Area box = WalkFrame.area(y, h, pad, house);
            view.setBounds(x, box.y(), w, box.h(), pad, box.padTop(), box.padBottom());
        }

        /** Origin of the widgets (relative), shared by apply/render. */
        int top() {
            // The origin moves up as the scroll offset grows.
            return view.contentY() - view.offset();
        }

        /** Re-positions the widgets (call after every scroll change too). */
        void apply() {
            int left = view.contentX();
            int top = top();
            // widgets are visible only while they overlap the viewport's clip area
            int boxTop = view.clipRect().top(), boxBottom = view.clipRect().bottom();
            for (Placed p : placed) {
                p.w().setX(left + p.x());
                p.w().setY(top + p.y());
                com.telrario.common.ui.VanillaCalls.setVisible(p.w(),
                        p.w().getY() + p.w().getHeight() > boxTop && p.w().getY() < boxBottom);
            }
        }

        /** Renders the visible widgets; hover only counts while the mouse is inside the viewport. */
        void render(com.telrario.common.ui.Gfx ctx, int mouseX, int mouseY, float delta) {
            // Outside the viewport the mouse is passed as -1,-1 so no widget shows hover.
            boolean inside = view.inside(mouseX, mouseY);
            for (Placed p : placed) {
                if (com.telrario.common.ui.VanillaCalls.visible(p.w()))
                    com.telrario.common.ui.VanillaCalls.render(p.w(), ctx,
                            inside ? mouseX : -1, inside ? mouseY : -1, delta);
            }
        }

        /** True if {@code mx,my} lies outside the viewport but over a visible body widget. */
        boolean blocked(double mx, double my) {
            // Partly visible widgets stick out past the viewport. This lets callers swallow clicks
            // on those out-of-view parts.
            if (view.inside(mx, my)) return false;
            for (Placed p : placed)
                if (com.telrario.common.ui.VanillaCalls.visible(p.w()) && p.w().isMouseOver(mx, my)) return true;
            return false;
        }
    }
}
