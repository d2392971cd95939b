/*
 * Keeps named snapshots of the player's 41 inventory slots and saves them as JSON in the config
 * directory. The active snapshot drives three things on the player inventory screen: hints on each
 * slot, a panel listing what is missing, and an automatic arranging routine. save() fills a
 * Template with both live stacks and one raw JSON entry per slot; write() persists only the raw
 * entries, and load() rebuilds stacks from them once, lazily, while a player exists. register()
 * attaches render, click and scroll listeners to each inventory screen. The panel button toggles
 * arranging, and tick() then sends one queued slot click per delay interval.
 */
package com.velratro.module;

import com.velratro.gui.Toasts;
import com.velratro.menu.InventoriesScreen;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1713;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_490;
import net.minecraft.class_6903;
import net.minecraft.class_7923;
import net.minecraft.class_9334;

/**
 * Менеджер инвентарей: сохраняет раскладки, подсвечивает расхождения и раскладывает по кнопке.
 */
public final class InventoryManager extends Module {

	/**
	 * Set by the constructor; the static screen helpers reach settings and templates through it,
	 * and showing() treats null as nothing to show.
	 */
	public static InventoryManager INSTANCE;

	/** Сколько всего слотов берём: хотбар (0-8), основной (9-35), броня (36-39) и оффхенд (40). */
	public static final int SIZE = 41;

	public final Setting.Bool hints = new Setting.Bool("hints", "Подсказки на слотах", true);
	public final Setting.Bool missingList = new Setting.Bool("missing", "Список «Не хватает»", true);
	public final Setting.Slider delay = new Setting.Slider("delay", "Пауза между кликами, мс", 1, 750, 1, 150);
	public final Setting.Bool button = new Setting.Bool("button", "Кнопка над инвентарём", true);

	/**
	 * Filled by load() on first access; active holds a template name, and the empty string means
	 * no template is active.
	 */
	private final List<Template> templates = new ArrayList<>();
	private String active = "";
	private boolean loaded;

	/**
	 * arranging is toggled by the panel button and cleared by stop() and activate(); nextClick is
	 * the earliest wall-clock millisecond for the next click.
	 */
	private boolean arranging;
	private long nextClick;
	/**
	 * Counts moves planned since arranging was last toggled; tick() gives up after 90.
	 */
	private int moves;
	/**
	 * Menu slot indices still to be clicked, each stored as a one-element array.
	 */
	private final ArrayDeque<int[]> queue = new ArrayDeque<>();

	public InventoryManager() {
		super("invmanager", "Inventory Manager",
				"Сохраняет раскладку инвентаря, подсказывает что не на месте и раскладывает по кнопке",
				"grid");
		INSTANCE = this;
		keybind.key = -1; // без клавиши по умолчанию
		var open = new Setting.Action("open", "Сохранённые инвентари", "Открыть");
		open.open = InventoriesScreen::new;
		settings.add(open);
		settings.add(hints);
		settings.add(missingList);
		settings.add(button);
		settings.add(delay);
		finishSettings();
	}

	private static Path file() {
		return FabricLoader.getInstance().getConfigDir().resolve("velratro-inventories.json");
	}

	/**
	 * Returns the same list that write() serialises, so changes made by callers are persisted on
	 * the next write.
	 */
	public List<Template> templates() {
		load();
		return templates;
	}

	/**
	 * Looks up the template whose name equals active; returns null when active is empty or names
	 * no saved template.
	 */
	public Template active() {
		load();
		for (Template t : templates) if (t.name.equals(active)) return t;
		return null;
	}

	/**
	 * Switching templates drops any queued clicks so moves planned for the old layout are not
	 * replayed; the new choice is written at once.
	 */
	public void activate(Template t) {
		active = t == null ? "" : t.name;
		arranging = false;
		queue.clear();
		write();
	}

	public void clear() {
		templates.clear();
		// Marking the data as loaded stops load() from reading the file back into the now empty
		// list.
		loaded = true;
		activate(null);
	}

	public void remove(Template t) {
		templates.remove(t);
		if (t.name.equals(active)) activate(null);
		write();
	}

