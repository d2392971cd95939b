/*
 * Wraps a borderless edit box in a larger outer box: the constructor, setX, setY and setWidth take
 * outer coordinates and shift or shrink the inner text area, while outerX and outerY undo those
 * offsets from the inner position. The frame, the optional search glyph, the placeholder and the
 * clear button are all placed from these outer coordinates. The clear button sits at the right
 * edge and is drawn and clickable only while the value is non-empty; clicking it while active
 * empties the field and focuses it. An inactive field gets a translucent fill over its whole outer
 * box.
 */
package com.telrario.common.ui.settings;

import com.telrario.common.ui.Boxes;
import com.telrario.common.ui.Click;
import com.telrario.common.ui.Draw;
import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.GfxEditBox;
import com.telrario.common.ui.Glyphs;
import com.telrario.common.ui.GuiSprites;
import com.telrario.common.ui.Text;
import com.telrario.common.ui.VanillaCalls;
import com.telrario.common.ui.vanilla.Vanilla;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * A borderless edit box drawn inside a larger outer box, with an optional
 * search glyph on the left and a clear button on the right. Positions and
 * sizes passed in and reported out are those of the outer box.
 */
public class TextField extends GfxEditBox implements Boxes.Boxed {

	private static final Identifier SPRITE = Identifier.withDefaultNamespace("widget/text_field");
	private static final Identifier SPRITE_FOCUSED = Identifier.withDefaultNamespace("widget/text_field_highlighted");

	/**
	 * Side of the square clear button; textW reserves it plus 6 pixels of padding, and the hit
	 * area in overClear is CLEAR + 2 wide.
	 */
	private static final int CLEAR = 12;
	private final Look look;
	private final boolean search;
	private int outerW;
	private final int outerH;
	private Component placeholder;

	public TextField(Font font, Look look, int x, int y, int w, int h, Component name, boolean search) {
		// The inner box is 8 pixels tall and vertically centred; for example w=100, h=20,
		// search=true places it at x+17, y+6 with width 65 (100-17-12-6).
		super(font, x + padLeft(search), y + (h - 8) / 2, textW(w, search), 8, name);
		this.look = look;
		this.search = search;
		this.outerW = w;
		this.outerH = h;
		setBordered(false);
		setMaxLength(256);
		// Set once here for the house look, whereas the vanilla branch of the renderer resets
		// colour and shadow on every frame.
		int text = Controls.house(look) ? House.TEXT : 0xFFFFFFFF;
		setTextColor(text);
		setTextShadow(Text.shadow(text));
	}

	public boolean isSearch() {
		return search;
	}

	private static int padLeft(boolean search) {
		return search ? 17 : 5;
	}

	private static int textW(int w, boolean search) {
		// Clamped at zero, so a very narrow outer box yields an empty text area instead of a
		// negative width.
		return Math.max(0, w - padLeft(search) - CLEAR - 6);
	}

	/** Takes the outer width; the text area shrinks to fit inside it. */
	@Override
	public void setWidth(int w) {
		outerW = w;
		super.setWidth(textW(w, search));
	}

	private int outerX() {
		return getX() - padLeft(search);
	}

	private int outerY() {
		// Inverse of the offset applied in the constructor and setY; both use the same integer
		// division, so the round trip is exact.
		return getY() - (outerH - 8) / 2;
	}

	private int clearX() {
		// Three pixels in from the outer right edge; clearY centres it vertically.
		return outerX() + outerW - CLEAR - 3;
	}

	private int clearY() {
		return outerY() + (outerH - CLEAR) / 2;
	}

	private boolean overClear(double mx, double my) {
		// One pixel of slack on every side, and false on an empty value to match the renderer,
		// which hides the button then.
		return !getValue().isEmpty() && Draw.over(mx, my, clearX() - 1, clearY() - 1, CLEAR + 2, CLEAR + 2);
	}

	/** The hint is kept and drawn by this widget while the value is empty. */
	@Override
	public void setHint(Component hint) {
		// Stored here instead of being passed to the superclass; the renderer draws it itself,
		// trimmed to the text width.
		this.placeholder = hint;
	}

