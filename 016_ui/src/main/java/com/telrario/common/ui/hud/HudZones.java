package com.telrario.common.ui.hud;

import com.telrario.common.TelraRioCommon;
import com.telrario.common.platform.Platform;
import com.telrario.common.ui.VanillaCalls;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.ChatVisiblity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.PlayerScoreEntry;
import net.minecraft.world.scores.PlayerTeam;

/**
 * The screen areas the vanilla HUD (and some other mods' HUDs) currently
 * occupies, measured at the current GUI scale, so cards can stay clear of them.
 *
 * The vanilla HUD itself is left untouched; these zones only tell placement
 * where not to put cards.
 */
public final class HudZones {
    private HudZones() {}

    /** What is being kept clear. */
    public enum Kind {
        TOOLBAR(false),
        HELD_ITEM_NAME(true),
        ACTION_BAR(true),
        TITLE(true),
        BOSS_BAR(false),
        SCOREBOARD(false),
        DEBUG(true),
        PLAYER_LIST(true),
        CHAT(true),
        EFFECTS(false),
        MINIMAP(false),
        /** A zone reported from outside vanilla's HUD; see {@link #reserve(String, java.util.function.Supplier)}. */
        RESERVED(false),
        TOOLTIP(true),
        PICKUPS(true),
        INFO_TEXT(false);

        public final boolean transientZone;

        Kind(boolean transientZone) {
            this.transientZone = transientZone;
        }
    }

    /**
     * Vanilla zones get the id "minecraft:" plus the lowercased kind, and reserved zones keep
     * their reserve id. Ids are not unique: debug adds two zones under "minecraft:debug", so
     * hiddenWhile on that id drops both.
     */
    public record Zone(Kind kind, String id, HudPanel.Rect rect) {}

    /** Externally reported zones by id. */
    private static final Map<String, Supplier<HudPanel.Rect>> RESERVED = new ConcurrentHashMap<>();
    /** id -> predicate: which zone ids should not count as occupied right now. */
    private static final Map<String, BooleanSupplier> HIDDEN = new ConcurrentHashMap<>();

    /**
     * Treats the zone with this id as absent while {@code when} answers true.
     */
    public static void hiddenWhile(String id, BooleanSupplier when) {
        // A later call with the same id replaces the earlier predicate. A predicate that throws
        // leaves its zone counted.
        HIDDEN.put(id, when);
    }

    /**
     * Report an external surface (another mod's HUD system, a map mod's
     * components) as a zone, so placement leaves it alone. The supplier is
     * asked on every measurement and may answer null for nothing to avoid.
     */
    public static void reserve(String id, Supplier<HudPanel.Rect> rect) {
        // Reserving an id again replaces its supplier.
        RESERVED.put(id, rect);
    }

    /** Drop a zone reported with {@link #reserve} (no-op for an unknown id). */
    public static void release(String id) {
        RESERVED.remove(id);
    }

    /** True when something reports {@code id}, regardless of whether it is currently visible. */
    static boolean reserved(String id) {
        return RESERVED.containsKey(id);
    }

    private static List<Zone> cached = List.of();
    private static long cachedAt;
    private static int cachedW;
    private static int cachedH;
    /**
     * 4_000_000 ns is 4 ms.
     */
    private static final long FRAME_NANOS = 4_000_000L;

    /** Debug text takes at most this share of the screen width... */
    static final double DEBUG_COLUMN = 0.42;

    /** ...and at most this many pixels. */
    static final int DEBUG_COLUMN_MAX = 320;

    /** The chat box as last measured before chat was opened. */
    private static HudPanel.Rect chatBeforeOpen;

    /** Gap kept between the effects column and the cards it steps aside from. */
    private static final int ASIDE_GAP = 2;

