/*
 * Collects new-world choices on one form and starts world creation from them. draw lays out the
 * rows every frame and registers a click Hit for each. Key and character events edit the text
 * field that focus selects: 0 for the name, 1 for the seed, -1 for none. The other choice fields
 * change only through row clicks. create turns all of the state into settings objects, a unique
 * folder name and a seed, and any failure becomes the red error line until the next edit.
 */
package com.velratro.menu;

import com.velratro.config.GuiSettings;
import com.velratro.gui.Gfx;
import com.velratro.gui.TextKeys;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.OptionalLong;

import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_1267;
import net.minecraft.class_1928;
import net.minecraft.class_1934;
import net.minecraft.class_1940;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5285;
import net.minecraft.class_5317;
import net.minecraft.class_7701;
import net.minecraft.class_7712;

import org.lwjgl.glfw.GLFW;

public final class BlCreateWorldScreen extends MenuBase {

	/**
	 * The indexes matter: create treats mode 3 as hardcore and maps 1 and 2 to their own game
	 * types, while the DIFFS index goes straight to class_1267.method_5462.
	 */
	private static final String[] MODES = {"Выживание", "Творческий", "Приключение", "Хардкор"};
	private static final String[] DIFFS = {"Мирная", "Лёгкая", "Нормальная", "Сложная"};

	private String name = "Новый мир";
	private String seed = "";
	private int mode;
	private int diff = 2;
	private int focus;
	private boolean cheats;
	private boolean structures = true;
	private boolean bonus;
	private String error = "";

	public BlCreateWorldScreen(class_437 vanilla) {
		super("Создать мир", vanilla);
		fw = 880;
		fh = 790;
	}

	@Override
	protected void draw(class_332 g) {
		float y = frame(g, fx, fy, fw, fh, "Создать мир", this::back, "cw") + 24;
		float x = fx + 32, rw = fw - 64, rh = 62, gap = 10;
		textRow(g, "Название мира", "name", name, "Новый мир", 0, x, y, rw, rh);
		y += rh + gap;
		pickRow(g, "Режим игры", MODES[mode], "mode", x, y, rw, rh, () -> mode = (mode + 1) % MODES.length);
		y += rh + gap;
		// While mode is 3 the row shows a fixed label and clicks do nothing, so diff keeps its
		// value for when another mode is picked.
		pickRow(g, "Сложность", mode == 3 ? "Сложная (хардкор)" : DIFFS[diff], "diff", x, y, rw, rh, () -> {
			if (mode != 3) diff = (diff + 1) % DIFFS.length;
		});
		y += rh + gap;
		switchRow(g, "Использование команд", "cheats", cheats, x, y, rw, rh, () -> cheats = !cheats);
		y += rh + gap;
		textRow(g, "Зерно мира", "seed", seed, "Случайное", 1, x, y, rw, rh);
		y += rh + gap;
		switchRow(g, "Создавать структуры", "struct", structures, x, y, rw, rh, () -> structures = !structures);
		switchRow(g, "Бонусный сундук", "bonus", bonus, x, y + rh + gap, rw, rh, () -> bonus = !bonus);
		if (!error.isEmpty()) Gfx.text(g, Gfx.Face.REGULAR, error, x + 4, fy + fh - 100, 0xFFFF8A8A, 14);
		textButton(g, "cw-create", fx + (fw - 260) / 2f, fy + fh - 78, 260, 54,
			"Создать мир", true, this::create);
	}

	private void rowBox(class_332 g, String key, float x, float y, float w, float h, String label) {
		float a = hover(key, mx >= x && mx < x + w && my >= y && my < y + h);
		Gfx.glow(g, x, y, w, h, 12, glowColor(), a * glow() * 0.6f);
		Gfx.box(g, x, y, w, h, 12, Gfx.lerp(th.control, th.selected, a), Gfx.lerp(th.border, borderHi(), a));
		Gfx.text(g, Gfx.Face.MEDIUM, label, x + 24, y + h / 2, th.text, 17);
	}

