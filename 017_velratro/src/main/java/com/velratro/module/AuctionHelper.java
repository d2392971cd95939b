/*
 * Drives three hotkey features from one per-tick loop: an auction search for the held item's
 * cleaned name, a price scan, and a manual or timed resell command. The price scan opens the
 * search results, reads per-item prices from listing lore over up to six pages and derives a
 * discounted sell price. tick polls keys with edge detection through the *Was flags, and while
 * scanning is set it hands each tick to scan until the scan ends. The price key resets the scan
 * state and then calls search. A finished scan either sells at once or stores readyPrice until
 * readyUntil for a second press.
 */
package com.velratro.module;

import com.velratro.config.Draft;
import com.velratro.gui.Toasts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_1703;
import net.minecraft.class_1713;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_465;
import net.minecraft.class_490;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

/**
 * Auction search, price estimation and resell helper.
 */
public final class AuctionHelper extends Module {

	/**
	 * Set by the constructor so the static search can read the chosen command variant and record
	 * lastQuery; when null, search uses the first variant.
	 */
	public static AuctionHelper INSTANCE;

	/** Search command variants to choose from. */
	private static final String[] SEARCH = {"/ah search", "/ah", "/auc search", "/auction search"};

	public final Setting.Combo searchKey = new Setting.Combo("searchKey", "Найти предмет из руки", -1);
	public final Setting.Mode searchCommand = new Setting.Mode("searchCommand", "Команда поиска", 0, SEARCH);

	public final Setting.Bool resell = new Setting.Bool("resell", "Перевыставлять самому", false);
	public final Setting.Slider minutes = new Setting.Slider("minutes", "Раз в сколько минут", 1, 60, 1, 5);
	public final Setting.Combo resellKey = new Setting.Combo("resellKey", "Перевыставить сейчас", -1);

	/**
	 * Key states from the previous tick; an action fires only on the tick its key goes from up to
	 * down.
	 */
	private boolean searchWas, resellWas, priceWas;
	/**
	 * Cleaned name of the last search; a search-key press over a container whose held item cleans
	 * to this same name closes the screen instead of searching again.
	 */
	private String lastQuery = "";

	public final Setting.Combo priceKey = new Setting.Combo("priceKey", "Оценить предмет из руки и выставить", -1);
	public final Setting.Bool priceAuto = new Setting.Bool("priceAuto", "Выставлять сразу, без второго нажатия", false);
	public final Setting.Slider discount = new Setting.Slider("discount", "Дешевле конкурентов на, %", 1, 15, 1, 2);

	/** Whether a price scan is in progress. */
	public static boolean scanning;

	/**
	 * Per-single-item prices gathered across scanned pages, sorted once the scan ends.
	 */
	private final List<Double> prices = new ArrayList<>();
	/**
	 * Snapshot of the held stack at scan start, used to match listings by item and name and
	 * compared again before selling.
	 */
	private class_1799 wanted = class_1799.field_8037;
	/**
	 * Pages read so far; the scan stops after six.
	 */
	private int pages;
	/**
	 * Start of the scan, used for the 5 s wait for the auction to open and the 12 s limit on
	 * paging.
	 */
	private long scanStart;
	/**
	 * Earliest time the next page may be read; 0 means the auction has not been seen open yet.
	 */
	private long stepAt;
	/**
	 * Price found by the last scan and the time until which a second press sells at it (20 s after
	 * the scan).
	 */
	private long readyUntil, readyPrice;

	/**
	 * Time of the last resell; 0 means the timer is not running and restarts on the next tick.
	 */
	private long last;

