/*
 * Shows a searchable, scrollable list of language entries and applies the picked one when the user
 * confirms. Initialisation copies all entries and the current language code into `choice`. Each
 * frame rebuilds the filtered list from `query`, clamps and eases the scroll, and registers click
 * hits that only change `choice`. `done()` applies the choice only if it differs from the current
 * code, then leaves. Typing, pasting, clearing and Backspace edit `query` and jump the list back
 * to the top.
 */
package com.velratro.menu;

import com.velratro.config.GuiSettings;
import com.velratro.gui.Anim;
import com.velratro.gui.Gfx;
import com.velratro.gui.TextKeys;
import com.velratro.gui.Ticks;
import com.velratro.gui.Toasts;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1077;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_332;
import net.minecraft.class_426;
import net.minecraft.class_437;

/** Страница выбора языка со строкой поиска. */
public final class LanguageScreen extends MenuBase {

	/**
	 * The full entry set copied at init. `shown` below is the filtered subset, rebuilt on every
	 * draw.
	 */
	private final List<Map.Entry<String, class_1077>> langs = new ArrayList<>();
	/**
	 * Pending selection. Row clicks only change this; nothing is applied until `done()`.
	 */
	private String choice;
	/**
	 * Target scroll offset. `sc` eases toward it, and rows are laid out from `sc.pos`.
	 */
	private float scrollT;
	private final Anim.Scroller sc = new Anim.Scroller();
	/**
	 * Makes the scroll to the current language happen once, on the first draw.
	 */
	private boolean positioned;
	private String query = "";
	private final List<Map.Entry<String, class_1077>> shown = new ArrayList<>();

	public LanguageScreen(class_437 parent) {
		super("Язык", parent);
		fw = 780;
		fh = 740;
	}

	@Override
	protected class_437 vanillaScreen() {
		return new class_426(this.parent, this.field_22787.field_1690, this.field_22787.method_1526());
	}

	@Override
	protected void method_25426() {
		super.method_25426();
		this.langs.clear();
		// Cleared first, so running init again does not duplicate the entries.
		this.langs.addAll(this.field_22787.method_1526().method_4665().entrySet());
		this.choice = this.field_22787.method_1526().method_4669();
	}

	private void done() {
		// If the choice is unchanged nothing is saved or shown, but the page still goes back.
		if (!this.choice.equals(this.field_22787.method_1526().method_4669())) {
			this.field_22787.method_1526().method_4667(this.choice);
			this.field_22787.field_1690.field_1883 = this.choice;
			this.field_22787.method_1521();
			this.field_22787.field_1690.method_1640();
			Toasts.show("Язык изменён");
		}
		back();
	}