	private void textRow(class_332 g, String label, String key, String value, String placeholder, int idx, float x, float y, float w, float h) {
		rowBox(g, "cw-" + key, x, y, w, h, label);
		// The 420-wide field sits 14 from the row's right edge with a 10 inset top and bottom, so
		// it is 42 tall in a 62 row; this local fw hides the screen's fw.
		float fw = 420, tx = x + w - fw - 14, ty = y + 10, fieldH = h - 20;
		// sel drives both the border and the caret, which shows and hides in turn every 500 ms as
		// currentTimeMillis()/500 changes parity.
		boolean sel = focus == idx;
		Gfx.box(g, tx, ty, fw, fieldH, 9, th.valueBg, sel ? borderHi() : th.valueBorder);
		if (value.isEmpty()) Gfx.text(g, Gfx.Face.REGULAR, placeholder, tx + 16, ty + fieldH / 2, th.muted, 16);
		else Gfx.text(g, Gfx.Face.REGULAR, value, tx + 16, ty + fieldH / 2, th.text, 16);
		// blinking caret
		if (sel && System.currentTimeMillis() / 500 % 2 == 0)
			Gfx.fillRect(g, tx + 16 + Gfx.width(Gfx.Face.REGULAR, value, 16) + 2, ty + 8, 1.5f, fieldH - 16, th.text);
		hits.add(new Hit(x, y, w, h, () -> focus = idx));
	}

	private void pickRow(class_332 g, String label, String value, String key, float x, float y, float w, float h, Runnable cycle) {
		rowBox(g, "cw-" + key, x, y, w, h, label);
		float vw = Gfx.width(Gfx.Face.MEDIUM, value, 16) + 36, left = x + w - vw - 14;
		Gfx.box(g, left, y + 11, vw, h - 22, 9, th.valueBg, th.valueBorder);
		Gfx.text(g, Gfx.Face.MEDIUM, value, left + 18, y + h / 2, th.text, 16);
		hits.add(new Hit(x, y, w, h, () -> {
			focus = -1;
			cycle.run();
		}));
	}

	private void switchRow(class_332 g, String label, String key, boolean on, float x, float y, float w, float h, Runnable toggle) {
		rowBox(g, "cw-" + key, x, y, w, h, label);
		// The track is 52 wide and the 20-wide knob starts 4 in; as a goes from 0 to 1 the knob
		// moves 24, ending at 4 + 24 + 20 = 48, again 4 from the end.
		float a = hover("sw-" + key, on), sx = x + w - 14 - 52, sy = y + (h - 28) / 2;
		Gfx.rrect(g, sx, sy, 52, 28, 14, Gfx.lerp(th.track, onColor(), a));
		Gfx.rrect(g, sx + 4 + 24 * a, sy + 4, 20, 20, 10,
			Gfx.lerp(th.knobOff, accentOverridden() ? Gfx.contrast(GuiSettings.accentOverride()) : th.knobOn, a));
		hits.add(new Hit(x, y, w, h, () -> {
			focus = -1;
			toggle.run();
		}));
	}

	private boolean accentOverridden() {
		return GuiSettings.accentOverride() != 0;
	}

