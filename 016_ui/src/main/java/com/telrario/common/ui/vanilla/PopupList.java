package com.telrario.common.ui.vanilla;

import com.telrario.common.compat.Keys;
import com.telrario.common.ui.Click;
import com.telrario.common.ui.Draw;
import com.telrario.common.ui.ExtractorGfx;
import com.telrario.common.ui.ExtractorInput;
import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.Glyphs;
import com.telrario.common.ui.KeyPress;
import com.telrario.common.ui.ScrollView;
import com.telrario.common.ui.Text;
import com.telrario.common.ui.VanillaCalls;
import com.telrario.common.ui.settings.House;

import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A dropdown's list, painted over everything: rows with an optional colour swatch, a hint
 * line and a confirmation step.
 */
public final class PopupList {

	/** Space between the panel's edge and its text. */
	public static final int INSET = 5;
	/** Air between the text and the row's edge or the text riding under it. */
	public static final int TEXT_PAD = 4;

	/** The width the checkmark column holds out, whether or not this item has one. */
	private static final int TICK_W = 12;

	/**
	 * One row. {@code swatch} is an RGB colour, or {@code -1} for none; {@code hint} is a
	 * second line, or {@code null}. A row with {@code confirm} needs a second press: the
	 * first shows {@code confirm} in place of the label.
	 */
	public record Item(Component label, Component hint, int swatch, Component confirm) {

		public Item(Component label) {
			this(label, null, -1, null);
		}

		public Item(Component label, Component hint) {
			this(label, hint, -1, null);
		}

		public Item(Component label, Component hint, int swatch) {
			this(label, hint, swatch, null);
		}

		public static Item confirmed(Component label, Component confirm) {
			return new Item(label, null, -1, confirm);
		}

	}

	private List<Item> items = List.of();
	private int chosen;
	private IntConsumer onPick;

	private int x;
	private int y;
	private int w;
	private int viewH;

	/** Each row's top, plus the end of the last row. */
	private int[] tops = {0};

	private boolean open;
	/** Draw in the house style rather than vanilla's. */
	private boolean house;
	/** The row waiting on its second press, or -1. */
	private int armed = -1;

	/** Scrolling for rows that don't fit. */
	private final ScrollView view = new ScrollView();

	public PopupList house(boolean on) {
		this.house = on;
		return this;
	}

	public boolean isOpen() {
		return open;
	}

	/**
	 * Open below the field, or above it when it doesn't fit below and there is more room
	 * above; at least as wide as the field, widened to the longest item, capped by the screen.
	 */
	public void open(int ax, int ay, int aw, int ah, List<Item> items,
			int chosen, IntConsumer onPick) {
		Minecraft mc = Minecraft.getInstance();
		Font font = mc.font;
		int screenW = mc.getWindow().getGuiScaledWidth();
		int screenH = mc.getWindow().getGuiScaledHeight();

		this.items = items;
		this.chosen = chosen;
		this.onPick = onPick;

		items.stream().anyMatch(i -> i.hint() != null);

		tops = new int[items.size() + 1];
		for (int i = 0; i < items.size(); i++) {
			// With a 9px line, a row with a hint is 26 tall and a plain row is 16.
			tops[i + 1] = tops[i] + (items.get(i).hint() != null ? 2 * font.lineHeight + 8 : font.lineHeight + 7);
		}
		int total = tops[items.size()];

		armed = -1;
		int widest = 0;
		for (Item i : items) {
			widest = Math.max(widest, TICK_W + font.width(i.label())
					+ (i.swatch() >= 0 ? 14 : 0));
			if (i.hint() != null) {
				widest = Math.max(widest, TICK_W + font.width(i.hint()));
			}
			// The confirm text needs room too.
			if (i.confirm() != null) {
				widest = Math.max(widest, TICK_W + font.width(i.confirm()));
			}
		}
		// Never narrower than the field it drops from.
		this.w = Math.min(screenW - 8, Math.max(aw, widest + 18));

		int below = screenH - (ay + ah) - 4;
		int above = ay - 4;
		// Subtracts 10 for the inset above and below the rows, matching height().
		int room = Math.max(below, above) - 10;

		// At least one row, never more than fit; a longer list scrolls inside what does.
		this.viewH = Math.max(Math.min(total, font.lineHeight + 7), Math.min(total, room));
		// Sized at the origin only to learn whether a scroll bar is needed before the width and
		// position are final. It is set again once they are.
		this.view.setBounds(0, 0, w, viewH + 10, INSET, INSET, INSET);
		this.view.setContentHeight(total);
		if (this.view.scrolls()) {
			// A scroll bar drawn over the rows would cover their right edge, so widen by its
			// column.
			this.w = Math.min(screenW - 8,
					this.w + this.view.contentWidth(false) - this.view.contentWidth(true));
		}

		int h = viewH + 10;
		// Opens below when the panel fits there, or when below has at least as much room as above.
		this.y = below >= h || below >= above ? ay + ah : ay - h;
		// Keeps a 4px margin from both screen edges. The width cap above makes the two bounds
		// consistent.
		this.x = Math.max(4, Math.min(ax, screenW - 4 - w));
		this.view.setBounds(x, y, w, h, INSET, INSET, INSET);
		this.view.setContentHeight(total);
		// Centres the chosen row in the view. A chosen index outside the list, such as -1, starts
		// at the top.
		this.view.scrollTo(chosen >= 0 && chosen < items.size() ? tops[chosen] - viewH / 2 : 0);
		this.open = true;
	}

