/*
 * Draws a hotbar with one opaque colour square per slot and frames the slot whose index the chosen
 * supplier reports. Selection is not stored here: clicks and arrow keys hand the new index to
 * onChoose, and the next frame reads it back through chosen. The swatch list is cut to its first
 * nine entries at construction, and the width follows that count.
 */
package com.telrario.common.ui.vanilla;

import com.telrario.common.compat.Keys;
import com.telrario.common.ui.Click;
import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.GfxWidget;
import com.telrario.common.ui.KeyPress;

import java.util.List;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * The vanilla hotbar used as a colour picker: up to nine swatches, the
 * chosen one framed by the hotbar selection, with the colour's name as
 * tooltip.
 */
public class ColourHotbar extends GfxWidget {

	public record Swatch(int argb, Component name) {
	}

	private final List<Swatch> swatches;
	private final IntSupplier chosen;
	private final IntConsumer onChoose;

	public ColourHotbar(int x, int y, Component narration, List<Swatch> swatches, IntSupplier chosen,
			IntConsumer onChoose) {
		super(x, y, Vanilla.hotbarWidth(Math.min(9, swatches.size())), 22, narration);
		// subList keeps a view of the caller's list rather than a copy.
		this.swatches = swatches.subList(0, Math.min(9, swatches.size()));
		this.chosen = chosen;
		this.onChoose = onChoose;
	}

	private int slotAt(double mx) {
		// Slots are 20 pixels apart after a 1-pixel border; for example mx 45 pixels right of
		// getX() gives 44 / 20 = slot 2, and anything past the last swatch returns -1.
		int i = (int) ((mx - getX() - 1.0) / 20.0);
		return i >= 0 && i < swatches.size() ? i : -1;
	}

	@Override
	protected void extractWidgetRenderState(Gfx ctx, int mouseX, int mouseY, float delta) {
		Vanilla.hotbar(ctx, getX(), getY(), swatches.size());

		int c = chosen.getAsInt();
		if (c >= 0 && c < swatches.size()) {
			Vanilla.hotbarSelection(ctx, getX(), getY(), c);
		}

		for (int i = 0; i < swatches.size(); i++) {
			int sx = getX() + 4 + i * 20;
			int sy = getY() + 4;
			// The alpha byte is forced to opaque, so only the RGB part of argb matters.
			ctx.fill(sx, sy, sx + 14, sy + 14, 0xFF000000 | swatches.get(i).argb());
		}

		if (isHovered()) {
			int i = slotAt(mouseX);
			if (i >= 0) {
				ctx.setTooltipForNextFrame(Minecraft.getInstance().font, swatches.get(i).name(), mouseX, mouseY);
			}
		}
	}

	@Override
	public void onClick(Click click, boolean doubled) {
		int i = slotAt(click.x());
		// Clicking the slot that is already chosen does nothing.
		if (i >= 0 && i != chosen.getAsInt()) {
			onChoose.accept(i);
		}
	}

	@Override
	public boolean keyPressed(KeyPress input) {
		int dir = input.key() == Keys.KEY_LEFT ? -1 : input.key() == Keys.KEY_RIGHT ? 1 : 0;
		if (dir == 0 || !isFocused()) {
			return false;
		}
		// Wraps at both ends; from slot 0 with the left arrow and nine swatches the result is 8.
		int next = Math.floorMod(chosen.getAsInt() + dir, swatches.size());
		onChoose.accept(next);
		return true;
	}

	protected void updateWidgetNarration(NarrationElementOutput output) {
		int c = chosen.getAsInt();
		Component name = c >= 0 && c < swatches.size() ? swatches.get(c).name() : Component.empty();
		output.add(NarratedElementType.TITLE, getMessage().copy().append(": ").append(name));
	}
}
