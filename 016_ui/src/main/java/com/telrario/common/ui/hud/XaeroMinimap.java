package com.telrario.common.ui.hud;

import com.telrario.common.TelraRioCommon;
import com.telrario.common.platform.Platform;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Where Xaero's Minimap draws itself, read live through reflection, with its settings file as the
 * fallback.
 *
 * <p>A failed reflective read is never retried; callers then fall back to the saved position.
 */
final class XaeroMinimap {
    /**
     * Static-only holder; the reflective handles below are looked up once and shared by all calls.
     */
    private XaeroMinimap() {}

    /** Set once the live read fails, so nothing retries a broken structure. */
    private static boolean failed;
    /** Info height kept when the lines can't be counted. */
    private static final int INFO_LINES = 22;
    /** Height of one info line. */
    private static final int INFO_LINE = 9;
    /** Added to the summed line heights. */
    private static final int INFO_MARGIN = -1;

    /** Info displays that only show now and then; they are not counted. */
    private static final Set<String> NOW_AND_THEN = Set.of("highlights", "light_overlay_indicator",
            "manual_cave_mode_indicator", "custom_sub_world");
    /** {@code xaero.common.HudMod}, {@code INSTANCE}, {@code .getHud()} — the live HUD. */
    private static Field instance;
    private static Method getHud;
    private static Method getModuleManager;
    private static Method getModules;
    private static Method getId;
    private static Method getPushState;
    private static Method getCurrentSession;
    private static Method sessionActive;
    /** {@code PushboxHandler.State} — x, y, w, h. */
    private static Field stateX, stateY, stateW, stateH;

    /**
     * Reports whether the live read has given up for good, so callers can go straight to the saved
     * position.
     */
    static boolean liveFailed() {
        return failed;
    }

    /**
     * The minimap's real rectangle right now, including its info text, or {@code null} if it isn't
     * shown or can't be read.
     */
    static HudPanel.Rect live(int sw, int sh) {
        // Once the structure proved unreadable, every later call answers null at once instead of
        // throwing again.
        if (failed) {
            return null;
        }
        try {
            // Handles are looked up lazily on the first call. If find() throws part-way, the catch
            // sets failed, so half-filled handles are never used.
            if (instance == null) {
                find();
            }
            // A null INSTANCE means the HUD mod is present but not set up yet. That is not a
            // failure and is tried again next call.
            Object mod = instance.get(null);
            if (mod == null) {
                return null;
            }
            Object manager = getModuleManager.invoke(getHud.invoke(mod));
            for (Object module : (Iterable<?>) getModules.invoke(manager)) {
                // Matches the minimap module in any namespace by its id suffix.
                if (!getId.invoke(module).toString().endsWith(":minimap")) {
                    continue;
                }
                Object session = getCurrentSession.invoke(module);
                // No session, or an inactive one, means the minimap is not on screen right now.
                if (session == null || !(boolean) sessionActive.invoke(session)) {
                    return null;
                }
                Object st = getPushState.invoke(module);
                if (st == null) {
                    return null;
                }
                int x = stateX.getInt(st), y = stateY.getInt(st), w = stateW.getInt(st), h = stateH.getInt(st);
                // Rejects empty sizes and sizes larger than the screen, which cannot be a real
                // on-screen minimap.
                if (w <= 0 || h <= 0 || w > sw || h > sh) {
                    return null;
                }
                // The info text sits on the side away from the nearer screen edge: above a minimap
                // in the lower half, below one in the upper half. Extend the rect that way, clamped
                // to the screen.
                boolean low = y + h / 2 > sh / 2;
                // Called only after find() has run, so infoHeight() can rely on instance being
                // set.
                int lines = infoHeight();
                // Example: with y=300, h=100 and 26px of info, the result is top 274 and height
                // 126. With y=10 it is top 0 and height 110, since the info can only grow by y. In
                // the upper half, the height is capped at sh - y.
                return low
                        ? new HudPanel.Rect(x, Math.max(0, y - lines), w, h + Math.min(lines, y))
                        : new HudPanel.Rect(x, y, w, Math.min(sh - y, h + lines));
            }
            return null; // no minimap module
        } catch (Throwable t) {
            failed = true;
            TelraRioCommon.LOGGER.warn("TelraRio HUD: couldn't read where Xaero's minimap is; "
                    + "using its saved spot", t);
            return null;
        }
    }