	@Override
	protected void draw(class_332 g) {
		float y = frame(g, this.fx, this.fy, this.fw, this.fh, "Язык", this::back, "lg");

		float rowH = 66;
		float gap = 10;
		float lx = this.fx + 28, lw = this.fw - 56;
		float viewBot = this.fy + this.fh - 100;
		// строка поиска
		float sy = y + 14, sh = 48;
		Gfx.box(g, lx, sy, lw, sh, 12, th.control, this.query.isEmpty() ? th.border : acc());
		Gfx.image(g, "search", lx + 16, sy + sh / 2f - 9, 18, th.muted);
		// Blinking caret: nanoTime / 500 000 000 changes every half second. At 1.2 s it is 2,
		// which is even, so the caret is shown.
		boolean cur = (System.nanoTime() / 500_000_000L) % 2 == 0;
		if (this.query.isEmpty()) {
			Gfx.text(g, Gfx.Face.REGULAR, "Поиск языка…", lx + 46, sy + sh / 2f, th.muted, 16);
		} else {
			Gfx.text(g, Gfx.Face.REGULAR, this.query + (cur ? "|" : ""),
					lx + 46, sy + sh / 2f, th.text, 16);
		}
		float viewTop = sy + sh + gap + 6;
		// фильтр по названию, региону и коду языка
		this.shown.clear();
		// Case-insensitive substring match against both text fields and the key joined by spaces.
		// For example, a query of "en" matches any entry whose key contains "en".
		String q = this.query.toLowerCase();
		for (Map.Entry<String, class_1077> en : this.langs) {
			if (q.isEmpty() || (en.getValue().comp_1199() + " " + en.getValue().comp_1198() + " "
					+ en.getKey()).toLowerCase().contains(q)) this.shown.add(en);
		}
		// Content height is 76 units per row (66 + 10). For example, 10 rows give 760.
		float total = this.shown.size() * (rowH + gap);
		if (this.shown.isEmpty()) {
			Gfx.text(g, Gfx.Face.REGULAR, "Ничего не найдено",
					lx + lw / 2 - Gfx.width(Gfx.Face.REGULAR, "Ничего не найдено", 16) / 2, viewTop + 40, th.muted, 16);
		}

		if (!this.positioned) {
			this.positioned = true;
			// Searches `langs`, not `shown`, because it runs before any filtering applies. It puts
			// the current choice's row about 100 units below the top. If the code is not found,
			// the scroll stays at 0.
			for (int i = 0; i < this.langs.size(); i++) {
				if (this.langs.get(i).getKey().equals(this.choice)) {
					this.scrollT = Math.max(0, i * (rowH + gap) - 100);
				}
			}
			// Jumps straight to the target so the page opens already positioned, without
			// animating.
			this.sc.snap(this.scrollT);
		}
		float max = Math.max(0, total - (viewBot - viewTop));
		// Re-clamped every frame, so wheel overshoot and a shrinking filter result both stay in
		// range.
		this.scrollT = Math.max(0, Math.min(max, this.scrollT));
		this.sc.step(this.scrollT, dt, anims() ? GuiSettings.scrollMode.index : 0);

		Gfx.scissor(g, lx - 12, viewTop - 2, lw + 24, viewBot - viewTop + 4);
		float ry = viewTop - this.sc.pos;
		for (int i = 0; i < this.shown.size(); i++) {
			Map.Entry<String, class_1077> en = this.shown.get(i);
			// Rows fully outside the view plus a 4-unit margin are neither drawn nor clickable.
			// `ry` still advances so later rows keep their positions.
			if (ry + rowH <= viewTop - 4 || ry >= viewBot + 4) {
				ry += rowH + gap;
				continue;
			}
			float a = appear(Math.min(i, 7));
			float cp = begin(g, a, lx + lw / 2, ry + rowH / 2);
			boolean on = en.getKey().equals(this.choice);
			boolean hover = my > viewTop && my < viewBot && mx >= lx && mx < lx + lw && my >= ry && my < ry + rowH;
			// Animation keys use the language key rather than the index, so state follows the
			// entry when filtering reorders rows.
			float p = hover("lg-" + en.getKey(), hover || on);
			float s = hover("lg-sel-" + en.getKey(), on);
			Gfx.glow(g, lx, ry, lw, rowH, 12, glowColor(), Math.max(s, p * glow() * 0.5f));
			Gfx.box(g, lx, ry, lw, rowH, 12, Gfx.lerp(th.control, th.selected, p),
					Gfx.lerp(Gfx.lerp(th.border, borderHi(), p), acc(), s));
			if (s > 0.02f) Ticks.draw(g, lx + 33, ry + rowH / 2f, 1.4f, s, th.text, acc());
			Gfx.text(g, Gfx.Face.MEDIUM, en.getValue().comp_1199(),
					lx + 62 + p * 4, ry + rowH / 2 - 9, th.text, 18);
			Gfx.text(g, Gfx.Face.REGULAR, en.getValue().comp_1198() + "  ·  " + en.getKey(),
					lx + 62 + p * 4, ry + rowH / 2 + 14, th.muted, 13);
			end(g, a, cp);
			// Hits are registered only while the pointer is vertically inside the view. This keeps
			// clipped row parts from taking clicks. The lambda captures the key, not the index.
			if (my > viewTop && my < viewBot) {
				String key = en.getKey();
				this.hits.add(new Hit(lx, ry, lw, rowH, () -> this.choice = key));
			}
			ry += rowH + gap;
		}
		g.method_44380();

		textButton(g, "lg-done", this.fx + (this.fw - 240) / 2f, this.fy + this.fh - 78, 240, 52,
				"Готово", true, this::done);
	}

	@Override
	public boolean method_25401(double mh, double mv, double hd, double vd) {
		// Each wheel unit moves 80 units, upward for positive values. The draw pass clamps the
		// result.
		this.scrollT -= (float) vd * 80;
		return true;
	}

	// ввод символов в строку поиска
	@Override
	public boolean method_25400(class_11905 c) {
		if (!hasModal()) TextKeys.beforeEdit(() -> this.query = "");
		// Control characters below 32 are dropped, and the query is capped at 30 chars. The scroll
		// resets so results start from the top.
		if (!hasModal() && this.query.length() < 30 && c.comp_4793() >= 32) {
			this.query += c.method_74226();
			this.scrollT = 0;
			this.sc.snap(0);
			return true;
		}
		return super.method_25400(c);
	}

	@Override
	public boolean method_25404(class_11908 k) {
		// The paste callback appends printable code points until the cap and resets the scroll.
		// Returning true stops further handling.
		if (!hasModal() && TextKeys.handle(k.comp_4795(), k.method_74240(),
				() -> this.query, () -> {
					this.query = "";
					this.scrollT = 0;
					this.sc.snap(0);
				}, s -> {
					// вставка текста в конец запроса
					s.codePoints().filter(cp -> cp >= 32).forEach(cp -> {
						if (this.query.length() < 30) this.query += new String(Character.toChars(cp));
					});
					this.scrollT = 0;
					this.sc.snap(0);
				})) return true;
		if (!hasModal()) TextKeys.beforeEdit(() -> this.query = "");
		// Key code 259 deletes the last char. With an empty query the key falls through to the
		// parent handler.
		if (!hasModal() && k.comp_4795() == 259 && !this.query.isEmpty()) {
			this.query = this.query.substring(0, this.query.length() - 1); // Backspace
			this.scrollT = 0; this.sc.snap(0);
			return true;
		}
		return super.method_25404(k);
	}
}
