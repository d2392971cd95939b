/*
 * Runs timed emote animations keyed by lower-cased player name. play() records an entry for the
 * player in field_1724 through start(), can switch the camera mode and forwards the emote to
 * Activity, while the static start() can add an entry for any name. Each tick opens EmoteWheel
 * when the wheel key goes down, drops expired entries, ends the own emote on movement keys (with
 * stopOnMove), on field_6235 above zero or on deactivation, and restores the saved camera mode
 * afterwards. pose() finds an entity's entry through playing(), which hides other players unless
 * shown, and lets animate() set the model part fields from the elapsed time.
 */
package com.velratro.module;

import com.velratro.gui.EmoteWheel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1657;
import net.minecraft.class_310;
import net.minecraft.class_5498;
import net.minecraft.class_630;

/** Эмоции: колесо выбора по клавише, свои и видимые чужие эмоции, короткая анимация, камера. */
public final class Emotes extends Module {
    public static Emotes INSTANCE;
    /**
     * Emote ids are indices into this array; animate() has explicit cases for 0 to 8, and every
     * other id, including 9, falls to its default branch.
     */
    public static final String[] NAMES = {"Привет","Танец","Хлопки","Поклон","Дэб","Победа","Задумался","Крутой танец","Зомби","Пожимает плечами"};
    public final Setting.Combo wheel = new Setting.Combo("wheel", "Колесо эмоций (держать)", 66);
    public final Setting.Bool[] enabledEmotes = new Setting.Bool[NAMES.length];
    public final Setting.Slider duration = new Setting.Slider("duration", "Длительность, сек", 2, 15, 1, 4);
    public final Setting.Bool camera = new Setting.Bool("camera", "Камера от третьего лица на время эмоции", true);
    public final Setting.Bool stopOnMove = new Setting.Bool("stopOnMove", "Прекращать при движении", true);
    public final Setting.Bool others = new Setting.Bool("others", "Показывать эмоции других", true);
    public final Setting.Bool send = new Setting.Bool("send", "Другие видят мои эмоции", true);

    /**
     * Both times are System.currentTimeMillis() values; end is start plus the duration.
     */
    private record Playing(int emote, long start, long end) {}
    /**
     * Static, so entries for every name are shared by all callers; keys are always lower-cased
     * with Locale.ROOT.
     */
    private static final Map<String, Playing> PLAYING = new ConcurrentHashMap<>();
    /**
     * before holds the camera mode replaced by play(), or null when there is nothing to restore;
     * wheelWas is the held state from the previous tick.
     */
    private class_5498 before; private boolean wheelWas;

    public Emotes() {
        super("emotes", "Emotes", "Эмоции с колесом выбора по клавише", "users");
        INSTANCE = this;
        keybind.key = -1;
        settings.add(wheel); settings.add(duration); settings.add(camera); settings.add(stopOnMove); settings.add(send); settings.add(others);
        settings.add(new Setting.Section("КАКИЕ ЭМОЦИИ В КОЛЕСЕ"));
        // Only the first eight emotes start enabled, so indices 8 and 9 are off by default.
        for (int i = 0; i < NAMES.length; i++) { enabledEmotes[i] = new Setting.Bool("emote"+i, NAMES[i], i < 8); settings.add(enabledEmotes[i]); }
        finishSettings();
    }
    /**
     * Returns the enabled indices in ascending order, and an empty list when none are enabled.
     */
    public List<Integer> chosen() { List<Integer> out = new ArrayList<>(); for (int i = 0; i < NAMES.length; i++) if (enabledEmotes[i].value) out.add(i); return out; }

    public void play(int emote) {
        class_310 mc = class_310.method_1551(); if (mc.field_1724 == null || emote < 0 || emote >= NAMES.length) return;
        start(mc.field_1724.method_5477().getString(), emote, duration.value);
        // The replaced mode is kept only when method_31034() is true for it, and tick() puts it
        // back once the own entry is gone.
        if (camera.value && mc.field_1690.method_31044().method_31034()) { before = mc.field_1690.method_31044(); mc.field_1690.method_31043(class_5498.field_26666); }
        if (send.value && Activity.INSTANCE != null) Activity.INSTANCE.sendEmote(emote);
    }
    /**
     * A later call for the same name replaces the earlier entry; for example 4 seconds started at
     * 10000 ms gives end 14000 (fractions of a millisecond are truncated).
     */
    public static void start(String name, int emote, double seconds) { long now = System.currentTimeMillis(); PLAYING.put(name.toLowerCase(Locale.ROOT), new Playing(emote, now, now + (long)(seconds * 1000))); }
    private void stop(String name) { PLAYING.remove(name.toLowerCase(Locale.ROOT)); }

    @Override public void tick() {
        // Without a player, all entries and the saved camera mode are dropped without restoring
        // anything.
        class_310 mc = class_310.method_1551(); if (mc.field_1724 == null) { PLAYING.clear(); before = null; return; }
        boolean held = isActive() && KeyInput.isDown(mc.method_22683(), wheel.key);
        // Opening only on the change from not held to held keeps a held key from reopening the
        // wheel each tick, and nothing opens while field_1755 is set.
        if (held && !wheelWas && mc.field_1755 == null) mc.method_1507(new EmoteWheel());
        wheelWas = held;
        // Expiry uses a strict comparison, so an entry still plays at exactly its end time.
        long now = System.currentTimeMillis(); PLAYING.values().removeIf(p -> now > p.end);
        String me = mc.field_1724.method_5477().getString();
        if (PLAYING.containsKey(me.toLowerCase(Locale.ROOT))) {
            boolean moved = stopOnMove.value && (mc.field_1690.field_1894.method_1434() || mc.field_1690.field_1881.method_1434() || mc.field_1690.field_1913.method_1434() || mc.field_1690.field_1849.method_1434() || mc.field_1690.field_1903.method_1434() || mc.field_1690.field_1886.method_1434());
            // Stopping removes the entry, so the camera is restored on the following tick by the
            // else branch below.
            if (moved || mc.field_1724.field_6235 > 0 || !isActive()) stop(me);
        } else if (before != null) { mc.field_1690.method_31043(before); before = null; }
    }

