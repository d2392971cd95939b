/*
 * Exchanges cosmetic data with other players as JSON. collect fills an outgoing object with a
 * hashed world tag, the settings of each worn cosmetic module, and the player's own phrase and
 * graffiti. receive reads the peers object of a reply into worn, replaces other players' graffiti
 * in FxEffects.GRAFFITI and updates their phrases. has and draw let a renderer check whether a
 * peer wears a module and run its render with that peer's settings swapped in. phrases and placed
 * keep state between replies, so repeated data does not restart a phrase or a graffiti timer.
 */
package com.velratro.module;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_642;
import net.minecraft.class_746;

// Обмен косметикой с другими игроками: сбор своих настроек, фраз и граффити
// и применение чужих при отрисовке
public final class PeerCosmetics {

    /**
     * Maps a peer name in lower case to that peer's cos object. receive replaces the whole map
     * each time, so a reply with no peers clears it.
     */
    private static Map<String, JsonObject> worn = Map.of();
    // Последний seq фразы по владельцу
    private static final Map<String, Long> phrases = new HashMap<>();
    // Время начала чужих граффити по ключу метки, в нашем nanoTime
    private static final Map<String, Long> placed = new HashMap<>();

    private static Module[] parts() {
        return new Module[]{
                Cape.INSTANCE, Wings.INSTANCE, Nimb.INSTANCE, Aura.INSTANCE,
                WorldVisuals.ChinaHat.INSTANCE, Backpack.INSTANCE, Pet.INSTANCE
        };
    }

    // Настройки внешнего вида, которые передаются другим (без self/others/firstPerson)
    private static boolean look(Setting setting) {
        if (setting.id.equals("self") || setting.id.equals("others")) return false;
        if (setting.id.equals("firstPerson")) return false;
        return setting instanceof Setting.Bool || setting instanceof Setting.Mode || setting instanceof Setting.Slider;
    }

    /**
     * The first Bool setting with id self decides; a module without one counts as worn whenever it
     * is active.
     */
    private static boolean wears(Module m) {
        if (m == null || !m.isActive()) return false;
        for (Setting setting : m.settings) {
            if (setting.id.equals("self") && setting instanceof Setting.Bool self) return self.value;
        }
        return true;
    }

    // Метка мира добавляется всегда; косметика, фраза и граффити — только если включена отправка
    static void collect(Activity act, class_310 mc, JsonObject data) {
        var world = here(mc);
        if (world != null)
            data.addProperty("w", world);
        // Without field_1724 there is no own name to match phrases and graffiti against, so only
        // the world tag goes out.
        if (mc.field_1724 == null) return;
        var name = mc.field_1724.method_5477().getString();
        if (act.shareCos.index > 0) {
            data.addProperty("cosFor", act.shareCos.index);
            var cos = new JsonObject();
            for (Module m : parts()) {
                if (!wears(m)) continue;
                var part = new JsonObject();
                for (Setting setting : m.settings) {
                    if (!look(setting)) continue;
                    if (setting instanceof Setting.Bool bool)
                        part.addProperty(setting.id, bool.value ? 1 : 0);
                    else if (setting instanceof Setting.Mode mode)
                        part.addProperty(setting.id, mode.index);
                    else
                        // слайдер передаётся в сотых
                        part.addProperty(setting.id, Math.round(((Setting.Slider) setting).value * 100));
                }
                // A worn module is added even if none of its settings passed look, as an empty
                // object.
                cos.add(m.id, part);
            }
            data.add("cos", cos);
            // age — сколько прошло с создания фразы в мс, nanoTime разных машин не сравнимы
            long now = System.nanoTime();
            // JsonObject.add replaces an existing member, so if several phrases belong to this
            // player, only the last in the list is sent.
            for (var phrase : FxEffects.PHRASES) {
                if (!phrase.owner().equals(name)) continue;
                var out = new JsonObject();
                out.addProperty("t", phrase.text());
                // seq is the creation time in milliseconds; the receiver compares it only for
                // equality, to tell a new phrase from a repeat.
                out.addProperty("seq", phrase.created() / 1_000_000L);
                out.addProperty("age", (now - phrase.created()) / 1_000_000L);
                out.addProperty("d", Math.round(phrase.duration() * 1000));
                out.addProperty("th", phrase.theme());
                out.addProperty("an", phrase.anim());
                out.addProperty("sz", Math.round(phrase.size()));
                out.addProperty("g", phrase.glow() ? 1 : 0);
                out.addProperty("ca", phrase.colorAnim() ? 1 : 0);
                out.addProperty("cs", Math.round(phrase.colorSpeed()));
                data.add("phrase", out);
            }
        }
        // Граффити шлются только вместе с меткой мира, не больше 10
        if (act.shareGraf.index > 0 && world != null) {
            data.addProperty("grafFor", act.shareGraf.index);
            var marks = new JsonArray();
            long now = System.nanoTime();
            for (var m : FxEffects.GRAFFITI) {
                if (!m.owner().equals(name) || marks.size() >= 10) continue;
                var one = new JsonArray();
                // Twelve numbers in a fixed order that receive reads back by index. The last is
                // the seconds left: a duration of 30 with the mark made 12 s ago gives 18, and
                // this value may go below zero.
                double[] fields = {
                        m.pos().field_1352, m.pos().field_1351, m.pos().field_1350,
                        m.face().method_10146(), m.image(), m.theme(), m.size() * 100,
                        m.alpha(), m.colorAnim() ? 1 : 0, m.colorSpeed(), m.duration(),
                        m.duration() - (now - m.created()) / 1_000_000_000.0
                };
                for (double field : fields)
                    one.add(field);
                marks.add(one);
            }
            data.add("graf", marks);
        }
    }