	/** Сохранить текущий инвентарь под именем. Возвращает сообщение об ошибке или null. */
	public String save(String name) {
		var c = class_310.method_1551();
		if (c.field_1724 == null) return "Сначала зайдите в мир";
		load();
		// The blank check runs before trimming; the default number starts at the template count
		// plus one and skips names already taken.
		if (name.isBlank()) {
			// Example: with two templates saved, one of them named Инвентарь 3, the loop tries 3,
			// finds it taken and picks Инвентарь 4.
			for (int n = templates.size() + 1; ; n++) {
				String cand = "Инвентарь " + n;
				if (templates.stream().noneMatch(x -> x.name.equals(cand))) {
					name = cand;
					break;
				}
			}
		}
		Template t = new Template();
		t.name = name.trim();
		// Built from the player's registry access so that component data encodes against the
		// current world; load() builds the same ops for decoding.
		class_6903 ops = c.field_1724.method_56673().method_57093(JsonOps.INSTANCE);
		for (int i = 0; i < SIZE; i++) {
			class_1799 st = c.field_1724.method_31548().method_5438(i).method_7972();
			// Empty slots stay null in both items and raw, so they are left out of the file and
			// count().
			if (st.method_7960()) continue;
			t.items[i] = st;
			// сохраняем полные данные предмета (чары, лор), иначе с диска вернётся голая болванка
			JsonObject e = new JsonObject();
			e.addProperty("slot", i);
			// id, count and name are stored beside the full encoding so load() can still rebuild a
			// plain stack if decoding fails; a failed encode simply leaves out the stack key.
			e.addProperty("id", class_7923.field_41178.method_10221(st.method_7909()).toString());
			e.addProperty("count", st.method_7947());
			e.addProperty("name", st.method_7964().getString());
			class_1799.field_24671.encodeStart(ops, st).result().ifPresent(json -> e.add("stack", json));
			t.raw[i] = e;
		}
		// Checked only after the loop, so an empty inventory adds nothing and leaves the file
		// untouched.
		if (t.count() == 0) return "Инвентарь пуст";
		// A template saved under an existing name replaces the old one and moves to the end of the
		// list.
		templates.removeIf(x -> x.name.equals(t.name));
		templates.add(t);
		write();
		return null;
	}

	private void load() {
		var c = class_310.method_1551();
		// Returns without setting loaded when no player exists, so the first call after joining a
		// world reads the file.
		if (loaded || c.field_1724 == null) return;
		loaded = true;
		try {
			if (!Files.exists(file())) return;
			JsonObject root = JsonParser.parseString(Files.readString(file())).getAsJsonObject();
			active = root.get("active").getAsString();
			class_6903 ops = c.field_1724.method_56673().method_57093(JsonOps.INSTANCE);
			for (var el : root.getAsJsonArray("list")) {
				JsonObject o = el.getAsJsonObject();
				Template t = new Template();
				t.name = o.get("name").getAsString();
				for (var ie : o.getAsJsonArray("items")) {
					JsonObject e = ie.getAsJsonObject();
					int slot = e.get("slot").getAsInt();
					// Entries with a slot outside 0 to 40 are skipped.
					if (slot < 0 || slot >= SIZE) continue;
					class_1799 st = e.has("stack")
							? class_1799.field_24671.parse(ops, e.get("stack")).result().orElse(class_1799.field_8037)
							: class_1799.field_8037;
					if (st.method_7960()) {
						// полных данных нет — восстанавливаем хотя бы болванку
						class_1792 item = class_7923.field_41178.method_63535(class_2960.method_60654(e.get("id").getAsString()));
						st = new class_1799(item, e.get("count").getAsInt());
						st.method_57379(class_9334.field_49631, class_2561.method_43470(e.get("name").getAsString()));
					}
					t.items[slot] = st;
					// The raw entry is kept as read, so write() re-emits the original stack JSON
					// unchanged.
					t.raw[slot] = e;
				}
				templates.add(t);
			}
		} catch (Exception e) {
			// Any read or parse error is only logged; loaded stays set, so the file is not read
			// again this session.
			System.err.println("[velratro] Не прочитаны инвентари: " + e);
		}
	}

	/**
	 * Serialises only the raw entries, in slot order 0 to 40, and replaces the whole file each
	 * time.
	 */
	private void write() {
		JsonObject root = new JsonObject();
		root.addProperty("active", active);
		JsonArray arr = new JsonArray();
		for (Template t : templates) {
			JsonObject o = new JsonObject();
			o.addProperty("name", t.name);
			JsonArray items = new JsonArray();
			for (JsonObject r : t.raw) {
				if (r != null) items.add(r);
			}
			o.add("items", items);
			arr.add(o);
		}
		root.add("list", arr);
		try {
			Files.writeString(file(), root.toString());
		} catch (Exception e) {
			System.err.println("[velratro] Не сохранены инвентари: " + e);
		}
	}