	public AuctionHelper() {
		super("auction", "Auction Helper",
				"Поиск предмета из руки на аукционе и перевыставление товаров командой /ah resell", "search");
		INSTANCE = this;
		keybind.key = -1;
		for (Setting s : new Setting[] {
				new Setting.Section("ПОИСК"), searchKey, searchCommand,
				new Setting.Section("ОЦЕНКА ЦЕНЫ"),
				priceKey, discount, priceAuto,
				new Setting.Info("Мод листает до 100 объявлений, не показывая окно, и ничего не покупает."),
				new Setting.Section("ПЕРЕВЫСТАВЛЕНИЕ"), resell, minutes, resellKey,
				new Setting.Info("Проверьте правила сервера: авто-действия могут быть запрещены.")
		}) settings.add(s);
		// The interval slider is shown only while auto-resell is on.
		minutes.showIf(() -> Draft.bool(resell));
		finishSettings();
	}

	/** Strips formatting codes and symbols from a name. */
	public static String clean(String s) {
		// Removes § plus the next character, turns brackets holding no letters or digits into a
		// space, turns other symbols except space, underscore, plus and minus into spaces, then
		// collapses whitespace. E.g. "§6[★] Diamond Sword!" becomes "Diamond Sword".
		return s.replaceAll("§.", "").replaceAll("\\[[^\\p{L}\\p{N}]*]", " ")
				.replaceAll("[^\\p{L}\\p{N} _+\\-]", " ").replaceAll("\\s+", " ").trim();
	}

	/** Sends the auction search command for the given name. */
	public static void search(String query) {
		class_310 mc = class_310.method_1551();
		String clean = clean(query);
		// Nothing is sent without a player or when the name cleans to empty.
		if (mc.field_1724 == null || clean.isEmpty()) return;
		if (INSTANCE != null) INSTANCE.lastQuery = clean;
		String cmd = SEARCH[INSTANCE == null ? 0 : INSTANCE.searchCommand.index];
		// The stored variant starts with a slash, which is cut off before sending; the cleaned
		// name is appended after a space.
		mc.field_1724.field_3944.method_45730(cmd.substring(1) + " " + clean);
	}

	/** Perform the resell action. */
	private void resellNow() {
		class_310 mc = class_310.method_1551();
		// Setting the timer here makes manual and timed resells alike push the next timed one a
		// full interval away.
		last = System.currentTimeMillis();
		mc.field_1724.field_3944.method_45730("ah resell");
		Toasts.show("Отправлено /ah resell", Toasts.Kind.INFO);
	}

	/** Perform the sale action. */
	private void sell(class_310 mc, long amount) {
		// Clearing readyUntil makes the stored price single-use, so a later press starts a new
		// scan.
		readyUntil = 0;
		mc.field_1724.field_3944.method_45730("ah sell " + amount);
		Toasts.show("Выставлено за " + amount, Toasts.Kind.SUCCESS);
	}

	/** Reads the price from the item's lore, or -1 if there is none. */
	private static double priceOf(class_310 mc, class_1799 stack) {
		// Only lore lines mentioning a price word or a dollar sign are parsed. The first number
		// run keeps just its digits, so "1 234,50" reads as 123450, because every separator,
		// decimal ones included, is dropped. A run of 16 or more digits is skipped and the next
		// line is tried.
		class_9290 lore = stack.method_58694(class_9334.field_49632);
		if (lore == null) return -1;
		for (class_2561 line : lore.comp_2400()) {
			String text = FastExp.plain(line.getString());
			if (!text.contains("цен") && !text.contains("price") && !text.contains("$")) continue;
			Matcher matcher = Pattern.compile("\\d[\\d .,'\u00a0]*").matcher(text);
			if (matcher.find()) {
				String digits = matcher.group().replaceAll("[^0-9]", "");
				if (!digits.isEmpty() && digits.length() < 16) return Double.parseDouble(digits);
			}
		}
		return -1;
	}

	/** Whether the screen is an auction. */
	public static boolean isAuction(class_465<?> screen) {
		class_310 mc = class_310.method_1551();
		if (mc.field_1724 == null) return false;
		// The player's own inventory screen never counts as an auction.
		if (screen instanceof class_490) return false;
		String title = FastExp.plain(screen.method_25440().getString());
		// A title keyword decides at once; otherwise at least three priced stacks among the
		// container slots are needed.
		if (title.contains("аукцион") || title.contains("auction") || title.contains("поиск:")) return true;
		class_1703 handler = screen.method_17577();
		int items = 0;
		// Subtracting 36 leaves out the player inventory and hotbar slots that follow the
		// container slots.
		for (int slot = 0; slot < handler.field_7761.size() - 36; slot++) {
			if (priceOf(mc, handler.method_7611(slot).method_7677()) > 0 && ++items >= 3) return true;
		}
		return false;
	}

