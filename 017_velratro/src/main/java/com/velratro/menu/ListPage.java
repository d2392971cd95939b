/*
 * Abstract frame for list pages. Subclasses supply the row count, row painting, click and
 * double-click hooks, and two rows of action buttons. `draw` places a fixed panel centred in the
 * base width, clamps and eases the scroll, and paints only visible rows. Each visible row gets a
 * hit that records `selected` before calling the hook. Then the optional after-list and empty-text
 * hooks run, followed by both button rows.
 */
package com.velratro.menu;

import com.velratro.config.GuiSettings;
import com.velratro.gui.Anim;
import com.velratro.gui.Gfx;

import java.util.List;

import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Общий каркас страниц-списков: одинаковая геометрия, скролл и кнопки
 * действий.
 */
abstract class ListPage extends MenuBase {

	/**
	 * -1 means no row is selected. Hit actions set this before calling the subclass hooks, so the
	 * hooks can read it.
	 */
	protected int selected = -1;
	private float scrollT;
	private final Anim.Scroller sc = new Anim.Scroller();

	/**
	 * Row pitch is 125 units (108 + 17).
	 */
	protected static final float ROW_H = 108, GAP = 17;

	/** Описание кнопки нижней панели. */
	protected record Btn(String key, String label, String icon, boolean primary,
			boolean enabled, Runnable run) {
	}

	protected ListPage(String title, class_437 parent) {
		super(title, parent);
	}

	protected abstract String pageTitle();

	protected abstract int size();

	protected abstract void drawRow(class_332 g, int i, float x, float y, float w, float h,
			boolean selected, float hover);

	protected abstract void rowClicked(int i);

	protected abstract void rowDouble(int i);

	protected abstract List<Btn> row1();

	protected abstract List<Btn> row2();

	/** Открывает ванильный экран. */
	protected abstract void openVanilla();

	protected void afterList(class_332 g, float x, float y, float w) {
	}

	protected void emptyText(class_332 g, float cx, float y) {
	}

	@Override
	protected void draw(class_332 g) {
		pageHeader(g, pageTitle());

		float pw = 1026;
		float ph = 608;
		// DW is the base width of the layout, so the panel is centred in it.
		float px = this.fx + (DW - pw) / 2;
		float py = this.fy + 130;
		Gfx.glow(g, px, py, pw, ph, 24, glowColor(), 0.18f);
		Gfx.box(g, px, py, pw, ph, 24, panelFill(), Gfx.a(th.border, 0.9f));

		float lx = px + 28;
		float lw = pw - 56;
		float viewTop = py + 28;
		float viewBot = py + ph - 24;
		int n = size();
		// The extra 80 leaves room for `afterList` content. For example, 5 rows give 705. With a
		// view height of 556 (608 − 24 − 28), that gives a max scroll of 149.
		float total = n * (ROW_H + GAP) + 80;
		float max = Math.max(0, total - (viewBot - viewTop));
		this.scrollT = Math.max(0, Math.min(max, this.scrollT));
		this.sc.step(this.scrollT, dt, anims() ? GuiSettings.scrollMode.index : 0);

		Gfx.scissor(g, px + 6, viewTop - 8, pw - 12, viewBot - viewTop + 12);
		float ry = viewTop - this.sc.pos;
		for (int i = 0; i < n; i++) {
			// Rows outside the view plus a 6-unit margin are skipped, but still advance `ry`.
			if (ry + ROW_H <= viewTop - 6 || ry >= viewBot + 6) {
				ry += ROW_H + GAP;
				continue;
			}
			// Staggered entry delay of index + 1, capped at 7, so long lists don't wait on late
			// rows.
			float a = appear(Math.min(i, 6) + 1);
			float cp = begin(g, a, lx + lw / 2, ry + ROW_H / 2);
			boolean hover = my > viewTop && my < viewBot && mx >= lx && mx < lx + lw
					&& my >= ry && my < ry + ROW_H;
			float p = hover("row" + i, hover || i == this.selected);
			Gfx.glow(g, lx, ry, lw, ROW_H, 16, glowColor(), p * glow() * 0.6f);
			Gfx.box(g, lx, ry, lw, ROW_H, 16, Gfx.lerp(th.control, th.selected, p),
					Gfx.lerp(th.border, i == this.selected ? acc() : borderHi(),
							i == this.selected ? 1 : p));
			drawRow(g, i, lx, ry, lw, ROW_H, i == this.selected, p);
			end(g, a, cp);
			if (my > viewTop && my < viewBot) {
				final int idx = i;
				// The first action handles a single click and the second a double click. Both
				// update `selected` first.
				this.hits.add(new Hit(lx, ry, lw, ROW_H, () -> {
					this.selected = idx;
					rowClicked(idx);
				}, () -> {
					this.selected = idx;
					rowDouble(idx);
				}));
			}
			ry += ROW_H + GAP;
		}
		if (n == 0) emptyText(g, px + pw / 2, viewTop + 40);
		// `ry` now sits just past the last row, so extra content follows the list and scrolls with
		// it.
		afterList(g, lx, ry + 6, lw);
		g.method_44380();

		buttons(g, row1(), this.fy + 772);
		buttons(g, row2(), this.fy + 842);
	}

	private void buttons(class_332 g, List<Btn> row, float y) {
		int n = row.size();
		float gap = 18;
		float total = 846;
		// 846 units are split evenly after gaps. For example, 3 buttons give (846 − 36) / 3 = 270
		// each.
		float bw = (total - gap * (n - 1)) / n;
		float sx = this.fx + (DW - total) / 2;
		for (int i = 0; i < n; i++) {
			Btn b = row.get(i);
			float bx = sx + i * (bw + gap);
			// Buttons start appearing at step 8, after the rows.
			float a = appear(8 + i);
			float cp = begin(g, a, bx + bw / 2, y + 26);
			actionButton(g, "b" + b.key(), bx, y, bw, 52, b.label(), b.icon(),
					b.primary(), b.enabled(), b.run());
			end(g, a, cp);
		}
	}

	@Override
	public boolean method_25401(double mh, double mv, double hd, double vd) {
		// Same wheel step as the rows, 80 units. `draw` clamps the value.
		this.scrollT -= (float) vd * 80;
		return true;
	}
}
