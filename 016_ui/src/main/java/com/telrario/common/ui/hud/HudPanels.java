package com.telrario.common.ui.hud;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telrario.common.TelraRioCommon;
import com.telrario.common.config.SafeFiles;
import com.telrario.common.platform.Platform;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The client-wide panel registry and the single shared {@code hud.json} file all panels save into. A panel
 * registers itself once and keeps the {@link HudPanel} it gets back; {@link #load} fills it from the saved file
 * as it registers.
 */
public final class HudPanels {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	/** How long after its last draw a panel still counts as showing. */
	private static final long STACK_NANOS = 250_000_000L;

	/** Gap between stacked cards. */
	private static final int STACK_GAP = 2;

	/**
	 * LinkedHashMap keeps registration order. stackBefore and placedBefore break ties between
	 * equal orders by position here, so the order panels register in affects the layout.
	 */
	private static final Map<String, HudPanel> PANELS = new LinkedHashMap<>();
	/**
	 * Filled by saved() on first use and then reused. save() writes into this same object, so keys
	 * that other parts keep in hud.json survive a save.
	 */
	private static JsonObject saved;
	static boolean editing;
	static HudPanel previewing;
	public static final int ORDER_NOW = 10;
	public static final int ORDER_STATUS = 100;
	public static final int ORDER_MESSAGE = 150;
	public static final int ORDER_REFERENCE = 200;

	private HudPanels() {}

	/** The replacements between panels, kept in {@link HudRelations}. */
	static final HudRelations RELATIONS = new HudRelations();

	/** Named groups, for when two cards can both hold a fact but shouldn't hold it twice. */
	private static final Map<String, HudGroup> GROUPS = new LinkedHashMap<>();

	static final HudRelations.Notes NOTES = new HudRelations.Notes(150_000_000L);

	/** Id of the panel that shows TelraRio's own messages. */
	public static final String MESSAGES = "telrario:messages";

	/** Register {@code winner} to replace the {@code losers} while it is on screen. */
	public static void replace(String winner, String... losers) {
		RELATIONS.replace(winner, losers);
	}

	/**
	 * Group card ids so two overlays carrying the same fact show it once. Registering the same id again adds
	 * to the group.
	 */
	public static synchronized HudGroup group(String groupId, String... memberIds) {
		HudGroup g = GROUPS.computeIfAbsent(groupId, HudGroup::new);
		return g.add(memberIds);
	}

	/** The first group a card belongs to, or null. */
	static synchronized HudGroup groupOf(String panelId) {
		// Groups are checked in creation order, so a card in several groups reports the one
		// created first.
		for (HudGroup g : GROUPS.values()) {
			if (g.members.contains(panelId)) {
				return g;
			}
		}
		return null;
	}

	/** Whether another panel drawn lately replaces {@code p}. */
	static boolean replacedNow(HudPanel p) {
		long now = System.nanoTime();
		List<String> showing = new ArrayList<>();
		Map<String, Integer> order = new HashMap<>();
		for (HudPanel q : PANELS.values()) {
			order.put(q.id, q.order);
			// nanoTime values are only compared by subtracting them, because the clock's origin is
			// arbitrary. p itself is left out of showing, but every panel's order goes into the
			// map.
			if (q != p && now - q.lastDrawn <= STACK_NANOS) {
				showing.add(q.id);
			}
		}
		return RELATIONS.replaced(p.id, showing, order);
	}

	/** Panels hidden while a mode runs, keyed by mode id. */
	private static final Map<String, Set<String>> HIDE_DURING = new HashMap<>();

	/** Hide panels while a mode runs. */
	public static synchronized void hideDuring(String modeId, String... panelIds) {
		Set<String> set = HIDE_DURING.computeIfAbsent(modeId, k -> new HashSet<>());
		Collections.addAll(set, panelIds);
	}

	/** Whether a panel gives way while a mode runs. */
	static synchronized boolean hiddenDuring(String modeId, String panelId) {
		Set<String> set = HIDE_DURING.get(modeId);
		return set != null && set.contains(panelId);
	}

	/**
	 * Register a panel, loading its saved settings. Registering the same id twice returns the existing panel,
	 * so it is safe to call on every reload.
	 */
	public static synchronized HudPanel register(String id, Component name, HudCorner corner) {
		HudPanel p = PANELS.get(id);
		// A repeat registration returns before load, so changes made since the first load are not
		// overwritten by the file.
		if (p != null) return p;
		p = new HudPanel(id, name, corner);
		load(p);
		PANELS.put(id, p);
		return p;
	}

	public static HudPanel get(String id) {
		return PANELS.get(id);
	}

	public static List<HudPanel> all() {
		// This is a snapshot: later registrations don't appear in it, and callers can't change the
		// registry through it.
		return Collections.unmodifiableList(new ArrayList<>(PANELS.values()));
	}

	/** Panels whose owning mod is installed. */
	public static List<HudPanel> installed() {
		List<HudPanel> l = new ArrayList<>();
		for (HudPanel p : PANELS.values()) {
			if (Platform.isModLoaded(p.modId())) l.add(p);
		}
		return l;
	}

	/** The panel screen; going back shows {@code parent} again. */
	public static Screen layoutScreen(Screen parent) {
		return new HudLayoutScreen(() -> HudLayoutScreen.show(parent));
	}

	/**
	 * The panel screen with a custom Back action. {@code back} runs when the dialog closes.
	 */
	public static Screen layoutScreen(Runnable back) {
		return new HudLayoutScreen(back);
	}

	/** Show {@code screen} through the panel screen's own opener. */
	public static void open(Screen screen) {
		HudLayoutScreen.show(screen);
	}

	/** Reset every panel to its defaults. */
	public static void resetAll() {
		for (HudPanel p : PANELS.values()) p.reset();
	}

	/**
	 * Total height of every card currently drawn on {@code corner} in front of {@code p} (ordered higher,
	 * breaking ties by registration): how far {@code p} must shift to stack beneath them. Moved cards are
	 * skipped. Heights are read from the last real draw.
	 */
	static int stackBefore(HudPanel p, HudCorner corner) {
		long now = System.nanoTime();
		int sum = 0;
		int i = 0;
		int pi = indexOf(p);
		for (HudPanel q : PANELS.values()) {
			// Example: A (order 10, height 20) and B (order 100, height 30) were both drawn lately
			// in this corner. A panel with order 150 then shifts down 20+2 + 30+2 = 54.
			boolean before = q.order < p.order || (q.order == p.order && i < pi);
			i++;
			// Moved panels sit at their own offset and push nothing. A null last means the panel
			// has never been drawn.
			if (q == p || !before || q.corner != corner || q.moved || q.last == null) continue;
			// Yield only to panels drawn recently.
			if (now - q.lastDrawn > STACK_NANOS) continue;
			sum += q.last.h() + STACK_GAP;
		}
		return sum;
	}

	/**
	 * Where a popup should sit to miss the recently drawn cards and the mini-map, info text and reserved
	 * zones.
	 */
	public static int[] toastOffset(int sw, int sh, int w, int h) {
		long now = System.nanoTime();
		List<HudPanel.Rect> taken = new ArrayList<>();
		synchronized (HudPanels.class) {
			for (HudPanel q : PANELS.values()) {
				if (q.last == null || now - q.lastDrawn > STACK_NANOS) continue;
				taken.add(q.last);
			}
		}
		// Also keep clear of the mini-map, info text and reserved zones.
		for (HudZones.Zone z : HudZones.now(sw, sh)) {
			// Only these three zone kinds block popups. Other kinds, such as pickup lists, do not.
			if (z.kind() != HudZones.Kind.MINIMAP && z.kind() != HudZones.Kind.INFO_TEXT
					&& z.kind() != HudZones.Kind.RESERVED) continue;
			taken.add(z.rect());
		}
		return HudToasts.clear(taken, sw, sh, w, h);
	}

	/** Recently drawn panels that push effects aside, sorted by order. */
	static List<HudPanel> effectsAside() {
		long now = System.nanoTime();
		List<HudPanel> out = new ArrayList<>();
		synchronized (HudPanels.class) {
			for (HudPanel q : PANELS.values()) {
				if (q.effectsAside && q.last != null && now - q.lastDrawn <= STACK_NANOS) out.add(q);
			}
		}
		// List.sort is stable, so panels with equal order keep their registration order.
		out.sort(Comparator.comparingInt(q -> q.order));
		return out;
	}

	/**
	 * On-screen rectangles of recently drawn panels ahead of {@code p}, in any corner: the counterpart of
	 * {@link #stackBefore}.
	 */
	static List<HudPanel.Rect> placedBefore(HudPanel p) {
		long now = System.nanoTime();
		List<HudPanel.Rect> out = new ArrayList<>();
		int i = 0;
		int pi = indexOf(p);
		for (HudPanel q : PANELS.values()) {
			// The same "ahead of" rule as stackBefore, but across all corners and including moved
			// panels.
			boolean before = q.order < p.order || (q.order == p.order && i < pi);
			i++;
			if (q == p || !before) continue;
			if (q.last == null || now - q.lastDrawn > STACK_NANOS) continue;
			out.add(q.last);
		}
		return out;
	}

	private static int indexOf(HudPanel p) {
		int i = 0;
		for (HudPanel q : PANELS.values()) {
			if (q == p) return i;
			i++;
		}
		// With -1, the equal-order tie-break never holds, so only strictly lower orders count as
		// ahead.
		return -1;
	}

	private static Path file() {
		return Platform.configDir().resolve("telrario").resolve("hud.json");
	}

	private static JsonObject saved() {
		// A failed or non-object read still caches an empty object. A bad file is read and warned
		// about once, and the next save replaces it.
		if (saved != null) return saved;
		saved = new JsonObject();
		Path f = file();
		if (Files.isRegularFile(f)) {
			try {
				JsonElement root = JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8));
				if (root.isJsonObject()) saved = root.getAsJsonObject();
			} catch (IOException | RuntimeException e) {
				TelraRioCommon.LOGGER.warn("TelraRio: couldn't read {}, HUD panels start at their defaults", f, e);
			}
		}
		return saved;
	}

	/** The whole hud.json, for parts that keep their own keys in it. */
	static JsonObject savedRoot() {
		return saved();
	}

	private static void load(HudPanel p) {
		JsonObject panels = saved().getAsJsonObject("panels");
		// A missing "panels" section, or an entry that isn't an object, leaves the panel at its
		// defaults.
		if (panels == null || !panels.has(p.id) || !panels.get(p.id).isJsonObject()) return;
		JsonObject o = panels.getAsJsonObject(p.id);
		// The first bad value ends the load. Fields read before it keep their loaded values, and
		// later fields keep their defaults.
		try {
			if (o.has("mode")) {
				p.mode = HudMode.valueOf(o.get("mode").getAsString());
				// Older files stored "quiet while busy" as a flag; full with that flag maps to auto.
				if (p.mode == HudMode.FULL && o.has("quietWhileBusy") && o.get("quietWhileBusy").getAsBoolean()) {
					p.mode = HudMode.AUTO;
				}
				// Set only when the file had a mode, so the panel can tell a saved mode from its
				// default.
				p.modeLoaded = true;
			}
			if (o.has("corner")) p.corner = HudCorner.valueOf(o.get("corner").getAsString());
			// The offset is taken only as a pair. Moved marks the position as set by the user.
			if (o.has("dx") && o.has("dy")) { p.dx = o.get("dx").getAsInt(); p.dy = o.get("dy").getAsInt(); p.moved = true; }
			// Clamped to 0.5–1.5, so a saved 3.0 loads as 1.5 and 0.2 loads as 0.5.
			if (o.has("scale")) p.scale = Math.max(0.5f, Math.min(1.5f, o.get("scale").getAsFloat()));
			if (o.has("fit")) p.fit = o.get("fit").getAsBoolean();
			if (o.has("hideWithDebug")) p.hideWithDebug = o.get("hideWithDebug").getAsBoolean();
			if (o.has("hintDone")) p.hintDone = o.get("hintDone").getAsBoolean();
		} catch (RuntimeException e) {
			TelraRioCommon.LOGGER.warn("TelraRio: bad HUD settings for {}, using the defaults", p.id, e);
		}
	}

	/** Write every panel's settings to hud.json. */
	public static synchronized void save() {
		JsonObject root = saved();
		JsonObject panels = root.getAsJsonObject("panels");
		// Entries for ids not registered in this session stay in the file. Only registered ids are
		// overwritten.
		if (panels == null) { panels = new JsonObject(); root.add("panels", panels); }
		for (HudPanel p : PANELS.values()) {
			JsonObject o = new JsonObject();
			o.addProperty("mode", p.mode.name());
			o.addProperty("corner", p.corner.name());
			// Unmoved panels omit dx/dy, so on load they stay unmoved and keep stacking.
			if (p.moved) { o.addProperty("dx", p.dx); o.addProperty("dy", p.dy); }
			o.addProperty("scale", p.scale);
			o.addProperty("fit", p.fit);
			o.addProperty("hideWithDebug", p.hideWithDebug);
			o.addProperty("hintDone", p.hintDone);
			panels.add(p.id, o);
		}
		HudStyle.write(root); // the style's settings go in the same file
		Path f = file();
		try {
			SafeFiles.writeString(f, GSON.toJson(root));
		} catch (IOException e) {
			// A failed write is only logged. The settings stay in memory and are written again on
			// the next save.
			TelraRioCommon.LOGGER.warn("TelraRio: couldn't save {}", f, e);
		}
	}

}
