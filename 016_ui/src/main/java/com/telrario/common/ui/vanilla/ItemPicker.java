/*
 * Lays out one 18-pixel slot per option at 24-pixel steps and maps the mouse position to a slot
 * index, with the gaps between slots counting as no slot. Which slots are chosen is asked of the
 * chosen predicate at draw and narration time; clicks and keys only report an index to onPick. A
 * keyboard cursor, moved by the left and right arrows and set by clicks, is lit only while the
 * widget is focused and the last input came from the keyboard.
 */
package com.telrario.common.ui.vanilla;

import com.telrario.common.compat.Keys;
import com.telrario.common.ui.Click;
import com.telrario.common.ui.ExtractorGfx;
import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.GfxWidget;
import com.telrario.common.ui.Glyphs;
import com.telrario.common.ui.KeyPress;

import java.util.List;
import java.util.function.IntConsumer;
import java.util.function.IntPredicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.network.chat.MutableComponent;

/**
 * A row of inventory slots showing items to pick from. Chosen slots get the
 * slot selection and a check badge; the item's name shows as tooltip.
 */
public class ItemPicker extends GfxWidget {
	/**
	 * Distance between slot origins: an 18-pixel slot plus a 6-pixel gap.
	 */
	public static final int STEP = 24;

	public record Option(ItemStack item, Component name) {
	}

	private final List<Option> options;
	private final IntPredicate chosen;
	private final IntConsumer onPick;
	private int cursor;

	public ItemPicker(int x, int y, Component narration, List<Option> options,
			IntPredicate chosen, IntConsumer onPick) {
		// No trailing gap: three options give 3*24-6 = 66 pixels, and an empty list still gets one
		// slot's width of 18.
		super(x, y, Math.max(1, options.size()) * STEP - (STEP - 18), 18, narration);
		this.options = List.copyOf(options);
		this.chosen = chosen;
		this.onPick = onPick;
	}

	private int slotAt(double mx, double my) {
		if (!isMouseOver(mx, my)) {
			return -1;
		}
		int i = (int) ((mx - getX()) / (double) STEP);
		// Offset inside the step; for example 40 pixels in is step 1 at offset 16, a hit, while 44
		// pixels in is offset 20, inside the gap, so the result is -1.
		boolean inSlot = mx - getX() - i * (double) STEP < 18;
		return inSlot && i >= 0 && i < options.size() ? i : -1;
	}

	@Override
	protected void extractWidgetRenderState(Gfx ctx, int mouseX, int mouseY, float delta) {
		int hover = slotAt(mouseX, mouseY);
		boolean keys = isFocused() && Minecraft.getInstance().getLastInputType().isKeyboard();
		for (int i = 0; i < options.size(); i++) {
			extractSlot(ctx, getX() + i * STEP, getY(), options.get(i).item(),
				chosen.test(i), i == hover || keys && i == cursor);
		}

		if (hover >= 0) {
			ctx.setTooltipForNextFrame(Minecraft.getInstance().font, options.get(hover).name(), mouseX, mouseY);
		}
	}

	/**
	 * Draws one slot with its item; subclasses may substitute the cell face.
	 */
	protected void extractSlot(Gfx ctx, int x, int y, net.minecraft.world.item.ItemStack item, boolean on, boolean lit) {
		// Layer order matters: the highlight back goes under the item, the highlight front over
		// it, and the badge last so it sits on top.
		Vanilla.slot(ctx, x, y);
		if (on) {
			Vanilla.slotSelection(ctx, x, y);
		}
		if (lit) {
			Vanilla.slotHighlightBack(ctx, x, y);
		}
		ctx.fakeItem(item, x + 1, y + 1);
		if (lit) {
			Vanilla.slotHighlightFront(ctx, x, y);
		}
		if (on) {
			checkBadge(ctx, x, y);
		}
	}

	/**
	 * A check mark on a dark square in the slot's bottom-right corner.
	 */
	public static void checkBadge(Gfx ctx, int x, int y) {
		// A 9-pixel square covering the bottom-right corner, from 10 to 19 pixels in on each axis.
		int px = x + 18 - 8;
		int py = y + 18 - 8;
		ctx.fill(px, py, px + 9, py + 9, 0xE0202020);
		Glyphs.draw(ctx, Glyphs.CHECK, px, py, 0xFF7FD17F);
	}

	@Override
	public void onClick(Click click, boolean doubled) {
		int i = slotAt(click.x(), click.y());
		if (i < 0) {
			return;
		}
		// Moves the keyboard cursor to the clicked slot so the arrow keys continue from there.
		cursor = i;
		onPick.accept(i);
	}

	@Override
	public boolean keyPressed(KeyPress input) {
		if (!isFocused() || options.isEmpty()) {
			return false;
		}
		int k = input.key();
		if (k == Keys.KEY_LEFT || k == Keys.KEY_RIGHT) {
			// Wraps at both ends, so left from the first slot lands on the last.
			cursor = Math.floorMod(cursor + (k == Keys.KEY_LEFT ? -1 : 1), options.size());
			return true;
		}
		if (input.isSelection()) {
			playDownSound(Minecraft.getInstance().getSoundManager());
			onPick.accept(cursor);
			return true;
		}
		return false;
	}

	protected void updateWidgetNarration(NarrationElementOutput output) {
		MutableComponent picked = Component.empty();
		for (int i = 0; i < options.size(); i++) {
			if (chosen.test(i)) {
				// The first chosen name is appended with no separator, and each later one gets a
				// comma first.
				if (!picked.getSiblings().isEmpty()) {
					picked.append(", ");
				}
				picked.append(options.get(i).name());
			}
		}
		output.add(NarratedElementType.TITLE, getMessage().copy().append(": ").append(picked));
		// Checks the cursor against the list size before reading the option.
		if (isFocused() && cursor < options.size()) {
			output.add(NarratedElementType.HINT, options.get(cursor).name());
		}
	}

	@Deprecated
	public static void checkBadge(GuiGraphicsExtractor ctx, int x, int y) {
		checkBadge(ExtractorGfx.of(ctx), x, y);
	}
}