    /**
     * Calls within 4 ms at the same screen size share one measurement. Changes from reserve,
     * release or hiddenWhile show up once that window has passed.
     */
    public static List<Zone> now(int sw, int sh) {
        long t = System.nanoTime();
        if (t - cachedAt < FRAME_NANOS && sw == cachedW && sh == cachedH) return cached;
        List<Zone> out = new ArrayList<>();
        try {
            // measure appends as it goes, so zones found before a failure are still returned.
            measure(Minecraft.getInstance(), sw, sh, out);
        } catch (RuntimeException | LinkageError e) {
            // An internal we could not read must not kill the placement pass that
            // every card depends on.
            warnOnce("measuring", e);
        }
        // Drop zones whose owners say they are hidden right now.
        if (!HIDDEN.isEmpty()) out.removeIf(z -> {
            var when = HIDDEN.get(z.id());
            try { return when != null && when.getAsBoolean(); } catch (RuntimeException e) { return false; }
        });
        // Callers get an unmodifiable copy, so the cache cannot be changed through the returned
        // list.
        cached = List.copyOf(out);
        cachedAt = t;
        cachedW = sw;
        cachedH = sh;
        return cached;
    }

    private static void measure(Minecraft mc, int sw, int sh, List<Zone> out) {
        // Reset on every measurement, even without a player, so an offset from an earlier frame
        // never outlives its effects zone.
        effectsBy = new int[] { 0, 0 };
        if (mc.player == null) return;
        // The renderer is mc.gui itself, or its `hud` in versions that split it out.
        Object hud = hud(mc);
        Object hidden = call(hud, "isHidden");
        if (hidden == null) hidden = field(mc.options, "hideGui");
        // With the HUD hidden, nothing is returned at all, not even minimaps or reserved zones.
        // isHidden is tried first and the hideGui option is the fallback.
        if (Boolean.TRUE.equals(hidden)) return;

        var font = mc.font;
        toolbar(mc, hud, font, sw, sh, out);
        actionBar(hud, font, sw, sh, out);
        title(hud, font, sw, sh, out);
        bossBars(hud, font, sw, sh, out);
        scoreboard(mc, font, sw, sh, out);
        debug(mc, sw, sh, out);
        playerList(mc, hud, font, sw, out);
        chat(mc, hud, sh, out);
        effects(mc, sw, out);

        // At this point the list holds only the vanilla zones, so the mod and reserved zones added
        // below are never shifted.
        HudRaised.shift(out);

        // Runs after the shift, so the effects zone is moved from its shifted position.
        effectsAside(out);

        // Other mods' independent renderers.
        HudMinimaps.add(sw, sh, out);
        HudLookAtMods.add(out);
        HudPickUpNotifier.add(sw, sh, out);
        HudMalilibInfo.add(sw, sh, out);

        // Reported externally (another mod's HUD system, a map mod's components).
        for (var e : RESERVED.entrySet()) {
            try {
                HudPanel.Rect r = e.getValue().get();
                // A null or empty rect means nothing to avoid. A supplier that throws is logged
                // once per id and does not stop the others.
                if (r != null && r.w() > 0 && r.h() > 0) out.add(new Zone(Kind.RESERVED, e.getKey(), r));
            } catch (RuntimeException ex) {
                warnOnce("reserved zone " + e.getKey(), ex);
            }
        }
    }

    private static void add(List<Zone> out, Kind kind, int x, int y, int w, int h) {
        // Zero or negative sizes add nothing, so callers can pass raw measurements.
        if (w > 0 && h > 0) {
            out.add(new Zone(kind, "minecraft:" + kind.name().toLowerCase(java.util.Locale.ROOT), new HudPanel.Rect(x, y, w, h)));
        }
    }

    // ---- toolbar + held item name -----------------------------------------

