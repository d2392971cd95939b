/*
 * Manages shareable config files, one JSON file each, in a velratro/configs folder under the
 * Fabric config directory. read is the shared gate: a file counts only if it has a primitive name
 * and a modules object, and list, install and applyToDraft all go through it. create writes the
 * current Draft values, while applyToDraft pushes a file's values back into Draft rather than into
 * live modules. File names come from sanitize and freeName, so a new, installed or exported file
 * never overwrites an existing one.
 */
package com.velratro.config;

import com.velratro.module.Module;
import com.velratro.module.ModuleManager;
import com.velratro.module.Setting;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

/** Пользовательские конфиги на диске: config/velratro/configs/*.json — по файлу на конфиг. */
public final class ConfigStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Папка конфигов; создаётся при обращении. */
    public static Path dir() {
        Path dir = FabricLoader.getInstance().getConfigDir().resolve("velratro").resolve("configs");
        // Creation errors are swallowed; if the folder cannot be made, later file operations fail
        // on their own and list returns an empty result.
        try { Files.createDirectories(dir); } catch (IOException ignored) { }
        return dir;
    }

    /** Автор из файла, если это допустимый ник, иначе пустая строка. */
    static String authorOf(JsonObject root) {
        if (!root.has("author") || !root.get("author").isJsonPrimitive()) return "";
        String author = root.get("author").getAsString();
        // Uses the same pattern as Accounts.valid; any other value, such as a 2-letter or
        // 17-letter name, yields "" so install leaves the field out.
        return author.matches("[A-Za-z0-9_]{3,16}") ? author : "";
    }

    /** Все доступные конфиги из папки, по алфавиту. Файлы без распознаваемой структуры пропускаются. */
    public static List<Entry> list() {
        List<Entry> out = new ArrayList<>();
        // The glob filters only by extension, and directory order is unspecified, hence the sort
        // below.
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir(), "*.json")) {
            for (Path file : files) {
                try {
                    JsonObject root = read(file);
                    // read has already checked name and modules, so these lookups hold; the count
                    // is the number of keys in modules, including ids that no current module uses.
                    out.add(new Entry(file, root.get("name").getAsString(),
                        root.getAsJsonObject("modules").size(), authorOf(root)));
                } catch (Exception ignored) { } // мусор не рушит весь список
            }
        } catch (IOException ignored) { }
        // The comparison ignores case, so "alpha" sorts before "Beta".
        out.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
        return out;
    }

    /** Прочитать конфиг-файл и убедиться, что это именно конфиг velratro. */
    public static JsonObject read(Path file) throws IOException {
        // Malformed text throws JsonParseException and a non-object top level throws
        // IllegalStateException; both escape as unchecked exceptions, which install converts.
        JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        if (!root.has("name") || !root.get("name").isJsonPrimitive()
            || !root.has("modules") || !root.get("modules").isJsonObject())
            throw new IOException("Это не конфиг velratro");
        return root;
    }

    /** Имя → безопасное имя файла: без путей и недопустимых в Windows символов. */
    public static String sanitize(String name) {
        // Trims, then replaces each path separator, Windows-reserved character and control
        // character with an underscore: " pvp/main: v2 " becomes "pvp_main_ v2". A blank name
        // becomes "config", and a longer result is cut to its first 40 characters.
        String base = name.trim().replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
        if (base.isEmpty()) base = "config";
        return base.length() > 40 ? base.substring(0, 40) : base;
    }

    /** Свободный путь {@code base.json}, а при коллизии — {@code base (2).json} и т.д.: не затираем чужое. */
    private static Path freeName(Path folder, String base) {
        Path file = folder.resolve(base + ".json");
        // Counts up from 2 until a name is unused: with pvp.json and pvp (2).json present, the
        // result is pvp (3).json.
        for (int n = 2; Files.exists(file); n++) file = folder.resolve(base + " (" + n + ").json");
        return file;
    }

    private static JsonElement draftValue(Setting setting) {
        // Values come from Draft rather than from the settings themselves, so a created config
        // records the draft state.
        if (setting instanceof Setting.Bool) return new JsonPrimitive(Draft.bool((Setting.Bool) setting));
        if (setting instanceof Setting.Slider) return new JsonPrimitive(Draft.slider((Setting.Slider) setting));
        if (setting instanceof Setting.Mode) return new JsonPrimitive(Draft.mode((Setting.Mode) setting));
        if (setting instanceof Setting.Key) return new JsonPrimitive(Draft.key((Setting.Key) setting));
        return null; // неизвестный вид настройки — не сохраняется
    }

    /** Создать конфиг из текущего черновика; автор — текущий ник игрока. */
    public static Path create(String name) throws IOException {
        JsonObject root = new JsonObject();
        root.addProperty("name", name.trim());
        root.addProperty("version", 1);
        // Stored without validation; authorOf checks it only when the file is read back.
        root.addProperty("author", class_310.method_1551().method_1548().method_1676());
        JsonObject modules = new JsonObject();
        for (Module module : ModuleManager.MODULES) {
            JsonObject mod = new JsonObject();
            JsonObject sets = new JsonObject();
            mod.addProperty("enabled", Draft.enabled(module));
            for (Setting setting : module.settings) {
                JsonElement value = draftValue(setting);
                if (value != null) sets.add(setting.id, value);
            }
            mod.add("settings", sets);
            modules.add(module.id, mod);
        }
        root.add("modules", modules);
        // The JSON keeps the trimmed name as typed, while the file name uses the sanitized form.
        Path file = freeName(dir(), sanitize(name));
        Files.writeString(file, GSON.toJson(root));
        return file;
    }

    /** Экспорт = копия файла конфига в указанную папку под свободным именем. */
    public static Path export(Entry entry, Path target) throws IOException {
        Path out = freeName(target, sanitize(entry.name));
        // Files.copy without options fails if the target exists, which freeName rules out
        // beforehand; the bytes are copied unchanged.
        Files.copy(entry.file, out);
        return out;
    }

    /** Установить конфиг по пути: валидирует и копирует в папку velratro/configs. */
    public static Entry install(Path source) throws IOException {
        JsonObject root;
        try {
            root = read(source);
        } catch (JsonParseException | IllegalStateException e) {
            throw new IOException("Файл не похож на конфиг velratro");
        }
        Path target = freeName(dir(), sanitize(root.get("name").getAsString()));
        // Переписываем только известные поля: name, version, author, modules
        JsonObject out = new JsonObject();
        out.addProperty("name", root.get("name").getAsString());
        out.addProperty("version", 1);
        String author = authorOf(root);
        if (!author.isEmpty()) out.addProperty("author", author);
        // The modules object is taken as is; its values are checked only when applyToDraft reads
        // them.
        out.add("modules", root.getAsJsonObject("modules"));
        Files.writeString(target, GSON.toJson(out));
        // The entry carries the name from the file, not the sanitized file name, matching what
        // list shows.
        return new Entry(target, root.get("name").getAsString(), root.getAsJsonObject("modules").size(), author);
    }

    public static void delete(Entry entry) throws IOException {
        // A file that is already gone is not an error.
        Files.deleteIfExists(entry.file);
    }

    /** Применить файл к черновику столько, сколько удалось: плохие значения пропускаются, не рушат остальное.
     *  @return сколько модулей реально встретились в файле */
    public static int applyToDraft(Path file) throws IOException {
        // Fails the same way read does for a missing or non-conforming file; after that, each
        // value is checked before use.
        JsonObject modules = read(file).getAsJsonObject("modules");
        int loaded = 0;
        for (Module module : ModuleManager.MODULES) {
            if (!modules.has(module.id) || !modules.get(module.id).isJsonObject()) continue;
            JsonObject mod = modules.getAsJsonObject(module.id);
            // The module is counted as soon as its section is an object, even if none of its
            // values end up applied.
            loaded++;
            if (mod.has("enabled") && mod.get("enabled").isJsonPrimitive())
                Draft.setEnabled(module, mod.get("enabled").getAsBoolean());
            if (!mod.has("settings") || !mod.get("settings").isJsonObject()) continue;
            JsonObject sets = mod.getAsJsonObject("settings");
            for (Setting setting : module.settings) {
                if (!sets.has(setting.id) || !sets.get(setting.id).isJsonPrimitive()) continue;
                JsonPrimitive value = sets.getAsJsonPrimitive(setting.id);
                try {
                    // A value is applied only when its JSON kind matches the setting's kind; a
                    // Mode index must also lie in range, so with three modes a stored 3 or -1 is
                    // skipped, and any mismatch is skipped silently.
                    if (setting instanceof Setting.Bool && value.isBoolean())
                        Draft.set((Setting.Bool) setting, value.getAsBoolean());
                    else if (setting instanceof Setting.Slider && value.isNumber())
                        Draft.set((Setting.Slider) setting, value.getAsDouble());
                    else if (setting instanceof Setting.Mode && value.isNumber()
                        && value.getAsInt() >= 0 && value.getAsInt() < ((Setting.Mode) setting).modes.length)
                        Draft.set((Setting.Mode) setting, value.getAsInt());
                    else if (setting instanceof Setting.Key && value.isNumber())
                        Draft.set((Setting.Key) setting, value.getAsInt());
                } catch (RuntimeException ignored) { } // битое значение пропускается
            }
        }
        // Modules absent from the file are left untouched in the draft.
        return loaded;
    }

    private ConfigStore() {
    }

    /** Запись о конфиге: файл, имя, число модулей, автор. */
    public record Entry(Path file, String name, int modules, String author) {
    }
}