	/** Scan prices on the open auction page and set the price. */
	private void scan(class_310 mc) {
		long now = System.currentTimeMillis();
		// While the open handler is still the player's own inventory, the auction has not opened
		// yet; after 5 s the scan gives up.
		if (!(mc.field_1724.field_7512 != mc.field_1724.field_7498)) {
			if (now - scanStart > 5000) {
				scanning = false;
				Toasts.show("Аукцион не открылся", Toasts.Kind.ERROR);
			}
			return;
		}
		// The first tick with the auction open only schedules the read, so the first page is read
		// 700 ms after the screen appears.
		if (stepAt == 0) {
			stepAt = now + 700;
			return;
		}
		if (now < stepAt) return;
		class_1703 handler = mc.field_1724.field_7512;
		int inv = handler.field_7761.size() - 36;
		int next = -1;
		// A listing matches when it is the same item and its cleaned, lower-cased name contains
		// the held item's cleaned name.
		String seen = clean(wanted.method_7964().getString()).toLowerCase(Locale.ROOT);
		for (int i = 0; i < inv; i++) {
			class_1799 stack = handler.method_7611(i).method_7677();
			if (stack.method_7960()) continue;
			double price = priceOf(mc, stack);
			if (price > 0) {
				// Prices are divided by the stack count so different stack sizes compare per item;
				// e.g. 640 for a stack of 64 gives 10.
				if (stack.method_7909() == wanted.method_7909() && clean(
						stack.method_7964().getString()).toLowerCase(Locale.ROOT).contains(seen))
					prices.add(price / stack.method_7947());
			} else if (i >= inv - 9) {
				String name = FastExp.plain(stack.method_7964().getString());
				if (name.contains("следующ") || name.contains("вперед") || name.contains("дальше")
						|| name.contains("next")) next = i;
			}
		}
		pages++;
		// Another page is opened only while there is a next button, fewer than 100 prices, fewer
		// than six pages read and under 12 s since the start.
		if (next >= 0 && prices.size() < 100 && pages < 6 && now - scanStart < 12000) {
			// A plain left click on the next button's slot, then the read waits another 700 ms.
			mc.field_1761.method_2906(handler.field_7763, next, 0,
					class_1713.field_7790, mc.field_1724);
			stepAt = now + 700;
			return;
		}
		scanning = false;
		mc.field_1724.method_7346();
		if (prices.isEmpty()) {
			Toasts.show("Объявлений с ценой не найдено", Toasts.Kind.ERROR);
			return;
		}
		Collections.sort(prices);
		// The median is the upper middle for even counts. Prices below 40% of it are dropped, and
		// the price comes from the first quarter of the rest. E.g. sorted 10, 20, 100, 110, 120:
		// median 100, close is 100, 110, 120, and index 3/4 = 0 gives 100. With 2% discount and 3
		// held items, round(100 × 0.98 × 3) = 294.
		double median = prices.get(prices.size() / 2);
		List<Double> close = prices.stream().filter(p -> p >= median * 0.4).toList();
		double cheapest = close.get(close.size() / 4);
		// Clamped to at least 1, so a tiny price never rounds to zero.
		long price = Math.max(1, Math.round(cheapest * (1.0 - discount.value / 100.0) * wanted.method_7947()));
		// The sale uses the main hand, so it must still hold a stack equal to the scanned one.
		if (!class_1799.method_31577(mc.field_1724.method_6047(), wanted)) {
			Toasts.show("Предмет в руке сменился, цена: " + price, Toasts.Kind.ERROR);
			return;
		}
		// Auto-sell needs at least five close listings; with fewer, the price waits for a
		// confirming press.
		if (priceAuto.value && close.size() >= 5) {
			sell(mc, price);
			return;
		}
		readyPrice = price;
		readyUntil = now + 20000;
		Toasts.show("Цена " + price + " по " + close.size()
				+ " объявлениям. Нажмите ещё раз, чтобы выставить", Toasts.Kind.SUCCESS);
	}

