package com.velratro.menu;

import com.velratro.gui.Gfx;

import net.minecraft.class_332;

/**
 * Заставка загрузки: фон, знак, заголовок с деталями и полоса прогресса.
 */
public final class LoadingArt {
	/** Длительности появления, ухода и смены строки, мс. */
	private static final long IN = 380, OUT = 420, SWAP = 260;

	private static long lastDraw, shownAt, lastFrame;
	private static long titleAt, detailAt;
	private static String title = "", oldTitle = "", detail = "", oldDetail = "";
	private static float shownProgress, knownProgress = -1f;
	/** Ширина, отнимаемая у полосы прогресса справа. */
	public static float barReserve;

	/** Масштаб под базовое поле 1672×941, не меньше 0.3. */
	public static float scale(int screenW, int screenH) {
		// At 1920×1080 both ratios are about 1.148, so the scale is 1.148.
		return Math.max(0.3f, Math.min(screenW / 1672f, screenH / 941f));
	}

	public static void draw(class_332 c, String rawTitle) {
		draw(c, rawTitle, "", -1f, 1f);
	}

	/**
	 * @param detail    строка деталей или пустая
	 * @param progress  0..1 при известном общем количестве, иначе &lt; 0
	 * @param worldVeil непрозрачность заставки
	 */
	public static void draw(class_332 c, String rawTitle, String detail, float progress, float worldVeil) {
		long now = System.currentTimeMillis();
		// A gap of more than OUT ms since the last frame counts as a new appearance. The fade-in,
		// progress and both lines start over.
		if (now - lastDraw > OUT) {
			shownAt = now;
			shownProgress = 0;
			oldTitle = "";
			title = "";
			oldDetail = "";
			LoadingArt.detail = "";
		}
		// dt is capped at 0.1 s, so a stalled frame does not make the bar jump.
		float dt = Math.min(0.1f, (now - lastFrame) / 1000f);
		lastFrame = now;
		lastDraw = now;

		// Removing trailing dots keeps "Loading..." and "Loading" the same title, so dots that
		// animate do not start a swap.
		String t = rawTitle.replaceAll("[.…]+$", ""); // убираем завершающие точки и многоточие
		if (!t.equals(title)) {
			oldTitle = title;
			title = t;
			titleAt = now;
		}
		if (!detail.equals(LoadingArt.detail)) {
			oldDetail = LoadingArt.detail;
			LoadingArt.detail = detail;
			detailAt = now;
		}
		knownProgress = progress;
		if (progress >= 0) { // мягкое доведение полосы, только вперёд
			// The bar closes part of the gap each frame and never moves back. At dt 0.016 the
			// factor is 0.072, so a 0.5 gap shrinks by 0.036. Progress above 1 is treated as 1.
			shownProgress += Math.max(0, Math.min(1, progress) - shownProgress) * Math.min(1, dt * 4.5f);
		}

		// k goes from 0 to 1 over the IN window of 380 ms.
		float k = Math.min(1, (now - shownAt) / (float) IN);
		paint(c, worldVeil, k, now);
	}

	/**
	 * Уход заставки: после последнего кадра загрузки она ещё некоторое время
	 * дорисовывается с затуханием.
	 */
	public static void fadeOut(class_332 c) {
		long now = System.currentTimeMillis();
		long since = now - lastDraw;
		// It draws only between 40 and 420 ms after the last frame. t falls from 1 to 0 and is
		// squared to give the opacity.
		if (since < 40 || since >= OUT || title.isEmpty()) return;
		// квадратичная кривая затухания
		float t = 1f - (since - 40) / (float) (OUT - 40);
		c.method_71048();
		paint(c, t * t, 1f, now);
	}

	private static void paint(class_332 c, float veil, float k, long now) {
		float s = scale(c.method_51421(), c.method_51443());
		float sw = c.method_51421() / s, sh = c.method_51443() / s;
		Backdrop.draw(c, veil);
		Gfx.begin(0, 0, s);

		// This is a cubic ease-out. The content starts 22 px lower and settles into place as k
		// reaches 1.
		float e = 1 - (1 - k) * (1 - k) * (1 - k);
		float slide = (1 - e) * 22;
		float mx = 72, top = 58;
		float by = sh - 88;

		Gfx.setAlpha(veil * e);
		Gfx.imageH(c, "wordmark", mx, top - slide / 2, 30, 0xFFFFFFFF);

		swap(c, Gfx.Face.BOLD, oldTitle, title, titleAt, now,
				mx, by - 54 + slide, 44, 0xFFFFFFFF, veil * e, sw);
		swap(c, Gfx.Face.REGULAR, oldDetail, detail, detailAt, now,
				mx, by - 12 + slide, 18, 0xB3FFFFFF, veil * e, sw * 0.6f);

		Gfx.setAlpha(veil * e);
		float barW = sw - 2 * mx - barReserve;
		float barY = by + 22;
		Gfx.fillRect(c, mx, barY, barW, 3, 0x2EFFFFFF);
		if (knownProgress >= 0) {
			Gfx.fillRect(c, mx, barY, barW * shownProgress, 3, 0xFF_FFFFFF);
			String pct = Math.round(shownProgress * 100) + " %";
			Gfx.text(c, Gfx.Face.MEDIUM, pct,
					sw - mx - Gfx.width(Gfx.Face.MEDIUM, pct, 18), by - 12, 0xFFFFFFFF, 18);
		} else { // прогресс неизвестен — отрезок ходит туда и обратно
			// This is a 2600 ms triangle wave eased with smoothstep. The segment is 12% of the bar
			// at the ends and 26% in the middle.
			float ph = (now % 2600) / 2600f;
			ph = ph < 0.5f ? ph * 2 : 2 - ph * 2;
			float eased = ph * ph * (3 - 2 * ph);
			float seg = barW * (0.12f + 0.14f * (float) Math.sin(ph * Math.PI));
			Gfx.fillRect(c, mx + (barW - seg) * eased, barY, seg, 3, 0xFF_FFFFFF);
		}
		Gfx.setAlpha(1);
	}

	/** Мягкая смена строки: короткое взаимное просачивание. */
	private static void swap(class_332 c, Gfx.Face face, String from, String to, long at, long now,
			float x, float y, float size, int color, float veil, float wrapW) {
		float k = Math.min(1, (now - at) / (float) SWAP);
		if (k < 1 && !from.isEmpty()) {
			Gfx.setAlpha(veil * (1 - k));
			Gfx.text(c, face, Gfx.wrap(face, from, size, wrapW, 1).get(0), x, y - k * 12, color, size);
		}
		if (!to.isEmpty()) {
			Gfx.setAlpha(veil * k);
			Gfx.text(c, face, Gfx.wrap(face, to, size, wrapW, 1).get(0), x, y + (1 - k) * 12, color, size);
		}
	}

	private LoadingArt() {
	}
}