    /**
     * The hotbar with the status rows above it, the offhand slot beside it,
     * and the held item's name while it shows.
     */
    private static void toolbar(Minecraft mc, Object hud, Font font, int sw, int sh, List<Zone> out) {
        LocalPlayer p = mc.player;
        int cx = sw / 2;
        if (p.isSpectator()) {
            // Spectators get only the bar itself, with no status rows and no offhand slot.
            add(out, Kind.TOOLBAR, cx - 91, sh - 22, 182, 22);
            return;
        }
        boolean survival = !p.isCreative();
        int top = 22 + (survival ? 3 : 0);
        if (survival) {
            // Health rows (tighter as they multiply), armour, air and mount health.
            float hp = p.getMaxHealth() + p.getAbsorptionAmount();
            // One row per 20 points of max health plus absorption. Rows step closer as they grow,
            // but never below 3 px. At 20 hp: rows=1, step=11, left=39 (49 with armour). At 60 hp:
            // rows=3, step=9, left=39+18=57.
            int rows = Math.max(1, (int) Math.ceil(hp / 2.0F / 10.0F));
            int step = Math.max(10 - (rows - 2), 3);
            int left = 39 + (rows - 1) * step + (p.getArmorValue() > 0 ? 10 : 0);
            int right = 39;
            if (p.getAirSupply() < p.getMaxAirSupply()) right += 10;
            if (p.getVehicle() instanceof net.minecraft.world.entity.LivingEntity mount) {
                // A mount replaces the air count rather than adding to it. A mount with 40 max
                // health gives ceil(2)-1=1 extra row, so right=49.
                right = 39 + Math.max(0, (int) Math.ceil(mount.getMaxHealth() / 20.0F) - 1) * 10;
            }
            // This overrides the 22+3 set above, so survival height depends only on the rows.
            top = Math.max(left, right) + 1;
        }
        // The offhand slot sits beside the toolbar whenever it holds something,
        // opposite the main hand.
        var off = p.getOffhandItem();
        boolean offLeft = mc.options.mainHand().get() == HumanoidArm.RIGHT;
        // The slot widens the zone by 29 on one side only, and only while the offhand holds
        // something.
        int x0 = cx - 91 - (!off.isEmpty() && offLeft ? 29 : 0);
        int x1 = cx + 91 + (!off.isEmpty() && !offLeft ? 29 : 0);
        add(out, Kind.TOOLBAR, x0, sh - top, x1 - x0, top);

        // The held item's name floats above the toolbar for a while after a switch.
        Integer timer = intField(hud, "toolHighlightTimer");
        Object stack = field(hud, "lastToolHighlight");
        // If either field cannot be read, the name takes no zone.
        if (timer != null && timer > 0 && stack instanceof ItemStack s && !s.isEmpty()) {
            int w = font.width(s.getHoverName()) + 4;
            // Outside survival the name sits 14 px lower.
            int y = sh - 59 + (survival ? 0 : 14);
            add(out, Kind.HELD_ITEM_NAME, cx - w / 2, y - 2, w, 13);
        }
    }

    // ---- action bar --------------------------------------------------------

    private static void actionBar(Object hud, Font font, int sw, int sh, List<Zone> out) {
        Integer time = intField(hud, "overlayMessageTime");
        Object msg = field(hud, "overlayMessageString");
        if (time != null && time > 0 && msg instanceof Component c) {
            int w = font.width(c) + 8;
            add(out, Kind.ACTION_BAR, sw / 2 - w / 2, (sh - 68) - 6, w, 14);
            return;
        }
    }

    // ---- title -------------------------------------------------------------

    private static void title(Object hud, Font font, int sw, int sh, List<Zone> out) {
        Integer time = intField(hud, "titleTime");
        Object title = field(hud, "title");
        if (time != null && time > 0 && title instanceof Component t) {
            // The title is counted at four times its font width and the subtitle at twice. A
            // subtitle raises the height from 40 to 70, and the box starts 42 above the screen
            // centre.
            int w = font.width(t) * 4;
            int h = 40;
            Object sub = field(hud, "subtitle");
            if (sub instanceof Component sc) {
                w = Math.max(w, font.width(sc) * 2);
                h = 70;
            }
            w += 8;
            add(out, Kind.TITLE, sw / 2 - w / 2, sh / 2 - 42, w, h + 4);
            return;
        }
    }

    // ---- boss bars ---------------------------------------------------------

    private static void bossBars(Object hud, Font font, int sw, int sh, List<Zone> out) {
        Object overlay = call(hud, "getBossOverlay");
        if (overlay == null) return;
        Object events = field(overlay, "events");
        // A missing or unreadable events map counts the same as no bars.
        if (!(events instanceof java.util.Map<?, ?> map) || map.isEmpty()) return;
        // Rows from y=12, 19 apart, centered on sw/2; the widest name sets the box.
        int w = 182;
        int y = 12;
        int bottom = 0;
        for (Object e : map.values()) {
            Component name = e instanceof net.minecraft.world.BossEvent b ? b.getName() : null;
            if (name != null) w = Math.max(w, font.width(name) + 4);
            // Bottom follows the last counted row. Two bars put rows at 12 and 31, so bottom=38
            // and the box is 39 high from y=0. Entries that are not BossEvents still take a row
            // but never widen the box.
            bottom = y + 5 + 2;
            y += 19;
            if (y >= sh / 3) break; // no more bars below a third of the screen
        }
        add(out, Kind.BOSS_BAR, sw / 2 - w / 2, 0, w, bottom + 1);
    }

