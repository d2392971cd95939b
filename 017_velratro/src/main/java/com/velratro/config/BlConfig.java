/*
 * Persists the client's GUI settings, offline account list and every module's state to one JSON
 * file in the Fabric config folder, and restores them at load. load first prepares module profiles
 * and the factory snapshot. It then reads sections in a fixed order: GUI keys, accounts, then for
 * each module its enabled flag, settings, extra data, migration and profiles. Afterwards two
 * migrations pull values from retired modules into CleanView and rewrite the file if either
 * changed anything. save rebuilds the whole document from current in-memory state and overwrites
 * the file; Accounts calls it after every account change.
 */
package com.velratro.config;

import com.velratro.menu.Backdrop;
import com.velratro.menu.MenuState;
import com.velratro.module.CleanView;
import com.velratro.module.Module;
import com.velratro.module.ModuleManager;
import com.velratro.module.Setting;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/** Конфиг клиента: velratro.json в папке конфигов. */
public final class BlConfig {
    /**
     * Only save uses this instance; pretty printing keeps the file readable for hand edits.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("velratro.json");
    }

    public static void load() {
        // Профили модулей создаются до снимка заводских значений
        for (Module module : ModuleManager.MODULES) module.profiles();
        // Runs before the existence check, so the snapshot is taken even on a first launch when no
        // file exists yet.
        Factory.remember();
        try {
            // Nothing is written here either, so defaults stay until the first save creates the
            // file.
            if (!Files.exists(file())) return;
            JsonObject all = JsonParser.parseString(Files.readString(file())).getAsJsonObject();

            JsonObject gui = obj(all, "gui");
            for (Setting setting : GuiSettings.ALL) {
                if (gui.has(setting.id)) setting.load(gui.get(setting.id));
            }
            // Keyed on the marker that save always writes, so this runs once for a file from
            // before the marker and never after the next save; it runs after the stored GUI
            // settings have loaded.
            if (!gui.has("blStyle")) GuiSettings.applyStyle(); // старый конфиг (до стиля «bl») — стилевые дефолты
            if (gui.has("lastPage") && gui.get("lastPage").isJsonPrimitive())
                GuiSettings.lastPage = gui.get("lastPage").getAsString();
            // The value is clamped into the category range: with five categories a stored 9
            // becomes 4 and -2 becomes 0; non-primitive values are skipped.
            if (gui.has("lastTab") && gui.get("lastTab").isJsonPrimitive())
                GuiSettings.lastTab = Math.max(0, Math.min(ModuleManager.CATEGORIES.length - 1, gui.get("lastTab").getAsInt()));
            Backdrop.load(gui);
            if (gui.has("vanillaMenu") && gui.get("vanillaMenu").isJsonPrimitive())
                MenuState.vanilla = gui.get("vanillaMenu").getAsBoolean();
            // Only the lower bound is enforced, so a negative value becomes 0.
            if (gui.has("previewScene") && gui.get("previewScene").isJsonPrimitive())
                GuiSettings.previewScene = Math.max(0, gui.get("previewScene").getAsInt());

            // The list is replaced only when the key holds an array, so a file without it keeps
            // whatever OFFLINE already held.
            if (all.has("accounts") && all.get("accounts").isJsonArray()) {
                Accounts.OFFLINE.clear();
                for (var el : all.getAsJsonArray("accounts")) Accounts.OFFLINE.add(el.getAsString());
            }
            // The name is taken as stored even when it is not in OFFLINE; Accounts.init falls back
            // to the launcher account in that case.
            if (all.has("activeAccount")) Accounts.active = all.get("activeAccount").getAsString();

            JsonObject modules = obj(all, "modules");
            for (Module module : ModuleManager.MODULES) {
                if (!modules.has(module.id)) continue;
                JsonObject mod = obj(modules, module.id);
                // Modules marked alwaysOn stay enabled even when the file says false.
                if (mod.has("enabled")) module.enabled = mod.get("enabled").getAsBoolean() || module.alwaysOn;
                JsonObject sets = obj(mod, "settings");
                for (Setting setting : module.settings) {
                    if (sets.has(setting.id)) setting.load(sets.get(setting.id));
                }
                if (mod.has("extra") && mod.get("extra").isJsonObject()) module.loadExtra(mod.getAsJsonObject("extra"));
                module.migrate(sets); // до загрузки профилей
                if (mod.has("profiles") && mod.get("profiles").isJsonObject())
                    module.profiles().load(mod.getAsJsonObject("profiles"));
            }
            // Настройки старых модулей rendertweaks/optimization вливаются в CleanView, затем конфиг пересохраняется
            if (migrateRenderTweaks(modules) | migrateClearScreen(modules)) save();
        } catch (Exception e) {
            // Any exception, such as malformed JSON or a value of the wrong type, stops reading at
            // that point; values assigned before it stay, the rest keep their defaults.
            System.err.println("[velratro] Не удалось прочитать конфиг, используются значения по умолчанию: " + e);
        }
    }

    /** Забрать значения бывшего модуля RenderTweaks в соответствующие настройки CleanView (тем же id). */
    private static boolean migrateRenderTweaks(JsonObject modules) {
        // Returns true whenever the old section exists, even if none of its keys matched, so load
        // then resaves the file.
        if (!modules.has("rendertweaks") || CleanView.INSTANCE == null) return false;
        CleanView cv = CleanView.INSTANCE;
        JsonObject old = obj(modules, "rendertweaks");
        JsonObject sets = obj(old, "settings");
        // Each listed CleanView setting reads from the old section under its own id, so only ids
        // the two modules share carry over.
        for (Setting s : new Setting[]{cv.fov, cv.distortion, cv.glintStrength, cv.glintSpeed, cv.damageTilt, cv.darkness}) {
            if (sets.has(s.id)) s.load(sets.get(s.id));
        }
        // This can only turn CleanView on; a disabled old module leaves CleanView's current state
        // alone.
        if (old.has("enabled") && old.get("enabled").getAsBoolean()) cv.enabled = true;
        if (old.has("extra") && old.get("extra").isJsonObject()) cv.loadExtra(old.getAsJsonObject("extra"));
        // Старый булев «darkness» в настройках CleanView: если включён — темнота сбрасывается в 0
        JsonObject cvSets = obj(obj(modules, "cleanview"), "settings");
        // Checks the raw JSON of CleanView's own section: a boolean darkness value of true maps to
        // 0.0, while a numeric value passes this test untouched.
        if (cvSets.has("darkness") && cvSets.get("darkness").isJsonPrimitive()
            && cvSets.getAsJsonPrimitive("darkness").isBoolean() && cvSets.get("darkness").getAsBoolean())
            cv.darkness.set(0.0);
        return true;
    }