	private void create() {
		try {
			String worldName = name.trim().isEmpty() ? "Новый мир" : name.trim();
			boolean hardcore = mode == 3;

			// Modes 0 and 3 both take the default branch, so hardcore differs from mode 0 only
			// through the hardcore flag and its difficulty.
			class_1934 gameType = switch (mode) {
				case 1 -> class_1934.field_9220;
				case 2 -> class_1934.field_9216;
				default -> class_1934.field_9215;
			};

			class_1267 difficulty = hardcore ? class_1267.field_5807 : class_1267.method_5462(diff);

			class_1940 levelSettings = new class_1940(worldName, gameType, hardcore,
				difficulty, cheats, new class_1928(class_7701.field_40183),
				class_7712.field_40260);

			long seedValue;

			// A blank seed uses class_5285.method_46721; other text goes to method_46720, and when
			// that gives no value the trimmed text's String.hashCode is used, so the same text
			// always yields the same seed.
			if (seed.trim().isEmpty()) {
				seedValue = class_5285.method_46721();
			} else {
				OptionalLong parsed = class_5285.method_46720(seed.trim());
				seedValue = parsed.isPresent() ? parsed.getAsLong() : seed.trim().hashCode();
			}

			class_5285 options = new class_5285(seedValue, structures, bonus);

			field_22787.method_41735().method_41895(
				folder(worldName),
				levelSettings,
				options,
				class_5317::method_41598,
				this
			);
		} catch (Throwable ex) {
			// Catching Throwable keeps the form open with a message; a null exception message
			// shows as the word null.
			error = "Не удалось создать мир: " + ex.getMessage();
		}
	}

	private String folder(String name) {
		// Backslash, slash, colon, asterisk, question mark, double quote, angle brackets, pipe and
		// control characters become underscores, so "a/b:c" becomes "a_b_c"; a result of empty, .
		// or .. becomes World.
		String safeName = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();

		if (safeName.isEmpty() || safeName.equals(".") || safeName.equals("..")) {
			safeName = "World";
		}

		Path saves = field_22787.method_1586().method_19636();
		String candidate = safeName;

		// Suffixes count up from 2 until no entry with that name exists under saves: if World and
		// World (2) both exist, World (3) is returned.
		int number = 2;

		while (Files.exists(saves.resolve(candidate))) {
			candidate = safeName + " (" + number + ")";
			number++;
		}

		return candidate;
	}

	@Override
	public boolean method_25404(class_11908 event) {
		int code = event.comp_4795();

		if (focus >= 0 && !hasModal()) {
			// handle gets a getter for the focused text, a clear action and an insert action, and
			// a true result ends handling here. Insert keeps only code points of 32 or more, other
			// than 127, and appends each one only while the field is under 32 chars.
			if (TextKeys.handle(code, event.method_74240(),
				() -> focus == 0 ? name : seed,
				() -> {
					if (focus == 0) name = "";
					else seed = "";
				},
				text -> {
					for (int ch : text.codePoints().filter(c -> c >= 32 && c != 127).toArray()) {
						if (focus == 0 && name.length() < 32) name += new String(Character.toChars(ch));
						if (focus == 1 && seed.length() < 32) seed += new String(Character.toChars(ch));
					}
					error = "";
				}
			)) {
				return true;
			}

			if (code == GLFW.GLFW_KEY_BACKSPACE) TextKeys.beforeEdit(() -> {
				if (focus == 0) name = "";
				else seed = "";
			});

			if (code == GLFW.GLFW_KEY_ESCAPE) {
				focus = -1;
				return true;
			}

			if (code == GLFW.GLFW_KEY_ENTER) {
				create();
				return true;
			}

			if (code == GLFW.GLFW_KEY_TAB) {
				focus = focus == 0 ? 1 : 0;
				return true;
			}

			if (code == GLFW.GLFW_KEY_BACKSPACE) {
				if (focus == 0 && !name.isEmpty()) name = name.substring(0, name.length() - 1);
				if (focus == 1 && !seed.isEmpty()) seed = seed.substring(0, seed.length() - 1);
				error = "";
				return true;
			}
		}

		return super.method_25404(event);
	}

	@Override
	public boolean method_25400(class_11905 event) {
		int code = event.comp_4793();

		if (focus < 0 || hasModal() || code < 32 || code == 127)
			return super.method_25400(event);

		TextKeys.beforeEdit(() -> {
			if (focus == 0) name = "";
			else seed = "";
		});

		if (focus == 0 && name.length() < 32) name += event.method_74226();
		if (focus == 1 && seed.length() < 32) seed += event.method_74226();
		error = "";
		return true;
	}
}