    // ---- scoreboard sidebar ------------------------------------------------

    private static void scoreboard(Minecraft mc, Font font, int sw, int sh, List<Zone> out) {
        if (mc.level == null) return;
        var sb = mc.level.getScoreboard();
        var obj = sb.getDisplayObjective(DisplaySlot.SIDEBAR);
        if (obj == null) return;
        var scores = sb.listPlayerScores(obj);
        List<PlayerScoreEntry> shown = new ArrayList<>();
        // Hidden scores take no row, and only the first 15 shown entries are measured.
        for (var e : scores) if (!e.isHidden()) shown.add(e);
        if (shown.size() > 15) shown = shown.subList(0, 15);
        int w = font.width(obj.getDisplayName());
        int sep = font.width(": ");
        for (var e : shown) {
            Component name = PlayerTeam.formatNameForTeam(sb.getPlayersTeam(e.owner()), e.ownerName());
            int score = font.width(Integer.toString(e.value()));
            w = Math.max(w, font.width(name) + sep + score);
        }
        int h = shown.size() * 9;
        // Rows are 9 px each. With sh=240 and 6 rows: h=54, bottom=120+18=138, top=138-54-10=74.
        // The box runs from x to the right edge.
        int bottom = sh / 2 + h / 3;
        int x = sw - w - 3 - 2;
        int top = bottom - h - 10; // the title line sits above the rows
        add(out, Kind.SCOREBOARD, x, top, (sw - x), bottom - top);
    }

    // ---- debug -------------------------------------------------------------

    private static void debug(Minecraft mc, int sw, int sh, List<Zone> out) {
        int h;
        try {
            h = DebugText.height(mc.getDebugOverlay().showDebugScreen(),
                    VanillaCalls.debugOverlayVisible(mc), VanillaCalls.pinnedDebugText(mc), sh);
        } catch (RuntimeException e) {
            // If the debug state cannot be read, no debug zone is added.
            return;
        }
        if (h <= 0) return;
        // With sw=480 this gives 201 px. From about sw=762 on, it is capped at 320.
        int w = (int) Math.min(sw * DEBUG_COLUMN, DEBUG_COLUMN_MAX);
        // Debug text fills both the left and the right column.
        add(out, Kind.DEBUG, 0, 0, w, h);
        add(out, Kind.DEBUG, sw - w, 0, w, h);
    }

    /** True while the debug screen is shown. */
    public static boolean debugOpen() {
        try {
            Minecraft mc = Minecraft.getInstance();
            // Open means both toggled on and the overlay visible. Any failure reads as closed.
            return mc.getDebugOverlay().showDebugScreen() && VanillaCalls.debugOverlayVisible(mc);
        } catch (RuntimeException e) {
            return false;
        }
    }

    // ---- player list (tab) -------------------------------------------------

    private static void playerList(Minecraft mc, Object hud, Font font, int sw, List<Zone> out) {
        Object tab = call(hud, "getTabList");
        Boolean visible = tab == null ? null : boolField(tab, "visible");
        if (visible == null) {
            // Fall back to whether the player-list key is held.
            visible = mc.options.keyPlayerList.isDown();
        }
        if (!visible || mc.getConnection() == null) return;
        var players = mc.getConnection().getListedOnlinePlayers();
        // Columns are added until no column holds more than 20 rows.
        int n = Math.max(1, players.size());
        int cols = 1;
        int rows = n;
        // 21 players give 2 columns of 11, and 45 players give 3 columns of 15. An empty list
        // still counts as one row.
        while (rows > 20) { cols++; rows = (n + cols - 1) / cols; }
        int nameW = 0;
        for (var info : players) {
            Object profile = info.getProfile();
            // The name is tried as a record accessor first, then as a getter.
            Object gn = call(profile, "name");
            if (gn == null) gn = call(profile, "getName");
            nameW = Math.max(nameW, font.width(String.valueOf(gn)));
        }
        // Both the column and the whole list are capped at sw-50.
        int colW = Math.min(sw - 50, nameW + 9 + 13 + 13 + 8);
        int w = Math.min(sw - 50, cols * colW + 5 * (cols - 1));
        int lines = rows;
        Object header = field(tab, "header");
        // Each header or footer adds its line count plus one spacer line.
        if (header instanceof Component c) lines += c.getString().split("\n").length + 1;
        Object footer = field(tab, "footer");
        if (footer instanceof Component c2) lines += c2.getString().split("\n").length + 1;
        int x = sw / 2 - w / 2;
        add(out, Kind.PLAYER_LIST, x - 1, 9, w + 2, lines * 9 + 4);
    }

