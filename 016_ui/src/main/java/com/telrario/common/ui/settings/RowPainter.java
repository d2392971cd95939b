package com.telrario.common.ui.settings;

import com.telrario.common.ui.ExtractorGfx;
import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.Glyphs;
import com.telrario.common.ui.Icons;
import com.telrario.common.ui.Text;
import com.telrario.common.ui.vanilla.Vanilla;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Raw drawing: the grouped-block cards, the small rules, the
 * section-heading band, every row's ink, and the empty-results
 * message. Nothing interactive lives here — that is RowWidgets.
 */
final class RowPainter {

	private final Font font;
	private final Layout layout;
	private final RowWidgets widgets;
	/** Frozen with the style at construction. */
	private final boolean house;
	/** Whether item icons are drawn beside labels. */
	private final boolean items;

	RowPainter(Font font, Layout layout, RowWidgets widgets, boolean items) {
		this.items = items;
		this.font = font;
		this.layout = layout;
		this.widgets = widgets;
		this.house = layout.house;
	}

	// The card around each run of `group` rows.
	void groupCards(Gfx ctx, List<Row> rows, int scroll) {
		// Rows are in list order. Each grouped run is scanned from its first row to the first row
		// marked groupEnd, so every grouped run must end in such a row.
		int listX = layout.listX, listY = layout.listY;
		for (int i = 0; i < rows.size(); i++) {
			Row first = rows.get(i);
			if (!first.grouped) continue;
			int j = i;
			while (!rows.get(j).groupEnd) j++;
			Row last = rows.get(j);
			// The card reaches 2 px above the first row and 1 px below the last. For example,
			// listY 30, first.y 40 and scroll 10 give top 58.
			int top = listY + first.y - scroll - 2;
			int bottom = listY + last.y + last.h - scroll + 1;
			// Cards that lie wholly above or below the visible list are skipped.
			if (bottom > listY && top < layout.listBottom)
				paintGroupCard(ctx, listX - 4, top, layout.listW + 8, bottom - top);
			// Jumping to the run's last row paints each run once and resumes after it.
			i = j;
		}
	}

	private void paintGroupCard(Gfx ctx, int x, int y, int w, int h) {
		if (house) {
			House.group(ctx, x, y, w, h);
			return;
		}
		// Classic card: a faint fill, dark top and left edges, and light bottom and right edges.
		ctx.fill(x, y, x + w, y + h, 0x14000000);
		ctx.fill(x, y, x + w, y + 1, 0x50000000);
		ctx.fill(x, y, x + 1, y + h, 0x50000000);
		ctx.fill(x, y + h - 1, x + w, y + h, 0x70FFFFFF);
		ctx.fill(x + w - 1, y, x + w, y + h, 0x70FFFFFF);
	}