	@Override
	public void tick() {
		class_310 mc = class_310.method_1551();
		// An inactive module, or no player or window, stops the resell timer and aborts any scan.
		if (!isActive() || mc.field_1724 == null || mc.method_22683() == null) {
			last = 0;
			scanning = false;
			return;
		}
		// Keys are not polled while a scan runs.
		if (scanning) {
			scan(mc);
			return;
		}
		// canType means no screen is open; inGui means a container other than the player's
		// inventory is open.
		boolean canType = mc.field_1755 == null;
		boolean inGui = mc.field_1755 instanceof class_465<?> g
				&& !(g instanceof class_490);
		boolean down = (canType || inGui) && KeyInput.isDown(mc.method_22683(), searchKey.key);
		// Over a container, the item used is the main-hand stack, or the off-hand one when the
		// main hand is empty.
		if (down && !searchWas && inGui) {
			// Pressing again over the results of the same search closes the screen.
			class_1799 cursor = mc.field_1724.method_6047().method_7960()
					? mc.field_1724.method_6079() : mc.field_1724.method_6047();
			if (!cursor.method_7960()
					&& clean(cursor.method_7964().getString()).equals(lastQuery))
				mc.field_1724.method_7346();
			else if (!cursor.method_7960()) search(cursor.method_7964().getString());
		} else if (down && !searchWas) {
			class_1799 held = mc.field_1724.method_6047();
			if (held.method_7960()) held = mc.field_1724.method_6079();
			if (held.method_7960())
				Toasts.show("В руке нет предмета", Toasts.Kind.INFO);
			else search(held.method_7964().getString());
		}
		searchWas = down;

		// Price scan: the module opens the auction itself, reads listings page by page, and either
		// sells at once or waits for a second press.
		boolean pkey = canType && KeyInput.isDown(mc.method_22683(), priceKey.key);
		// A second press within 20 s while holding an equal stack sells at the stored price;
		// otherwise a fresh scan starts.
		if (pkey && !priceWas) {
			class_1799 held = mc.field_1724.method_6047();
			if (held.method_7960())
				Toasts.show("Возьмите предмет в основную руку", Toasts.Kind.INFO);
			else if (System.currentTimeMillis() < readyUntil
					&& class_1799.method_31577(held, wanted))
				sell(mc, readyPrice);
			else {
				// A copy is kept so the later equality check compares against the stack as it was
				// when the scan started.
				wanted = held.method_7972();
				prices.clear();
				pages = 0;
				scanStart = System.currentTimeMillis();
				// stepAt 0 lets scan first wait for the screen and then schedule the first read.
				stepAt = 0;
				scanning = true;
				Toasts.show("Смотрю цены на аукционе...", Toasts.Kind.INFO);
				// The search opens the auction page that the following ticks scan.
				search(held.method_7964().getString());
			}
		}
		priceWas = pkey;

		// Manual resell works only with no screen open.
		boolean rkey = canType && KeyInput.isDown(mc.method_22683(), resellKey.key);
		if (rkey && !resellWas) resellNow();
		resellWas = rkey;

		// Turning auto-resell off stops the timer; turning it on starts the timer on the next tick
		// instead of sending at once.
		if (!resell.value) {
			last = 0;
			return;
		}
		if (last == 0) {
			last = System.currentTimeMillis();
			return;
		}
		// A timed resell also waits for no open screen and no fight, so it can run later than the
		// set interval.
		if (canType && !FastExp.fighting()
				&& System.currentTimeMillis() - last >= minutes.value * 60_000) resellNow();
	}
}