	public void close() {
		open = false;
		armed = -1;
	}

	private int height() {
		return viewH + 10;
	}

	/** The rows' right edge: the scroll bar owns from here on when the list scrolls. */
	private int rowsRight() {
		return view.contentX() + view.contentWidth();
	}

	private int rowAt(double mx, double my) {
		// Clicks on the scroll bar or the inset frame hit no row.
		if (!view.inside(mx, my) || view.onBar(mx, my)
				|| mx < x + INSET || mx >= rowsRight()
				|| my < y + INSET || my >= y + INSET + viewH) {
			return -1;
		}
		// Converts a screen y into a content offset by adding the scroll position.
		return lineAt(my - view.contentY() + view.offset());
	}

	/** Which row a content offset lies in, or -1. */
	private int lineAt(double at) {
		for (int i = 0; i < items.size(); i++) {
			if (at >= tops[i] && at < tops[i + 1]) {
				return i;
			}
		}
		return -1;
	}

	public void extract(Gfx ctx, int mouseX, int mouseY) {
		if (!open) {
			return;
		}
		// Moves to a later drawing layer so the list paints over widgets already drawn.
		ctx.nextStratum();
		Font font = Minecraft.getInstance().font;

		if (house) {
			House.panel(ctx, x, y, w, height());
		} else {
			Vanilla.popup(ctx, x, y, w, height());
		}

		int hover = rowAt(mouseX, mouseY);
		int ink = house ? House.TEXT : Vanilla.onPopup(0xFFFFFFFF);
		int chosenText = house ? House.TEXT_STRONG : Vanilla.onPopup(0xFFFFFF55);
		int dim = house ? House.TEXT_DIM : Vanilla.onPopup(0xFFA0A0A0);
		// Rows that need confirming are drawn red.
		int danger = house ? 0xFFFF8080 : Vanilla.onPopup(0xFFFF5555);
		if (hover >= 0) {
			ctx.requestCursor(Gfx.Cursor.POINTING_HAND);
		}

		// The checkmark column; rows with no check to offer leave it open.
		final int tick = TICK_W;
		boolean shadow = Text.shadow(ink);
		int textW = rowsRight() - x - INSET - TEXT_PAD - tick;

		view.clip(ctx);
		// Starts at the first row visible at the current offset. If lineAt finds none, it falls
		// back to row 0.
		for (int i = Math.max(0, lineAt(view.offset())); i < items.size(); i++) {
			Item item = items.get(i);
			int rowTop = view.top(tops[i]);
			int rowH = tops[i + 1] - tops[i];
			// Rows below the panel's bottom are skipped, since the rest are lower still.
			if (rowTop >= y + height()) {
				break;
			}

			// Hairline between rows.
			if (i > 0) {
				ctx.fill(x + INSET + 2, rowTop, rowsRight() - 2, rowTop + 1,
						house ? 0x30FFFFFF : 0x28FFFFFF);
			}
			// The armed row is tinted red; otherwise the hovered row is highlighted.
			if (i == armed) {
				ctx.fill(x + INSET, rowTop + 1, rowsRight(), rowTop + rowH, 0x50D04040);
			} else if (i == hover) {
				int hi = house ? House.accent() : 0x30FFFFFF;
				ctx.fill(x + INSET, rowTop, rowsRight(), rowTop + rowH, hi);
			}

			boolean sel = i == chosen;
			int px = x + INSET + TEXT_PAD;
			// Centre the label, and the hint line below it, in the row.
			int textH = item.hint() != null ? 2 * font.lineHeight + 1 : font.lineHeight;
			int py = rowTop + (rowH - textH) / 2 + 1;

			// Tick for the current choice.
			if (sel) {
				if (shadow) {
					Glyphs.drawShadowed(ctx, Glyphs.CHECK, px, py - 1, chosenText);
				} else {
					Glyphs.draw(ctx, Glyphs.CHECK, px, py - 1, chosenText);
				}
			}

			int labelX = px + tick;
			if (item.swatch() >= 0) {
				int sx = labelX;
				// A 10px black border around an 8px swatch. Advancing 14 leaves a 4px gap before
				// the label. The alpha bits make the RGB swatch opaque.
				ctx.fill(sx, py - 2, sx + 10, py + 8, 0xFF000000);
				ctx.fill(sx + 1, py - 1, sx + 9, py + 7, 0xFF000000 | item.swatch());
				labelX += 14;
			}

			// An armed row shows its confirm text; the current choice uses the chosen colour.
			Component label = i == armed ? item.confirm() : item.label();
			// A row with a confirm step is drawn in the danger colour even before it is armed.
			int color = item.confirm() != null ? danger : sel ? chosenText : ink;
			// The label loses the swatch's width. The hint below has no swatch and gets the full
			// textW.
			ctx.text(font, Text.trim(font, label.getString(), textW - (labelX - px - tick)),
					labelX, py, color, shadow);
			if (item.hint() != null) {
				ctx.text(font, Text.trim(font, item.hint().getString(), textW),
						px + tick, py + font.lineHeight + 1, dim, shadow);
			}
		}
		view.unclip(ctx);
		view.renderBar(ctx, mouseX, mouseY);
	}