	/**
	 * Paint one row at `top`.
	 */
	void row(Gfx ctx, Row r, int top) {
		int listX = layout.listX, listW = layout.listW;

		// A section heading paints its own band.
		if (r.caption()) {
			if (r.tabHeader) paintTabHeader(ctx, r, top);
			else caption(ctx, r, top);
			return;
		}

		// A tile row carries only its preset-tile widgets, which paint themselves.
		if (r.tiles != null) return;

		Setting s = r.s;
		boolean shadow = Ink.shadow(house);

		if (s.kind.text()) {
			// The 10 px line step must match RowWidgets.build, which sizes text rows as lines × 10
			// + 8.
			int y = top + 4;
			int color = s.kind == SettingKind.NOTE ? Ink.warn(house) : Ink.body(house);
			for (String line : Text.wrap(font, s.label.getString(), listW)) {
				ctx.text(font, line, listX, y, color, shadow);
				y += 10;
			}
			return;
		}

		if (s.kind == SettingKind.PREVIEW) {
			// This uses the same width that sized the row, so drawing and row height agree.
			int previewW = widgets.previewW(s);
			drawPreview(s.preview,
					ctx, listX + (listW - previewW) / 2, top + 4, previewW,
					new ScreenRectangle(layout.panelX, layout.listY, layout.panelW, layout.listH()));
			return;
		}

		// Wide rows put the label in the heading strip above their controls. Other rows centre the
		// 8 px line: a 24 px row gives top + 8.
		int py = s.kind.wide() ? top + 4 + 6 : top + (r.h - 8) / 2;
		int px = listX, tw = layout.textW(s);
		if (s.warning) {
			// The icon is centred on py + 4, the middle of the text line.
			Icons.WARNING.draw(ctx, px, py + 4 - Icons.WARNING.h() / 2);
			px += Icons.WARNING.w() + 3;
			tw -= Icons.WARNING.w() + 3;
		}
		if (s.icon != null && items) {
			ItemStack stack;
			try {
				stack = s.icon.get();
			} catch (RuntimeException e) {
				// A settings lambda never takes the screen down.
				stack = ItemStack.EMPTY;
			}
			// A 16 px item centred on the text line, with 20 px taken for the icon and its gap.
			ctx.fakeItem(stack, px, py + 4 - 8);
			px += 20;
			tw -= 20;
		}
		// The edited mark's room comes off the text first: a label
		// that fills the width must not write into the dot.
		boolean changed = s.changed();
		String label = Text.trim(font, s.label.getString(), changed ? tw - 8 : tw);
		ctx.text(font, label, px, py, Ink.label(house, s.on()), shadow);
		if (changed) changedMark(ctx, house, px + font.width(label) + 3, py + 1);

		if (s.kind == SettingKind.TABLE) renderTable(ctx, s, top);

		// The unit trails the number field.
		if (s.kind == SettingKind.NUMBER && s.unit != null) {
			// This uses the same field width the widget was built with, so the unit starts 4 px
			// past the field's right edge.
			int unitX = listX + layout.controlX()
					+ widgets.numberFieldW(s, layout.controlW()) + 4;
			ctx.text(font, s.unit.getString(), unitX, py, Ink.label(house, s.on()), shadow);
		}

		// Rules separate rows inside a card. The last row gets none because the card's edge closes
		// it.
		if (r.grouped && !r.groupEnd) {
			int ruleY = top + r.h - 1;
			ctx.fill(listX, ruleY, listX + listW, ruleY + 1, Ink.rule(house));
		}
	}

	/** The "this setting is off its default" mark. */
	static void changedMark(Gfx ctx, boolean house, int x, int y) {
		if (house) ctx.fill(x + 1, y + 1, x + 4, y + 4, 0xFFE6C07F);
		else Vanilla.changed(ctx, x, y);
	}

	// A block's caption as a tab heading: a bold upper-case title
	// followed by a rule to the right edge.
	private void paintTabHeader(Gfx ctx, Row r, int top) {
		int listX = layout.listX, listW = layout.listW;
		// The title sits 13 px above the row bottom. The first tab heading (16 px high) puts it at
		// top + 3.
		int py = top + r.h - 13;
		Component name = Component.literal(r.caption.getString().toUpperCase(Locale.ROOT))
				.withStyle(ChatFormatting.BOLD);
		ctx.text(font, name, listX, py, Ink.strong(house), false);
		int ruleX = listX + font.width(name) + 6;
		int rule = house ? House.accent() : 0xFF707070;
		// The rule is skipped when the title already reaches the right edge.
		if (ruleX < listX + listW)
			ctx.fill(ruleX, py + 3, listX + listW, py + 5, rule);
	}

