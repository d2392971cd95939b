package com.telrario.common.ui.vanilla;

import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.GfxButton;
import com.telrario.common.ui.Text;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * A box followed by its label. The width grows to enclose the label, which is
 * measured once at construction.
 */
public abstract class BoxButton extends GfxButton {

	private final int boxW;
	private boolean panel;

	protected BoxButton(int x, int y, int boxW, Component label) {
		// The height is fixed at 17, and the width is the box plus the measured label.
		super(x, y, boxW + labelW(label), 17, label);
		this.boxW = boxW;
	}

	private static int labelW(Component label) {
		int w = Minecraft.getInstance().font.width(label);
		// The 4-pixel gap is added only when the label has width. For example, a 30-pixel label
		// adds 34, and an empty label adds 0.
		return w == 0 ? 0 : 4 + w;
	}

	/**
	 * Draw the label for a panel background instead of the default one.
	 */
	public BoxButton onPanel() {
		panel = true;
		return this;
	}

	/**
	 * Paint the box itself, lit or not.
	 */
	protected abstract void extractBox(Gfx ctx, int x, int y, boolean hot);

	@Override
	public boolean isHoveredOrFocused() {
		return Vanilla.hot(this);
	}

	/**
	 * Draws the box, then the label left-aligned after it and vertically centred.
	 */
	@Override
	protected void extractContents(Gfx ctx, int mouseX, int mouseY, float delta) {
		Font font = Minecraft.getInstance().font;
		extractBox(ctx, getX(), getY(), active && isHoveredOrFocused());

		// Disabled text is grey whatever the background. Panel text starts dark and is then passed
		// through the panel colour hook.
		int colour = !active ? 0xFFA0A0A0 : panel ? 0xFF404040 : 0xFFFFFFFF;
		if (panel) {
			colour = Vanilla.onPanel(colour);
		}
		// Off a panel the label is always shadowed. On a panel the shadow depends on the final
		// colour.
		ctx.text(font, getMessage(), getX() + boxW + 4, getY() + (height - 8) / 2, colour, !panel || Text.shadow(colour));
	}

	protected void checkNarration(boolean on, NarrationElementOutput output) {
		output.add(NarratedElementType.TITLE, createNarrationMessage());
		if (active) {
			String how = isFocused() ? "focused" : "hovered";
			// This builds keys such as "narration.checkbox.usage.focused.uncheck".
			output.add(NarratedElementType.USAGE, Component.translatable("narration.checkbox.usage." + how + (on ? ".uncheck" : ".check")));
		}
	}
}