	// ============================================================
	// Подсказки
	// ============================================================

	/** Предмет одинаков для разложки = тот же тип и то же имя. */
	private static String key(class_1799 st) {
		// Two stacks count as the same item when registry id and display name match; count and
		// other data are ignored, so a renamed sword differs from a plain one.
		return class_7923.field_41178.method_10221(st.method_7909()) + "|" + st.method_7964().getString();
	}

	private static boolean same(class_1799 a, class_1799 b) {
		// False whenever either stack is empty, so two empty slots never count as matching.
		return !a.method_7960() && !b.method_7960() && key(a).equals(key(b));
	}

	private static class_1799 want(Template t, int slot) {
		// Turns an unset slot into the empty stack so callers test for emptiness instead of null.
		return t.items[slot] == null ? class_1799.field_8037 : t.items[slot];
	}

	/** Сколько данного предмета сейчас на игроке во всех слотах, включая предмет на курсоре. */
	private static int total(class_310 c, class_1799 st) {
		int n = 0;
		for (int i = 0; i < SIZE; i++) {
			class_1799 body = c.field_1724.method_31548().method_5438(i);
			if (same(body, st)) n += body.method_7947();
		}
		// Counting the cursor stack keeps an item that is being moved from showing up as missing.
		if (same(c.field_1724.field_7512.method_34255(), st))
			n += c.field_1724.field_7512.method_34255().method_7947();
		return n;
	}

	/**
	 * Sums the wanted count per key across all template slots and subtracts what the player has.
	 * Example: 16 arrows wanted in slot 9 and 32 in slot 10 need 48; carrying 20 gives a shortfall
	 * of 28. Linked maps keep first-seen slot order, so the panel order stays stable, and sample
	 * keeps the first stack of each key for its icon and name.
	 */
	private static List<Missing> missing(class_310 c, Template t) {
		Map<String, class_1799> sample = new LinkedHashMap<>();
		Map<String, Integer> need = new LinkedHashMap<>();
		for (int i = 0; i < SIZE; i++) {
			class_1799 w = want(t, i);
			if (w.method_7960()) continue;
			sample.putIfAbsent(key(w), w);
			need.merge(key(w), w.method_7947(), Integer::sum);
		}
		List<Missing> out = new ArrayList<>();
		need.forEach((k, n) -> {
			int lack = n - total(c, sample.get(k));
			if (lack > 0) out.add(new Missing(sample.get(k), lack));
		});
		return out;
	}

	private static boolean showing() {
		var c = class_310.method_1551();
		// Hints and the panel appear only while the module is active, a player exists and the
		// current screen is a class_490.
		return INSTANCE != null && INSTANCE.isActive() && c.field_1724 != null
				&& c.field_1755 instanceof class_490;
	}

	/** Рисует подсказку поверх слота инвентаря. */
	public static void slot(class_332 ctx, int x, int y, int idx) {
		// Cases: the template leaves the slot empty but it holds something, so only a frame is
		// drawn; the slot already matches, so nothing is drawn; otherwise a tint is drawn. gather
		// chooses the other tint when total() finds none of the item anywhere on the player, which
		// marks items that must be obtained rather than just moved.
		if (!showing() || !INSTANCE.hints.value || idx < 0 || idx >= SIZE) return;
		Template t = INSTANCE.active();
		if (t == null) return;
		var c = class_310.method_1551();
		class_1799 w = want(t, idx);
		class_1799 body = c.field_1724.method_31548().method_5438(idx);
		// по шаблону слот пуст, а в нём что-то лежит — только рамка
		if (w.method_7960()) {
			if (!body.method_7960()) frame(ctx, x, y, 0xFFFFA126);
			return;
		}
		if (same(w, body)) return;
		boolean gather = total(c, w) == 0;
		ctx.method_25294(x, y, x + 16, y + 16, gather ? 0x80E5383B : 0x60FFA126);
		frame(ctx, x, y, gather ? 0xFFFF4D4D : 0xFFFFA126);
		if (body.method_7960()) {
			// In an empty slot the wanted item is drawn as a ghost under a translucent fill.
			ctx.method_51427(w, x, y);
			ctx.method_25294(x, y, x + 16, y + 16, gather ? 0x70E5383B : 0x808B8B8B);
		} else {
			// сейчас тут другое, маленькая иконка нужного в углу, не маскируем вещь игрока
			ctx.method_51448().pushMatrix();
			// Half scale at x + 8 places the wanted icon in the top-right 8×8 quarter of the slot.
			ctx.method_51448().translate(x + 8, y);
			ctx.method_51448().scale(0.5f, 0.5f);
			ctx.method_25294(0, 0, 16, 16, 0xC0101319);
			ctx.method_51427(w, 0, 0);
			ctx.method_51448().popMatrix();
		}
	}

