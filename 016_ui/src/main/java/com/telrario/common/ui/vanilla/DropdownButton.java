/*
 * A button that toggles a PopupList anchored to its own bounds and labels itself with the
 * currently chosen item, with a chevron drawn at its right edge. The item list must be non-empty,
 * since the constructor reads item 0 for the initial label.
 */
package com.telrario.common.ui.vanilla;

import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.Glyphs;
import com.telrario.common.ui.Text;

import java.util.List;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;

public class DropdownButton extends KitButton {

	public DropdownButton(int x, int y, int w, int h, PopupList popup,
			List<PopupList.Item> items, IntSupplier chosen, IntConsumer onPick) {
		super(x, y, w, h, items.get(0).label(),
			b -> {
				if (popup.isOpen()) {
					popup.close();
				} else {
					popup.open(b.getX(), b.getY(), b.getWidth(), b.getHeight(),
						items, chosen.getAsInt(), onPick);
				}
			});
		// The index is clamped, so -1 shows the first item and an index past the end shows the
		// last.
		label(() -> items.get(Math.max(0, Math.min(items.size() - 1, chosen.getAsInt()))).label());
	}

	@Override
	protected void extractContents(Gfx ctx, int mouseX, int mouseY, float delta) {
		boolean hot = active && isHoveredOrFocused();
		Vanilla.button(ctx, getX(), getY(), width, height, active, hot, false);
		Font font = Minecraft.getInstance().font;
		int arrowW = 9;
		// The label area is narrowed by the 9-pixel chevron plus 4 pixels, so the label is laid
		// out clear of it.
		Vanilla.buttonLabel(ctx, font, getMessage().getString(),
			getX(), getY(), width - arrowW - 4, height, labelColour(), active, hot, false);
		// Chevron glyph at the right edge, vertically centred, in the label colour.
		int c = Vanilla.onButton(labelColour(), active, hot, false);
		int ax = getX() + width - arrowW - 5;
		int ay = getY() + (height - arrowW) / 2;
		if (Text.shadow(c)) {
			Glyphs.drawShadowed(ctx, Glyphs.CHEVRON_OPEN, ax, ay, c);
		} else {
			Glyphs.draw(ctx, Glyphs.CHEVRON_OPEN, ax, ay, c);
		}
	}
}