    /** Height of the minimap's info text, 22px by default. Refreshed at most once a second. */
    private static int infoHeight = INFO_LINES;
    private static long infoAt;

    private static int[] saved;

    private static int infoHeight() {
        long now = System.nanoTime();
        // Counts again only when a second has passed since the last attempt. After one failure the
        // fallback height stays for good.
        if (!infoFailed && now - infoAt >= 1_000_000_000L) {
            infoAt = now;
            try {
                if (getMinimap == null) {
                    ClassLoader cl = XaeroMinimap.class.getClassLoader();
                    getMinimap = Class.forName("xaero.common.HudMod", false, cl).getMethod("getMinimap");
                    getInfoDisplays = Class.forName("xaero.hud.minimap.Minimap", false, cl).getMethod("getInfoDisplays");
                    getManager = Class.forName("xaero.hud.minimap.info.InfoDisplays", false, cl).getMethod("getManager");
                    getOrderedStream = Class.forName("xaero.hud.minimap.info.InfoDisplayManager", false, cl)
                            .getMethod("getOrderedStream");
                    Class<?> display = Class.forName("xaero.hud.minimap.info.InfoDisplay", false, cl);
                    getEffectiveState = display.getMethod("getEffectiveState");
                    getInfoId = display.getMethod("getId");
                }
                // Reaches the same HudMod instance that live() already resolved.
                Object manager = getManager.invoke(getInfoDisplays.invoke(getMinimap.invoke(instance.get(null))));
                int lines = 0;
                StringBuilder seen = new StringBuilder();
                for (Iterator<?> it = ((Stream<?>) getOrderedStream.invoke(manager)).iterator(); it.hasNext(); ) {
                    Object d = it.next();
                    Object state = getEffectiveState.invoke(d);
                    // Only a state equal to Boolean.TRUE counts; any other state value is treated
                    // as hidden. Ids in NOW_AND_THEN are still listed in the log line but never
                    // counted.
                    if (Boolean.TRUE.equals(state) && !NOW_AND_THEN.contains(String.valueOf(getInfoId.invoke(d)))) {
                        lines++;
                    }
                    // Records every display with its state, counted or not.
                    seen.append(seen.isEmpty() ? "" : ", ").append(getInfoId.invoke(d)).append('=').append(state);
                }
                // Logged once per change, so what was counted and skipped can be checked.
                String info = seen.toString();
                if (!info.equals(loggedInfo)) {
                    loggedInfo = info;
                    TelraRioCommon.LOGGER.info("TelraRio HUD: Xaero's minimap info lines ({} counted): {}", lines, info);
                }
                // Zero lines gives 0 rather than the margin alone, which would be -1. Example: 3
                // lines give 3 * 9 - 1 = 26.
                infoHeight = lines == 0 ? 0 : lines * INFO_LINE + INFO_MARGIN;
            } catch (Throwable t) {
                infoFailed = true;
                infoHeight = INFO_LINES;
                TelraRioCommon.LOGGER.warn(
                    "TelraRio HUD: couldn't count Xaero's minimap info lines; keeping room for two", t);
            }
        }
        return infoHeight;
    }

    /** The last info state that was logged, so a change gets logged once, never every second. */
    private static String loggedInfo;

    /** {@code xaero.hud.minimap.info.InfoDisplay#getEffectiveState}. */
    private static Method getEffectiveState;

    /** {@code xaero.hud.minimap.info.InfoDisplay#getId}. */
    private static Method getInfoId;

    /** {@code xaero.hud.minimap.info.InfoDisplayManager#getOrderedStream}. */
    private static Method getOrderedStream;

    /** {@code xaero.hud.minimap.info.InfoDisplays#getManager}. */
    private static Method getManager;

    /** {@code xaero.hud.minimap.Minimap#getInfoDisplays}. */
    private static Method getInfoDisplays;

    /** {@code xaero.common.HudMod#getMinimap}. */
    private static Method getMinimap;

    /** No read is tried again after this. */
    private static boolean infoFailed;

