package com.telrario.common.ui.settings;

import com.telrario.common.ui.Boxes;
import com.telrario.common.ui.Draw;
import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.GuiSprites;
import com.telrario.common.ui.NumberBox;
import com.telrario.common.ui.Text;
import com.telrario.common.ui.vanilla.Vanilla;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * The number field: {@link NumberBox}'s entry inside a framed well.
 *
 * <p>The widget's own position is the text's; the frame around it is derived
 * from {@link #PAD} and the outer height. House draws a sunken well whose
 * border follows focus and hover; the vanilla look uses the engine's text
 * field sprites.
 */
public class KitNumberBox extends NumberBox implements Boxes.Boxed {
    private static final Identifier SPRITE =
            Identifier.withDefaultNamespace("widget/text_field");
    private static final Identifier SPRITE_FOCUSED =
            Identifier.withDefaultNamespace("widget/text_field_highlighted");

    /** Sideways padding between the frame and the text, both ends. */
    private static final int PAD = 5;

    private final Look look;
    private final int outerW;
    private final int outerH;
    private Component placeholder;

    /** A field at full outer size; the text centres vertically on its own. */
    public KitNumberBox(Font font, Look look, int x, int y, int w, int h, Component narration) {
        // The base widget holds only the text box: PAD in from each side, 8 high, centred.
        // Example: w 100, h 20 gives text at x + 5, y + 6, 90 wide.
        super(font, x + PAD, y + (h - 8) / 2, w - PAD * 2, 8, narration);
        this.look = look;
        this.outerW = w;
        this.outerH = h;
        // This class draws the frame, so the base border stays off.
        setBordered(false);
        int text = Controls.house(look)? House.TEXT : -1;
        setTextColor(text);
        setTextShadow(Text.shadow(text));
    }

    /** Hint text shown while the field is empty and not focused. */
    @Override
    public void setHint(Component hint) {
        // Kept here instead of passed on, so the hint is drawn only when empty and unfocused.
        this.placeholder = hint;
    }

    /** Positions given from outside are the frame's; the text sits inset within it. */
    @Override
    public void setX(int x) {
        // Adds the same offsets as the constructor, so callers always position the frame.
        super.setX(x + PAD);
    }

    @Override
    public void setY(int y) {
        super.setY(y + (outerH - 8) / 2);
    }

    /**
     * Undoes setY's offset. getY is always the text origin, never the frame's top.
     */
    public int outerTop() { return getY() - (outerH - 8) / 2; }

    public int outerHeight() { return outerH; }

    @Override
    public int boxTop() {
        return getY() - (outerH - 8) / 2;
    }

    @Override
    public int boxHeight() {
        return outerH;
    }

    @Override
    public int getHeight() {
        // Layout sees the frame's height, not the 8 given to the base widget.
        return outerH;
    }

    public ScreenRectangle getRectangle() {
        return new ScreenRectangle(getX() - PAD, getY() - (outerH - 8) / 2, outerW, outerH);
    }

    /** Hit the frame, not the stored text origin: the well wraps the text. */
    @Override
    public boolean isMouseOver(double mx, double my) {
        return visible && Draw.over(mx, my, getX() - PAD, getY() - (outerH - 8) / 2, outerW, outerH);
    }

    @Override
    public void extractWidgetRenderState(Gfx ctx, int mouseX, int mouseY, float delta) {
        int x = getX() - PAD;
        int y = getY() - (outerH - 8) / 2;
        if (Controls.house(look)) {
            // Focus lights the border, hover tints it, otherwise it stays black.
            int edge = isFocused()? (House.SHADOW? -1 : House.accent())
                    : isMouseOver(mouseX, mouseY)? House.shade(House.accent(), 0.20f)
                    : -16777216;
            House.sunken(ctx, x, y, outerW, outerH, edge);
        } else {
            // The engine's own text field sprites.
            GuiSprites.blit(ctx, isFocused()? SPRITE_FOCUSED : SPRITE, x, y, outerW, outerH);
            // The text ink follows the sprite's brightness.
            int ink = Vanilla.onTextField(-1);
            // The vanilla ink is set every frame before the base draws, since it follows the
            // sprite.
            setTextColor(ink);
            setTextShadow(Text.shadow(ink));
        }
        super.extractWidgetRenderState(ctx, mouseX, mouseY, delta);
        // The hint: dim, where the first typed digit lands.
        if (getValue().isEmpty() && placeholder != null && !isFocused()) {
            Font font = Minecraft.getInstance().font;
            String s = Text.trim(font, placeholder.getString(), getWidth());
            ctx.text(font, s, getX(), getY(), Controls.house(look)
                    ? House.TEXT_DIM : Vanilla.onTextField(0xFF8A8A8A), false);
        }
        // A wash over the whole frame while the field is inactive or not editable.
        if (!active || !editable()) ctx.fill(x, y, x + outerW, y + outerH,
                Controls.house(look)? 0x60202327 : 0x66C6C6C6);
    }
}