	/**
	 * Four one-pixel strips around the 16×16 cell; the sides span y + 1 to y + 15 so the corners
	 * are not drawn twice.
	 */
	private static void frame(class_332 ctx, int x, int y, int col) {
		ctx.method_25294(x, y, x + 16, y + 1, col);
		ctx.method_25294(x, y + 15, x + 16, y + 16, col);
		ctx.method_25294(x, y + 1, x + 1, y + 15, col);
		ctx.method_25294(x + 15, y + 1, x + 16, y + 15, col);
	}

	// ============================================================
	// Кнопка над инвентарём и список нехватки
	// ============================================================

	private static final int PW = 112, ROW = 18, ROWS = 8;
	private static int scroll;

	/**
	 * Places the panel 4 px to the right of the container, or to its left when it would run off
	 * screen. Example: left 100 and width 176 give x 280; on a 350-wide screen 280 + 112
	 * overflows, so x = max(2, 100 − 116) = 2.
	 */
	private static int[] panel(class_437 s) {
		// The cast throws ClassCastException unless the screen implements ContainerInfo.
		ContainerInfo ci = (ContainerInfo) s;
		int x = ci.bl$left() + ci.bl$w() + 4;
		if (x + PW > s.field_22789) x = Math.max(2, ci.bl$left() - PW - 4);
		return new int[] { x, ci.bl$top() };
	}

	private static int[] chest(class_437 s) {
		ContainerInfo ci = (ContainerInfo) s;
		// The 20×20 button sits 2 px inside the container's right edge, with its bottom 2 px above
		// the container top.
		return new int[] { ci.bl$left() + ci.bl$w() - 22, ci.bl$top() - 22 };
	}

	/**
	 * Half-open rectangle test: the right and bottom edges are outside.
	 */
	private static boolean in(double mx, double my, int x, int y, int w, int h) {
		return mx >= x && mx < x + w && my >= y && my < y + h;
	}

	public static void register() {
		// Listeners are attached per screen, and only to class_490 instances.
		ScreenEvents.AFTER_INIT.register((c, s, w, h) -> {
			if (!(s instanceof class_490)) return;
			ScreenEvents.afterRender(s).register((sc, ctx, mx, my, td) -> render(sc, ctx, mx, my));
			ScreenMouseEvents.allowMouseClick(s)
					.register((sc, e) -> e.method_74245() != 0 || !click(sc, e.comp_4798(), e.comp_4799()));
			ScreenMouseEvents.allowMouseScroll(s).register((sc, mx, my, dx, dy) -> {
				int[] p = panel(sc);
				if (showing() && INSTANCE.active() != null && in(mx, my, p[0], p[1], PW, 184)) {
					// Positive dy lowers scroll by one row; render() clamps the result. The scroll
					// event is cancelled only over the panel.
					scroll -= (int) Math.signum(dy);
					return false;
				}
				return true;
			});
		});
	}