    // Метка мира: хэш адреса сервера и измерения вместо самого адреса
    private static String here(class_310 mc) {
        class_642 entry = mc.method_1558();
        if (mc.field_1687 == null || entry == null || entry.field_3761 == null) return null;
        try {
            var digest = MessageDigest.getInstance("SHA-256")
                    .digest((entry.field_3761.toLowerCase(Locale.ROOT) + "|" + mc.field_1687.method_27983())
                            .getBytes(StandardCharsets.UTF_8));
            // Only the first 16 of the 32 digest bytes are kept, which gives 32 hex characters.
            return HexFormat.of().formatHex(digest, 0, 16);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * If Activity.INSTANCE is null or showCos is off, no peer is read, yet the steps after the
     * loop still run: worn empties, placed clears and every other player's graffiti is removed.
     */
    static void receive(JsonObject data) {
        var out = new HashMap<String, JsonObject>();
        var marks = new ArrayList<FxEffects.GraffitiMark>();
        // Новые времена начала граффити; уже известные метки сохраняют своё
        var starts = new HashMap<String, Long>();
        var active = Activity.INSTANCE != null && Activity.INSTANCE.showCos.value;
        long now = System.nanoTime();
        if (active && data.has("peers") && data.get("peers").isJsonObject())
            for (var entry : data.getAsJsonObject("peers").entrySet()) {
                // A malformed peer is skipped from the point of failure; anything already stored
                // for it, such as its cos or earlier graffiti from the same list, stays.
                try {
                    var rawName = entry.getKey();
                    var owner = rawName.toLowerCase(Locale.ROOT);
                    var body = entry.getValue().getAsJsonObject();
                    if (body.has("cos"))
                        out.put(owner, body.getAsJsonObject("cos"));
                    if (body.has("phrase"))
                        phrase(rawName, body.getAsJsonObject("phrase"), now);
                    if (body.has("graf"))
                        for (var element : body.getAsJsonArray("graf")) {
                            var a = element.getAsJsonArray();
                            // A list with fewer than 12 numbers throws on a.get and drops the rest
                            // of that peer.
                            double[] f = new double[12];
                            for (int i = 0; i < f.length; i++)
                                f[i] = a.get(i).getAsDouble();
                            var duration = Math.max(1.0, Math.min(120.0, f[10]));
                            var left = Math.max(0.0, Math.min(duration, f[11]));
                            var key = owner + ":" + f[0] + ":" + f[1] + ":" + f[2];
                            // для новой метки начало восстанавливается по оставшемуся времени
                            long start = placed.getOrDefault(key, now - (long) ((duration - left) * 1e9));
                            // Example: with a duration of 30 and 18 s left, a new mark's start is
                            // set 12 s before now. A known key keeps its stored start, so repeated
                            // replies do not move its timer.
                            starts.put(key, start);
                            // Network values are clamped: image and theme to their array bounds,
                            // size (sent ×100) to 0.5–3 and alpha to 20–100; f[8] above 0 turns
                            // colorAnim on.
                            marks.add(new FxEffects.GraffitiMark(
                                    new class_243(f[0], f[1], f[2]), class_2350.method_10143((int) f[3]),
                                    clamp((int) f[4], Graffiti.IMAGES.length),
                                    clamp((int) f[5], FxEffects.THEME10.length),
                                    Math.max(0.5, Math.min(3.0, f[6] / 100)),
                                    Math.max(20.0, Math.min(100.0, f[7])),
                                    f[8] > 0, f[9], start, duration, rawName
                            ));
                        }
                } catch (RuntimeException ignored) {
                }
            }
        worn = out;
        // Метки, которых больше нет в ответе, забываются
        placed.clear();
        placed.putAll(starts);
        // Свои граффити остаются, чужие заменяются пришедшими
        class_746 player = class_310.method_1551().field_1724;
        // With no player the own name is empty, so the removeIf below drops every mark not owned
        // by an empty name.
        var mine = player == null ? "" : player.method_5477().getString();
        FxEffects.GRAFFITI.removeIf(m -> !m.owner().equals(mine));
        FxEffects.GRAFFITI.addAll(marks);
    }

    private static void phrase(String owner, JsonObject p, long now) {
        var seq = p.get("seq").getAsLong();
        var prev = phrases.put(owner, seq);
        // Та же фраза, перерисовывать нечего
        if (Long.valueOf(seq).equals(prev)) return;
        var text = p.get("t").getAsString();
        // d arrives in milliseconds: 4500 becomes 4.5 s, and any value is held to 1–15 s.
        double duration = Math.max(1, Math.min(15, p.get("d").getAsDouble() / 1000));
        // Only one phrase per owner is kept; the old one is removed before the new one is added.
        FxEffects.PHRASES.removeIf(m -> m.owner().equals(owner));
        // The start time is rebuilt as now minus age, so a phrase 2000 ms old shows as 2 s into
        // its duration; the text is cut to 40 characters.
        FxEffects.PHRASES.add(new FxEffects.PhraseMark(
                class_243.field_1353,
                text.substring(0, Math.min(40, text.length())),
                clamp(p.get("th").getAsInt(), FxEffects.THEME10.length),
                clamp(p.get("an").getAsInt(), Phrase.ANIMATIONS.length),
                Math.max(50, Math.min(300, p.get("sz").getAsDouble())),
                p.get("g").getAsInt() > 0, p.get("ca").getAsInt() > 0,
                p.get("cs").getAsDouble(), now - p.get("age").getAsLong() * 1_000_000L, duration, owner
        ));
    }

    // Индексы из сети ограничиваются размером массива
    private static int clamp(int value, int size) {
        // Example: clamp(12, 10) gives 9 and clamp(-3, 10) gives 0; with size 0 the result is 0.
        return Math.max(0, Math.min(size - 1, value));
    }

    static boolean has(String player, Module module) {
        var mine = worn.get(player.toLowerCase(Locale.ROOT));
        return mine != null && module != null && mine.has(module.id);
    }

    // На время отрисовки подставляются чужие настройки, в finally возвращаются свои
    static void draw(String player, Module module, Runnable render) {
        // Precondition: has must be true for this player and module. draw does not check, and a
        // missing entry can fail with NullPointerException before any setting is changed.
        var mine = worn.get(player.toLowerCase(Locale.ROOT));
        var cos = mine.getAsJsonObject(module.id);
        var restore = new ArrayList<Runnable>();
        for (var setting : module.settings) {
            if (!look(setting) || !cos.has(setting.id)) continue;
            int pc;
            try {
                pc = cos.get(setting.id).getAsInt();
            } catch (RuntimeException e) {
                // Own values already overwritten are put back before the error goes on.
                restore.forEach(Runnable::run);
                throw e;
            }
            // Mode indexes are clamped to the list of modes. Slider values arrive ×100, so 75
            // becomes 0.75, held between the slider's min and max.
            if (setting instanceof Setting.Bool bool) {
                var prev = bool.value;
                restore.add(() -> bool.value = prev);
                bool.value = pc > 0;
            } else if (setting instanceof Setting.Mode mode) {
                var prev = mode.index;
                restore.add(() -> mode.index = prev);
                mode.index = clamp(pc, mode.modes.length);
            } else {
                var slider = (Setting.Slider) setting;
                var prev = slider.value;
                restore.add(() -> slider.value = prev);
                slider.value = Math.max(slider.min, Math.min(slider.max, pc / 100.0));
            }
        }
        // finally puts back every overwritten value even when render throws, so the local player's
        // own settings survive any peer's draw.
        try {
            render.run();
        } finally {
            restore.forEach(Runnable::run);
        }
    }

    private PeerCosmetics() {
    }
}