    /** Переносит noToasts/noRecipeBook из старого модуля optimization в CleanView, если там их ещё нет. */
    private static boolean migrateClearScreen(JsonObject modules) {
        // Returns true only when it copied something; once a save has written both keys into
        // CleanView's section, later loads find them there and skip the rewrite.
        CleanView cv = CleanView.INSTANCE;
        if (cv == null || !modules.has("optimization")) return false;
        JsonObject csSets = obj(obj(modules, "optimization"), "settings");
        JsonObject cvSets = obj(obj(modules, "cleanview"), "settings");
        boolean any = false;
        // A value already present in CleanView's own section wins over the old module's.
        if (!cvSets.has("noToasts") && csSets.has("noToasts")) { cv.noToasts.load(csSets.get("noToasts")); any = true; }
        if (!cvSets.has("noRecipeBook") && csSets.has("noRecipeBook")) { cv.noRecipeBook.load(csSets.get("noRecipeBook")); any = true; }
        return any;
    }

    /**
     * The document is built from memory on every call and replaces the file, so keys not written
     * here do not survive the next save.
     */
    public static void save() {
        try {
            JsonObject all = new JsonObject();
            JsonObject gui = new JsonObject();
            JsonObject modules = new JsonObject();

            for (Setting setting : GuiSettings.ALL) gui.add(setting.id, setting.save());
            gui.addProperty("lastPage", GuiSettings.lastPage);
            gui.addProperty("blStyle", 1); // маркер: стилевые дефолты уже применены
            gui.addProperty("lastTab", GuiSettings.lastTab);
            gui.addProperty("previewScene", GuiSettings.previewScene);

            for (Module module : ModuleManager.MODULES) {
                JsonObject mod = new JsonObject();
                JsonObject sets = new JsonObject();
                mod.addProperty("enabled", module.enabled);
                for (Setting setting : module.settings) sets.add(setting.id, setting.save());
                mod.add("settings", sets);
                // A null result leaves the key out, and load skips extra data when the key is
                // absent.
                JsonObject extra = module.saveExtra();
                if (extra != null) mod.add("extra", extra);
                mod.add("profiles", module.profiles().save());
                modules.add(module.id, mod);
            }

            JsonArray accounts = new JsonArray();
            for (String name : Accounts.OFFLINE) accounts.add(name);
            all.add("accounts", accounts);
            all.addProperty("activeAccount", Accounts.active);

            Backdrop.save(gui);
            gui.addProperty("vanillaMenu", MenuState.vanilla);
            all.add("gui", gui);
            all.add("modules", modules);
            // Failures are caught below and only printed, so callers such as Accounts never see
            // them.
            Files.writeString(file(), GSON.toJson(all));
        } catch (Exception e) {
            System.err.println("[velratro] Не удалось сохранить конфиг: " + e);
        }
    }

    /**
     * Returns a new empty object for a missing or non-object key, so chained lookups like
     * obj(obj(modules, "cleanview"), "settings") never return null; that empty object is not
     * attached to the parent.
     */
    private static JsonObject obj(JsonObject parent, String key) {
        return parent.has(key) && parent.get(key).isJsonObject() ? parent.getAsJsonObject(key) : new JsonObject();
    }

    private BlConfig() {
    }
}