    // ---- chat --------------------------------------------------------------

    /** The visible chat lines; while chat is open, the box as measured before it opened. */
    private static void chat(Minecraft mc, Object hud, int sh, List<Zone> out) {
        if (!HudStyle.roomForChat() || mc.options.chatVisibility().get() == ChatVisiblity.HIDDEN) {
            // Forget the saved box so a later opening of chat cannot reuse a stale one.
            chatBeforeOpen = null;
            return;
        }
        Object c = call(hud, "getChat");
        if (!(c instanceof ChatComponent chat)) return;
        if (chat.isChatFocused()) {
            // Keep the box from before chat was opened.
            var r = chatBeforeOpen;
            // If nothing was saved before chat opened, the open chat takes no zone.
            if (r != null) add(out, Kind.CHAT, r.x(), r.y(), r.w(), r.h());
            return;
        }
        chatBeforeOpen = null;
        Object ticks = call(hud, "getGuiTicks");
        Object all = field(chat, "trimmedMessages");
        if (!(ticks instanceof Integer now) || !(all instanceof List<?> l)) return;
        // Newest lines first: count until the page is full or a line is 200 ticks old.
        int lines = 0;
        for (Object o : l) {
            if (lines >= chat.getLinesPerPage()) break;
            int added = VanillaCalls.chatLineAddedTime(o);
            // Skipped lines do not count toward the page.
            if (added == Integer.MIN_VALUE) continue; // unreadable line: skip it
            // Lines come newest first, so the first line at least 200 ticks old ends the count.
            if (now - added >= 200) break;
            lines++;
        }
        if (lines == 0) return;
        double scale = (double) mc.options.chatScale().get();
        int bottom = sh - 40;
        int w = (int) Math.ceil(ChatComponent.getWidth((double) mc.options.chatWidth().get()) * scale) + 12;
        // At scale 1 with 5 lines the box is 47 high, with its bottom at sh-40.
        int top = bottom - (int) Math.ceil(9 * lines * scale) - 2;
        chatBeforeOpen = new HudPanel.Rect(0, top, w, bottom - top);
        add(out, Kind.CHAT, 0, top, w, bottom - top);
    }

    // ---- status effects ----------------------------------------------------

    /** The effect icons in the top right corner: beneficial ones in one row, the rest in a second. */
    private static void effects(Minecraft mc, int sw, List<Zone> out) {
        int good = 0, bad = 0;
        for (var e : mc.player.getActiveEffects()) {
            // Effects without an icon take no space.
            if (!e.showIcon()) continue;
            if (e.getEffect().value().isBeneficial()) good++; else bad++;
        }
        if (good + bad == 0) return;
        // 3 beneficial and 1 other effect give w=76 and h=51. Only beneficial ones give w=76 and
        // h=26.
        int w = Math.max(good, bad) * 25 + 1;
        add(out, Kind.EFFECTS, sw - w, 0, w, (bad > 0 ? 2 : 1) * 25 + 1);
    }

    // ---- aside: giving way inside the effects column ----------------------

    /** How far the effects column moved to clear the cards placed there; {0, 0} when it did not move. */
    private static int[] effectsBy = new int[] { 0, 0 };

    public static int[] effectsOffset(int sw, int sh) {
        // Measures first, so the offset matches the zones now returned. A copy is returned so
        // callers cannot alter it.
        now(sw, sh);
        return effectsBy.clone();
    }

    static boolean effectsMoved() {
        return effectsBy[0] != 0 || effectsBy[1] != 0;
    }