	public boolean mouseClicked(Click click) {
		if (!open) {
			return false;
		}
		// A click outside the panel closes it and is consumed, so it does not reach widgets
		// underneath.
		if (!Draw.over(click.x(), click.y(), x, y, w, height())) {
			close();
			return true;
		}
		if (view.mouseClicked(click.x(), click.y())) {
			// The scroll bar took the click; it is not a row pick.
			view.mouseReleased();
			return true;
		}
		int i = rowAt(click.x(), click.y());
		if (i < 0) {
			// A click on the frame around the rows picks nothing and disarms.
			armed = -1;
			return true;
		}
		VanillaCalls.clickSound();
		// The first press on a row needing confirmation arms it; the second picks it.
		if (items.get(i).confirm() != null && armed != i) {
			armed = i;
			return true;
		}
		// Closing happens before onPick, so a callback that reopens the list is not undone.
		close();
		onPick.accept(i);
		return true;
	}

	/** While open, the wheel scrolls the list. */
	public boolean mouseScrolled(double vertical) {
		if (!open) {
			return false;
		}
		// The wheel is consumed while open, even when the list does not scroll.
		view.wheel(vertical);
		return true;
	}

	public boolean keyPressed(KeyPress input) {
		if (!open) {
			return false;
		}
		if (input.key() == Keys.KEY_ESCAPE) {
			close();
		}
		// Every key is consumed while open. Only Escape does anything.
		return true;
	}

	@Deprecated
	public void extract(GuiGraphicsExtractor ctx, int mouseX, int mouseY) {
		// Adapters for callers that still pass vanilla graphics and input types.
		extract(ExtractorGfx.of(ctx), mouseX, mouseY);
	}

	@Deprecated
	public boolean keyPressed(KeyEvent input) {
		return keyPressed(ExtractorInput.of(input));
	}

	@Deprecated
	public boolean mouseClicked(MouseButtonEvent click) {
		return mouseClicked(ExtractorInput.of(click));
	}
}