	private static void render(class_437 s, class_332 ctx, int mx, int my) {
		if (!showing()) return;
		var c = class_310.method_1551();
		InventoryManager m = INSTANCE;

		// The chest button is drawn even when no template is active; the panel needs one.
		if (m.button.value) {
			int[] co = chest(s);
			boolean hov = in(mx, my, co[0], co[1], 20, 20);
			ctx.method_25294(co[0], co[1], co[0] + 20, co[1] + 20, hov ? 0xF0FFFFFF : 0xF0303030);
			ctx.method_25294(co[0] + 1, co[1] + 1, co[0] + 19, co[1] + 19, 0xF0181A1F);
			ctx.method_51427(new class_1799(class_1802.field_8106), co[0] + 2, co[1] + 2);
			if (hov) ctx.method_51438(c.field_1772, class_2561.method_43470("Менеджер инвентарей"), mx, my);
		}

		Template t = m.active();
		if (t == null) return;
		int[] p = panel(s);
		List<Missing> list = m.missingList.value ? missing(c, t) : List.of();
		// Example: with 11 missing entries and 8 rows, scroll is clamped to 0 to 3.
		scroll = Math.max(0, Math.min(Math.max(0, list.size() - ROWS), scroll));
		int shown = Math.min(ROWS, list.size());
		// Header 16 px, one 18 px row per shown entry, and a 20 px strip for the arrange button;
		// three rows give 90.
		int h = 16 + shown * ROW + 20;

		ctx.method_25294(p[0], p[1], p[0] + PW, p[1] + h, 0xE0101319);
		int wrong = wrong(c, t);
		// wrong counts only slots the template fills, so extra items elsewhere do not stop the
		// header from reading collected.
		String head = wrong == 0 ? "Инвентарь собран"
				: !list.isEmpty() ? "Не хватает:" : "Разложите по местам";
		ctx.method_25303(c.field_1772, head, p[0] + 5, p[1] + 5,
				wrong == 0 ? -11141291 : !list.isEmpty() ? -43691 : -22016);

		int y = p[1] + 16;
		for (int i = scroll; i < scroll + shown; i++, y += ROW) {
			Missing mi = list.get(i);
			boolean hov = in(mx, my, p[0], y, PW, ROW);
			if (hov) ctx.method_25294(p[0] + 1, y, p[0] + PW - 1, y + ROW, 0x40FFFFFF);
			ctx.method_51427(mi.stack(), p[0] + 5, y + 1);
			ctx.method_25303(c.field_1772, "×" + mi.count(), p[0] + 25, y + 5, -1);
			if (hov)
				ctx.method_51438(c.field_1772, class_2561.method_43470(mi.stack().method_7964().getString() + ": найти на аукционе"), mx, my);
		}

		String btn = m.arranging ? "Раскладываю... (стоп)" : "Разложить всё";
		// The button rectangle comes from y after the row loop; click() computes the same spot as
		// p[1] + 16 + shown * ROW + 2, so both must change together.
		boolean hov = in(mx, my, p[0] + 2, y + 2, PW - 4, ROW - 2);
		ctx.method_25294(p[0] + 2, y + 2, p[0] + PW - 2, y + ROW, hov ? 0xFF4A4F5C : 0xFF2B2F38);
		ctx.method_25300(c.field_1772, btn, p[0] + PW / 2, y + 6, m.arranging ? -22016 : -1);
	}

	/**
	 * Returns true when the click was consumed. Checks run in this order: chest button, missing
	 * rows, arrange button.
	 */
	private static boolean click(class_437 s, double mx, double my) {
		if (!showing()) return false;
		var c = class_310.method_1551();
		InventoryManager m = INSTANCE;

		int[] co = chest(s);
		if (m.button.value && in(mx, my, co[0], co[1], 20, 20)) {
			c.method_1507(new InventoriesScreen(s));
			return true;
		}
		Template t = m.active();
		if (t == null) return false;
		int[] p = panel(s);
		List<Missing> list = m.missingList.value ? missing(c, t) : List.of();
		int shown = Math.min(ROWS, list.size());

		int y = p[1] + 16;
		// The list is rebuilt the same way render() builds it, so row indices line up with what
		// was drawn; i < list.size() covers a scroll that exceeds the current list.
		for (int i = scroll; i < scroll + shown && i < list.size(); i++, y += ROW) {
			if (in(mx, my, p[0], y, PW, ROW)) {
				c.field_1724.method_7346(); // закрываем инвентарь перед поиском
				AuctionHelper.search(list.get(i).stack().method_7964().getString());
				return true;
			}
		}
		if (in(mx, my, p[0] + 2, p[1] + 16 + shown * ROW + 2, PW - 4, ROW - 2)) {
			// Toggling either way empties the queue and resets the move counter.
			m.arranging = !m.arranging;
			m.queue.clear();
			m.moves = 0;
			return true;
		}
		return false;
	}

	// ============================================================
	// Авто-раскладка
	// ============================================================

	private static int wrong(class_310 c, Template t) {
		int n = 0;
		for (int i = 0; i < SIZE; i++)
			if (!want(t, i).method_7960() && !same(want(t, i), c.field_1724.method_31548().method_5438(i))) n++;
		return n;
	}