    private static void find() throws ReflectiveOperationException {
        ClassLoader cl = XaeroMinimap.class.getClassLoader();
        Class<?> hudMod = Class.forName("xaero.common.HudMod", false, cl);
        instance = hudMod.getField("INSTANCE");
        getHud = hudMod.getMethod("getHud");
        getModuleManager = Class.forName("xaero.hud.Hud", false, cl).getMethod("getModuleManager");
        getModules = Class.forName("xaero.hud.module.ModuleManager", false, cl).getMethod("getModules");
        Class<?> module = Class.forName("xaero.hud.module.HudModule", false, cl);
        getId = module.getMethod("getId");
        getPushState = module.getMethod("getPushState");
        getCurrentSession = module.getMethod("getCurrentSession");
        sessionActive = Class.forName("xaero.hud.module.ModuleSession", false, cl).getMethod("isActive");
        Class<?> state = Class.forName("xaero.hud.pushbox.PushboxHandler$State", false, cl);
        stateX = state.getField("x");
        stateY = state.getField("y");
        stateW = state.getField("w");
        stateH = state.getField("h");
    }

    /**
     * Where Xaero's saved settings place the minimap on screen, or {@code null}.
     *
     * <p>The settings file is read again at most every five seconds.
     */
    static HudPanel.Rect saved(int sw, int sh, int w, int h) {
        long now = System.currentTimeMillis();
        // readAt starts at 0, so the first call always reads. A null result is also kept for the
        // five seconds.
        if (now - readAt > 5_000) {
            readAt = now;
            saved = read();
        }
        if (saved == null) {
            return null;
        }
        int x = saved[0], y = saved[1];
        boolean centered = saved[2] != 0, fromRight = saved[3] != 0, fromBottom = saved[4] != 0;
        // Centered places x as an offset from the screen centre. Example: sw=1920, x=10, w=200
        // gives 960 + 10 - 100 = 870. fromRight measures x from the right edge to the minimap's
        // right side.
        int left = centered ? sw / 2 + x - w / 2 : (fromRight ? sw - x - w : x);
        // A saved value can also be from a different resolution; keep it on the screen.
        int top = fromBottom ? sh - y - h : y;
        // Clamps the right edge first and then the left edge, so a minimap wider than the screen
        // ends at 0.
        left = Math.max(0, Math.min(sw - w, left));
        top = Math.max(0, Math.min(sh - h, top));
        return new HudPanel.Rect(left, top, w, h);
    }

    private static long readAt;

    /** {@code x, y, centered, fromRight, fromBottom} of the minimap module, or {@code null}. */
    private static int[] read() {
        Path dir = Platform.configDir();
        // The first file with a minimap module line wins.
        for (String name : new String[] {"xaerohud.txt", "xaerominimap.txt"}) {
            Path f = dir.resolve(name);
            if (!Files.isRegularFile(f)) {
                continue;
            }
            try {
                for (String line : Files.readAllLines(f, StandardCharsets.UTF_8)) {
                    if (!line.startsWith("module;") || !line.contains(":minimap;")) {
                        continue;
                    }
                    // Keys missing from the line keep 0 or false, which means a plain left and top
                    // offset.
                    int[] out = new int[5];
                    // The line is split into ;-separated key=value parts; parts without '=', such
                    // as the leading "module", are skipped.
                    for (String part : line.split(";")) {
                        int eq = part.indexOf('=');
                        if (eq < 0) {
                            continue;
                        }
                        String k = part.substring(0, eq), v = part.substring(eq + 1);
                        switch (k) {
                            case "x" -> out[0] = Integer.parseInt(v);
                            case "y" -> out[1] = Integer.parseInt(v);
                            case "centered" -> out[2] = Boolean.parseBoolean(v) ? 1 : 0;
                            case "fromRight" -> out[3] = Boolean.parseBoolean(v) ? 1 : 0;
                            case "fromBottom" -> out[4] = Boolean.parseBoolean(v) ? 1 : 0;
                            default -> {}
                        }
                    }
                    return out;
                }
            } catch (Exception e) {
                // A bad number in the first file returns null at once, without trying the second
                // file.
                return null; // unreadable or malformed
            }
        }
        return null;
    }
}
