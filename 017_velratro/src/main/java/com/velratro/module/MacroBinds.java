package com.velratro.module;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

/** Макросы: клавиша + текст; по нажатию клавиши текст уходит в чат (или как команда).
 *  Хранятся в отдельном файле velratro-binds.json. */
public final class MacroBinds {

    public record Macro(int key, String text) {}

    /**
     * The file is read lazily, once. A malformed entry is skipped and the other entries are kept;
     * the file is not read again.
     */
    private static List<Macro> list;
    /** Клавиши, которые сейчас удерживаются — чтобы отправить один раз на нажатие. */
    private static final Set<Integer> held = new HashSet<>();

    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("velratro-binds.json");
    }

    public static List<Macro> all() {
        if (list == null) {
            list = new ArrayList<>();
            try {
                if (Files.exists(file())) {
                    JsonArray a = JsonParser.parseString(Files.readString(file())).getAsJsonArray();
                    for (var e : a) {
                        try {
                            JsonObject o = e.getAsJsonObject();
                            list.add(new Macro(o.get("key").getAsInt(), o.get("text").getAsString()));
                        } catch (Exception ex) {
                            System.err.println("[velratro] Не прочитан бинд: " + ex);
                        }
                    }
                }
            } catch (Exception e) {
                System.err.println("[velratro] Не прочитаны бинды: " + e);
            }
        }
        return list;
    }

    public static void add(int key, String text) {
        // Text is trimmed before storing. Every change rewrites the whole file.
        all().add(new Macro(key, text.trim()));
        save();
    }

    public static void remove(Macro m) { all().remove(m); save(); }
    public static void clear() { all().clear(); save(); }

    private static void save() {
        JsonArray a = new JsonArray();
        for (Macro m : all()) {
            JsonObject o = new JsonObject();
            o.addProperty("key", m.key());
            o.addProperty("text", m.text());
            a.add(o);
        }
        try {
            Files.writeString(file(), a.toString());
        } catch (Exception e) {
            System.err.println("[velratro] Не сохранены бинды: " + e);
        }
    }

    /** Отправить текст макроса: команду или обычное сообщение (после RuCommands.convert). */
    public static void send(String t) {
        class_310 mc = class_310.method_1551();
        // Nothing is sent without a player or for blank text.
        if (mc.field_1724 == null || t.isBlank()) return;
        // Conversion runs after trimming and before the slash check.
        t = RuCommands.convert(t.trim());
        if (t.startsWith("/")) {
            // Команды уходят только после проверки GameHelpers.SafeCommands.
            if (GameHelpers.SafeCommands.allow(t))
                mc.field_1724.field_3944.method_45730(t.substring(1));
        } else {
            mc.field_1724.field_3944.method_45729(t);
        }
    }

    /** Вызывать каждый тик: шлём привязанное к только что нажатой клавише. */
    public static void tick(class_310 mc) {
        if (mc.method_22683() == null) return;
        for (Macro m : all()) {
            if (!KeyInput.isDown(mc.method_22683(), m.key())) {
                // Releasing the key clears it from held, arming the next press.
                held.remove(m.key());
                continue;
            }
            if (held.contains(m.key())) continue;
            // Не слать макрос, пока открыт экран или нет игрока. Состояние клавиши
            // всё равно запоминаем, чтобы без нового нажатия макрос не сработал.
            if (mc.field_1755 != null || mc.field_1724 == null) { held.add(m.key()); continue; }
            // Шлём всё, что привязано к этой клавише (их может быть несколько).
            for (Macro mm : all()) if (mm.key() == m.key()) send(mm.text());
            held.add(m.key());
        }
    }
}