    /** Накладывает позу текущей эмоции на части модели игрока с данным id сущности. */
    public static void pose(int entity, class_630 body, class_630 head, class_630 leftArm, class_630 rightArm, class_630 leftLeg, class_630 rightLeg) {
        class_310 mc = class_310.method_1551();
        // Returns early when no emote plays, when field_1687 is null or when the id does not
        // resolve to a class_1657.
        if (PLAYING.isEmpty() || mc.field_1687 == null || !(mc.field_1687.method_8469(entity) instanceof class_1657 player)) return;
        Playing p = playing(player); if (p == null) return;
        // Elapsed seconds; 1500 ms after the start gives t = 1.5.
        double t = (System.currentTimeMillis() - p.start) / 1000.0;
        animate(p.emote, t, body, head, leftArm, rightArm, leftLeg, rightLeg);
    }

    static boolean isPlaying(class_1657 player) { return playing(player) != null; }
    private static Playing playing(class_1657 player) {
        Emotes m = INSTANCE;
        if (PLAYING.isEmpty() || m == null || !m.isActive()) return null;
        Playing p = PLAYING.get(player.method_5477().getString().toLowerCase(Locale.ROOT));
        if (p == null) return null;
        class_310 mc = class_310.method_1551();
        // The own player always passes; others need the others setting and WorldVisuals.seen to
        // both be true.
        if (player != mc.field_1724 && (!m.others.value || !WorldVisuals.seen(player))) return null;
        return p;
    }
    public static void animate(int e, double t, class_630 body, class_630 head, class_630 leftArm, class_630 rightArm, class_630 leftLeg, class_630 rightLeg) {
        // s and c cycle at 8 radians per second, about 0.79 s per cycle, and slow at 3 radians per
        // second.
        float s = (float)Math.sin(t * 8), c = (float)Math.cos(t * 8), slow = (float)Math.sin(t * 3), pi = 3.1415927F;
        switch (e) {
            case 0 -> { leftArm.field_3654 = 0; leftArm.field_3674 = 2.5F + s * .45F; body.field_3674 = .1F; }
            case 1 -> { leftArm.field_3654 = -1.2F + s; rightArm.field_3654 = -1.2F - s; leftLeg.field_3654 = c * .5F; rightLeg.field_3654 = -c * .5F; body.field_3674 = s * .2F; head.field_3675 = s * .25F; }
            // clap stays between 0 and 0.45, so the two arms move symmetrically apart and back.
            case 2 -> { float clap = Math.abs(s) * .45F; leftArm.field_3654 = rightArm.field_3654 = -1.4F; leftArm.field_3675 = -.1F - clap; rightArm.field_3675 = .1F + clap; }
            // The sine argument is capped at pi, so bow rises to 0.9 near t = 0.98 s and returns
            // to 0 by about 1.96 s, then stays there; for t = 0.5, bow = sin(0.8) * 0.9 ≈ 0.65.
            // The += and -= lines add to the parts' existing values instead of replacing them.
            case 3 -> { float bow = (float)Math.max(0, Math.sin(Math.min(pi, t * 1.6))) * .9F; head.field_3654 = bow; body.field_3654 = bow; leftArm.field_3654 = rightArm.field_3654 = bow * .8F; head.field_3655 = -bow * 3; body.field_3655 = -bow * 7; body.field_3656 += bow * 2; leftArm.field_3655 -= bow * 5; rightArm.field_3655 -= bow * 5; }
            case 4 -> { leftArm.field_3654 = -1.8F; leftArm.field_3675 = -.9F; rightArm.field_3654 = -.3F; rightArm.field_3674 = -2.2F; body.field_3654 = .5F; body.field_3675 = -.5F; }
            case 5 -> { leftArm.field_3674 = 2.7F + s * .2F; rightArm.field_3674 = -2.7F - s * .2F; leftArm.field_3654 = rightArm.field_3654 = 0; body.field_3654 = -.35F; }
            case 6 -> { leftArm.field_3654 = -2F; leftArm.field_3675 = -.55F; rightArm.field_3654 = -.9F; rightArm.field_3675 = 1.2F; body.field_3654 = .2F; body.field_3674 = slow * .18F; }
            // max(0, c) and max(0, -c) are never both positive, so only one leg is raised at a
            // time.
            case 7 -> { leftArm.field_3674 = 1.5F + s * .9F; rightArm.field_3674 = -1.5F + s * .9F; leftArm.field_3654 = rightArm.field_3654 = 0; leftLeg.field_3674 = Math.max(0, c) * .4F; rightLeg.field_3674 = -Math.max(0, -c) * .4F; head.field_3675 = c * .35F; body.field_3675 = -c * .35F; }
            case 8 -> { leftArm.field_3654 = -pi / 2F + slow * .12F; rightArm.field_3654 = -pi / 2F - slow * .12F; leftArm.field_3675 = rightArm.field_3675 = 0; body.field_3674 = slow * .35F; leftLeg.field_3654 = s * .3F; rightLeg.field_3654 = -s * .3F; }
            default -> { float clap = (float)Math.abs(Math.sin(t * 3)); leftArm.field_3654 = rightArm.field_3654 = -.5F; leftArm.field_3674 = .5F + clap * .35F; rightArm.field_3674 = -.5F - clap * .35F; body.field_3674 = clap * .2F; }
        }
    }
}