	@Override
	public void setX(int x) {
		super.setX(x + padLeft(search));
	}

	@Override
	public void setY(int y) {
		super.setY(y + (outerH - 8) / 2);
	}

	@Override
	public int boxTop() {
		return outerY();
	}

	@Override
	public int boxHeight() {
		return outerH;
	}

	@Override
	public int getHeight() {
		// Reports the outer height although the inner edit box is 8 pixels tall, so layout code
		// sees the full box.
		return outerH;
	}

	public ScreenRectangle getRectangle() {
		return new ScreenRectangle(outerX(), outerY(), outerW, outerH);
	}

	@Override
	public boolean isMouseOver(double mx, double my) {
		return visible && Draw.over(mx, my, outerX(), outerY(), outerW, outerH);
	}

	@Override
	public boolean mouseClicked(Click click, boolean doubled) {
		// Checked before the superclass so a click on the clear button is consumed here and
		// returns before the inherited click handling.
		if (visible && active && overClear(click.x(), click.y())) {
			VanillaCalls.clickSound();
			setValue("");
			setFocused(true);
			return true;
		}
		return super.mouseClicked(click, doubled);
	}

	@Override
	public void extractWidgetRenderState(Gfx ctx, int mouseX, int mouseY, float delta) {
		int x = outerX();
		int y = outerY();
		boolean house = Controls.house(look);
		if (house) {
			// Focus takes precedence over hover, and an unfocused, unhovered field gets a black
			// edge.
			int edge = isFocused() ? (House.SHADOW ? 0xFFFFFFFF : House.accent()) : isMouseOver(mouseX, mouseY)
				? House.shade(House.accent(), 0.20F) : 0xFF000000;
			House.sunken(ctx, x, y, outerW, outerH, edge);
		} else {
			GuiSprites.blit(ctx, isFocused() ? SPRITE_FOCUSED : SPRITE, x, y, outerW, outerH);
			int ink = Vanilla.onTextField(0xFFFFFFFF);
			// Re-read every frame in the vanilla look, so a change in what Vanilla.onTextField
			// returns shows without rebuilding the widget.
			setTextColor(ink);
			setTextShadow(Text.shadow(ink));
		}

		if (search) {
			Glyphs.draw(ctx, Glyphs.LOCATE, x + 5, y + (outerH - 9) / 2,
				house ? isFocused() ? House.TEXT : House.TEXT_DIM : Vanilla.onTextField(0xFFA0A0A0));
		}
		// The edit box draws its text after the frame and glyph, so those stay underneath.
		super.extractWidgetRenderState(ctx, mouseX, mouseY, delta);
		if (getValue().isEmpty() && placeholder != null) {
			Font font = Minecraft.getInstance().font;
			String s = Text.trim(font, placeholder.getString(), getWidth());
			ctx.text(font, s, getX() + (isFocused() ? 1 : 0), getY(),
				house ? House.TEXT_DIM : Vanilla.onTextField(0xFF8A8A8A), false);
		}

		if (!getValue().isEmpty()) {
			boolean hot = active && overClear(mouseX, mouseY);
			int cx = clearX(), cy = clearY();
			if (house) {
				if (hot) {
					House.raised(ctx, cx - 1, cy - 1, CLEAR + 1, CLEAR + 1, House.accent());
				} else {
					House.raised(ctx, cx - 1, cy - 1, CLEAR + 1, CLEAR + 1);
				}
				Glyphs.draw(ctx, Glyphs.CROSS, cx + 1, cy + 1, hot ? 0xFFFFFFFF : House.TEXT_DIM);
			} else {
				GuiSprites.blit(ctx, hot ? Vanilla.CROSS_HIGHLIGHTED : Vanilla.CROSS, cx, cy, CLEAR, CLEAR);
			}
			if (hot) {
				ctx.setTooltipForNextFrame(Minecraft.getInstance().font,
					Component.translatable("telrario_common.settings.clear"), mouseX, mouseY);
			}
		}

		if (!active) {
			// Painted last so the dimming covers the frame, text and clear button alike.
			ctx.fill(x, y, x + outerW, y + outerH, house ? 0xA0202327 : 0xAAC6C6C6);
		}
	}
}