	/** Индекс слота игрока в меню обычного инвентаря (хотбар там идёт после основного). */
	private static int menuSlot(int inv) {
		// Example: hotbar 3 maps to 39, main 20 stays 20, offhand 40 maps to 45 and armour 36 maps
		// to 8.
		if (inv < 9) return 36 + inv;   // хотбар
		if (inv < 36) return inv;       // основной
		if (inv == 40) return 45;       // оффхенд
		return 5 + (39 - inv);          // бронька 39..36 -> 5..8
	}

	private static boolean locked(int i) {
		// Only hotbar indices are checked against SlotLock.
		return i < 9 && SlotLock.locked(i);
	}

	/** Ищем один ход: или перенос в нужный пустой слот, или своп двух неправильных. */
	private int[] next(class_310 c, Template t) {
		class_1661 inv = c.field_1724.method_31548();
		// сначала броня и оффхенд, потом хотбар, напоследок рюкзак
		for (int n = 0; n < SIZE; n++) {
			// Example: n = 0..4 gives targets 36..40, n = 5 wraps to 0, and n = 40 reaches 35.
			int target = (36 + n) % SIZE;
			class_1799 w = want(t, target);
			if (w.method_7960() || same(w, inv.method_5438(target)) || locked(target)) continue;
			for (int src = 0; src < SIZE; src++) {
				class_1799 st = inv.method_5438(src);
				// The source must hold the wanted item, not be locked and not already be correct
				// in its own slot, so correctly placed items are never taken. The result is
				// {source, target} in inventory indices.
				if (src == target || !same(w, st) || locked(src) || same(want(t, src), st)) continue;
				return new int[] { src, target };
			}
		}
		return null;
	}

	private void stop(String msg, Toasts.Kind kind) {
		arranging = false;
		queue.clear();
		if (msg != null) Toasts.show(msg, kind);
	}

	@Override
	public void tick() {
		if (!arranging) return;
		var c = class_310.method_1551();
		Template t = active();
		// Closing the screen or losing the active template ends arranging silently.
		if (!showing() || t == null) {
			stop(null, null);
			return;
		}
		if (System.currentTimeMillis() < nextClick) return;

		class_1703 s = c.field_1724.field_7512;
		if (queue.isEmpty()) {
			// Something left on the cursor is first parked in the first empty main slot (9 to 35)
			// before any new move is planned.
			if (!s.method_34255().method_7960()) {
				// предмет оказался на курсоре — кладём в свободный слот основного рюкзака
				for (int i = 9; i < 36; i++) {
					if (c.field_1724.method_31548().method_5438(i).method_7960()) {
						queue.add(new int[] { i });
						break;
					}
				}
				if (queue.isEmpty()) {
					stop("Нет свободного слота, уберите предмет с курсора", Toasts.Kind.ERROR);
					return;
				}
			} else {
				int[] mv = next(c, t);
				if (mv == null) {
					stop(wrong(c, t) == 0 ? "Инвентарь собран" : "Разложено всё, что есть",
							Toasts.Kind.SUCCESS);
					return;
				}
				// Caps planned moves, for example when clicks have no effect and the same move
				// keeps being chosen again.
				if (++moves > 90) {
					stop("Остановлено: сервер не даёт переложить", Toasts.Kind.ERROR);
					return;
				}
				// своп: взять-положить-вернуть, перенос: взять-положить
				queue.add(new int[] {menuSlot(mv[0])});
				queue.add(new int[] {menuSlot(mv[1])});
				// Example: source 20 and an occupied target 0 give menu clicks 20, 36, 20; the
				// third click puts the displaced stack back into the source slot.
				if (!c.field_1724.method_31548().method_5438(mv[1]).method_7960())
					queue.add(new int[] {menuSlot(mv[0])});
			}
		}

		// At most one click per tick, spaced at least delay milliseconds apart.
		int slot = queue.poll()[0];
		// обычный клик левой кнопкой по слоту
		c.field_1761.method_2906(s.field_7763, slot, 0, class_1713.field_7790, c.field_1724);
		nextClick = System.currentTimeMillis() + (long) delay.value;
	}

	/** Сохранённый инвентарь. items нужны для разметки, raw хранит полные данные предметов для JSON. */
	public static final class Template {
		public String name;
		public final class_1799[] items = new class_1799[SIZE];
		private final JsonObject[] raw = new JsonObject[SIZE];

		public int count() {
			int n = 0;
			for (class_1799 s : items) if (s != null && !s.method_7960()) n++;
			return n;
		}
	}

	/**
	 * One panel row: a sample stack for icon and name, and how many are still lacking.
	 */
	private record Missing(class_1799 stack, int count) {
	}
}