	// A section caption; a foldable one is highlighted while its fold
	// widget is hovered or focused.
	private void caption(Gfx ctx, Row r, int top) {
		int listX = layout.listX, listW = layout.listW;
		int py = top + r.h - 12;
		// The fold control is the first widget build adds to a foldable caption. This only reads
		// its hover or focus state.
		boolean hot = r.fold != null && !r.widgets.isEmpty()
				&& r.widgets.getFirst().w().isHoveredOrFocused();
		if (hot) ctx.fill(listX - 2, py - 2, listX + listW, py + 10,
				house ? House.FACE_HI : Ink.panelRule());
		int ink = house ? (hot ? House.TEXT_STRONG : House.TEXT_DIM) : Vanilla.textOnPanel();
		// A shadow is drawn in Classic only, and only for inks Text.shadow accepts.
		boolean shadow = !house && Text.shadow(ink);

		// A foldable caption leads with a chevron.
		int px = listX;
		if (r.fold != null) {
			String[] chevron = r.folded() ? Glyphs.CHEVRON_CLOSED : Glyphs.CHEVRON_OPEN;
			if (shadow) Glyphs.drawShadowed(ctx, chevron, px - 2, py - 1, ink);
			else Glyphs.draw(ctx, chevron, px - 2, py - 1, ink);
			// The chevron takes 9 px before the title.
			px += 9;
		}
		// House names the folder in caps; Classic prints the caption
		// exactly as written at creation.
		Component name = house
				? Component.literal(r.caption.getString().toUpperCase(Locale.ROOT))
				: r.caption;
		ctx.text(font, name, px, py, ink, shadow);
		int markX = px + font.width(name) + 3;
		// A folded section hides its rows, so the caption carries their edited mark.
		if (r.folded() && r.sectionChanged()) {
			changedMark(ctx, house, markX, py + 1);
			markX += 8;
		}
		// Classic only: a rule runs from the title to the right edge.
		if (!house && markX + 3 < listX + listW)
			ctx.fill(markX + 3, py + 4, listX + listW, py + 5, Ink.panelRule());
	}

	// The wide layout's item lines, one row each behind their button.
	private void renderTable(Gfx ctx, Setting s, int top) {
		// Lines start below the 20 px heading strip, at the same offset (28) RowWidgets uses for
		// the row buttons.
		int y = top + 4 + 20 + 4;
		List<Settings.Line> lines = s.lines.get();
		boolean shadow = Ink.shadow(house);
		if (lines.isEmpty()) {
			ctx.text(font, s.empty, layout.listX, y, Ink.dim(house), shadow);
			return;
		}

		int buttonW = RowWidgets.tableButtonW(layout);
		for (Settings.Line line : lines) {
			// Text is trimmed short of the right-aligned button, with an 8 px gap.
			ctx.text(font, Text.trim(font, line.text().getString(),
							layout.listW - buttonW - 8),
					layout.listX, y + 6, Ink.text(house), shadow);
			// The 22 px step matches RowWidgets.table: a 20 px button plus a 2 px gap.
			y += 22;
		}
	}

	/**
	 * The message shown when the list has no rows: a search prompt
	 * for an empty query, otherwise a no-results note.
	 */
	void empty(Gfx ctx, String query) {
		int listX = layout.listX, listW = layout.listW;
		// The heading sits just above the vertical middle of the list and the hint just below.
		int cy = (layout.listY + layout.listBottom) / 2;
		String head, hint;
		if (query.isBlank()) {
			head = t("search").getString();
			hint = t("search.hint").getString();
		} else {
			// Surrounding whitespace is dropped from the query shown in the message.
			head = t("no_results", query.strip()).getString();
			hint = t("no_results.hint").getString();
		}

		head = Text.trim(font, head, listW);
		hint = Text.trim(font, hint, listW);
		// Both lines are trimmed first so the centring offset is never negative.
		ctx.text(font, head, listX + (listW - font.width(head)) / 2, cy - 10, Ink.text(house), false);
		ctx.text(font, hint, listX + (listW - font.width(hint)) / 2, cy + 2, Ink.dim(house), false);
	}

	// Draws a setting's preview through the underlying graphics context.
	static void drawPreview(Settings.Preview preview, Gfx ctx, int x, int y, int w, ScreenRectangle clip) {
		preview.draw(ExtractorGfx.unwrap(ctx), x, y, w, clip);
	}

	private static Component t(String key, Object... args) {
		return Component.translatable("telrario_common.settings." + key, args);
	}
}