    /**
     * Moves the effects zone aside from the cards placed in it and records the
     * offset in {@link #effectsBy}.
     */
    private static void effectsAside(List<Zone> out) {
        for (int i = 0; i < out.size(); i++) {
            Zone z = out.get(i);
            if (z.kind() != Kind.EFFECTS) continue;
            HudPanel.Rect r = z.rect();
            // Each card is checked against the zone as already moved by the ones before it.
            int dx = 0, dy = 0;
            for (HudPanel card : HudPanels.effectsAside()) {
                // Offsets add up: each card sees the zone already moved by the cards before it,
                // measured against that card's last rect.
                int[] d = HudPlacer.aside(new HudPanel.Rect(r.x() + dx, r.y() + dy, r.w(), r.h()), card.last, ASIDE_GAP);
                dx += d[0]; dy += d[1];
            }
            // Only the first effects zone is handled. If nothing moved, effectsBy keeps the {0, 0}
            // set in measure.
            if (dx == 0 && dy == 0) return;
            effectsBy = new int[] { dx, dy };
            out.set(i, new Zone(z.kind(), z.id(), new HudPanel.Rect(r.x() + dx, r.y() + dy, r.w(), r.h())));
            return;
        }
    }

    // ---- reflective plumbing -----------------------------------------------

    /** The object holding the vanilla HUD fields: mc.gui's `hud` if it has one, else mc.gui itself. */
    private static Object hud(Minecraft mc) {
        Object gui = mc.gui;
        Object hud = field(gui, "hud");
        return hud != null ? hud : gui;
    }

    private static final Map<String, Object> MEMBERS = new ConcurrentHashMap<>();
    private static final Object MISSING = new Object();

    private static Object field(Object o, String name) {
        if (o == null) return null;
        // Keys are class name plus "#" for fields and "()" for methods. Misses are cached as
        // MISSING, so absent members are not searched for again every frame.
        Object f = MEMBERS.computeIfAbsent(o.getClass().getName() + "#" + name,
                k -> findField(o.getClass(), name));
        if (f == MISSING) return null;
        // A failed read answers null, the same as a missing field.
        try { return ((java.lang.reflect.Field) f).get(o); }
        catch (ReflectiveOperationException | RuntimeException e) { return null; }
    }

    private static Integer intField(Object o, String name) {
        return field(o, name) instanceof Integer i ? i : null;
    }

    private static Boolean boolField(Object o, String name) {
        return field(o, name) instanceof Boolean b ? b : null;
    }

    private static Object call(Object o, String name) {
        if (o == null) return null;
        Object m = MEMBERS.computeIfAbsent(o.getClass().getName() + "()" + name,
                k -> findMethod(o.getClass(), name));
        if (m == MISSING) return null;
        // Only no-argument methods are looked up and called.
        try { return ((java.lang.reflect.Method) m).invoke(o); }
        catch (ReflectiveOperationException | RuntimeException e) { return null; }
    }

    private static Object findField(Class<?> c, String name) {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                // The name is passed through VanillaCalls.runtimeName for each class on the walk
                // up.
                var f = k.getDeclaredField(VanillaCalls.runtimeName(k, name));
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
                // Keep walking up to the superclass.
            } catch (RuntimeException e) {
                // Any other failure, such as setAccessible being refused, ends the walk as
                // missing.
                return MISSING;
            }
        }
        return MISSING;
    }

    private static Object findMethod(Class<?> c, String name) {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                var m = k.getDeclaredMethod(VanillaCalls.runtimeName(k, name));
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException ignored) {
                // keep walking
            } catch (RuntimeException e) {
                return MISSING;
            }
        }
        return MISSING;
    }

    private static final Map<String, Boolean> WARNED = new LinkedHashMap<>();

    private static void warnOnce(String what, Throwable t) {
        // One warning per key per session. Reserved-zone keys include the id, so each id warns
        // once.
        if (WARNED.putIfAbsent(what, true) == null) {
            TelraRioCommon.LOGGER.warn(
                    "TelraRio HUD: couldn't read the {}; cards may overlap it", what, t);
        }
    }

    /** Whether another mod is present; false when the platform cannot tell. */
    static boolean loaded(String modId) {
        try {
            // A failure to answer counts as not loaded.
            return Platform.isModLoaded(modId);
        } catch (RuntimeException e) {
            return false;
        }
    }
}
