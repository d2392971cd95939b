/*
 * Exposes the game's keyboard key mappings and class_7172 options as Velratro settings and keeps
 * the two sides in step. tryInit calls init once the game options exist. init rebuilds the
 * settings list from the field_1839 mappings, the mouse section, the FOV slider and the options
 * found by reflection, then calls apply. apply pushes setting values into the game and ends with
 * method_1640. tick reads values back on every tenth eligible call, and adopts keys changed
 * outside Velratro. The saved map carries key codes by mapping id through settingsChanged,
 * saveExtra, loadExtra and the next init.
 */
package com.velratro.module;

import com.velratro.gui.BlScreen;
import com.velratro.menu.LanguageScreen;
import com.velratro.menu.PacksScreen;
import com.velratro.mixin.KeyMappingAccessor;
import com.velratro.mixin.OptionInitialAccessor;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1074;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3419;
import net.minecraft.class_3675;
import net.minecraft.class_7172;

import org.lwjgl.glfw.GLFW;

/**
 * Mirrors the game's key mappings and options as Velratro settings. Key codes share one int space:
 * -1 for none, 1000 + code for field_1672 keys (KeyNames shows these as mouse buttons), and the
 * plain code otherwise.
 */
public final class KeyBinds extends Module {
    /**
     * Assigned in the constructor, so it refers to the most recently constructed KeyBinds.
     */
    public static KeyBinds INSTANCE;

    // vanilla default keys, used as the reset value of each binding
    private static final Map<String, Integer> DEFAULTS = new HashMap<>();
    static {
        DEFAULTS.put("key.forward", GLFW.GLFW_KEY_W);
        DEFAULTS.put("key.left", GLFW.GLFW_KEY_A);
        DEFAULTS.put("key.back", GLFW.GLFW_KEY_S);
        DEFAULTS.put("key.right", GLFW.GLFW_KEY_D);
        DEFAULTS.put("key.jump", GLFW.GLFW_KEY_SPACE);
        DEFAULTS.put("key.sneak", GLFW.GLFW_KEY_LEFT_SHIFT);
        DEFAULTS.put("key.sprint", GLFW.GLFW_KEY_LEFT_CONTROL);
        DEFAULTS.put("key.drop", GLFW.GLFW_KEY_Q);
        DEFAULTS.put("key.playerlist", GLFW.GLFW_KEY_TAB);
        DEFAULTS.put("key.inventory", GLFW.GLFW_KEY_E);
        DEFAULTS.put("key.chat", GLFW.GLFW_KEY_T);
        DEFAULTS.put("key.command", GLFW.GLFW_KEY_SLASH);
        DEFAULTS.put("key.swapOffhand", GLFW.GLFW_KEY_F);
        DEFAULTS.put("key.fullscreen", GLFW.GLFW_KEY_F11);
        // Digit keys are contiguous from GLFW_KEY_0, so key.hotbar.1 resets to GLFW_KEY_1 and
        // key.hotbar.9 to GLFW_KEY_9.
        for (int i = 1; i <= 9; i++) DEFAULTS.put("key.hotbar." + i, GLFW.GLFW_KEY_0 + i);
    }

    /**
     * Keyed by the mapping id from method_1431. init prefers an entry here over the mapping's live
     * key, and tick, settingsChanged and saveExtra write into it.
     */
    private final Map<String, Integer> saved = new LinkedHashMap<>(); // persisted across restarts
    /**
     * Pairs each Setting.Key built by init with the mapping that apply rebinds, in field_1839
     * order.
     */
    private final Map<Setting.Key, class_304> map = new LinkedHashMap<>();
    /**
     * The three option maps are filled by addGameOptions; apply writes them into the game and tick
     * reads them back.
     */
    private final Map<Setting.Bool, class_7172<Boolean>> boolOptions = new LinkedHashMap<>();
    /**
     * A slider's value is the option value times NumericOption.factor.
     */
    private final Map<Setting.Slider, NumericOption> numberOptions = new LinkedHashMap<>();
    private final Map<Setting.Mode, EnumOption> enumOptions = new LinkedHashMap<>();

    private boolean ready;
    /**
     * Counts eligible tick calls, so the read-back runs only when it reaches a multiple of 10.
     */
    private int syncIn;
    /**
     * While false, apply leaves the game's mouse options untouched and init seeds the mouse
     * settings from them. settingsChanged sets it, and loadExtra restores it.
     */
    private boolean mouseConfigured; // did the user touch the mouse/special section yet

    // mouse settings Velratro owns (top of the module)
    public final Setting.Slider sensitivity = new Setting.Slider("sensitivity", "Чувствительность, %", 0, 200, 1, 100);
    public final Setting.Bool touchscreen = new Setting.Bool("touchscreen", "Сенсорный режим", false);
    public final Setting.Slider wheelSpeed = new Setting.Slider("wheelSpeed", "Скорость прокрутки", 0.1, 10.0, 0.1, 1.0);
    public final Setting.Bool discreteScroll = new Setting.Bool("discreteScroll", "Дискретная прокрутка", false);
    public final Setting.Bool invertX = new Setting.Bool("invertX", "Инверсия оси мыши X", false);
    public final Setting.Bool invertY = new Setting.Bool("invertY", "Инверсия оси мыши Y", false);
    public final Setting.Bool cursorChanges = new Setting.Bool("cursorChanges", "Изменение курсора", true);
    public final Setting.Bool rawInput = new Setting.Bool("rawInput", "Необработанный ввод", true);
    // mirrors the game's FOV option
    public final Setting.Slider fov = new Setting.Slider("fov", "Поле зрения", 30, 110, 1, 70);

    public KeyBinds() {
        super("keybinds", "Key Binds",
                "Клавиши самого Minecraft: слоты, выбросить, бег, присест и остальные. "
                        + "После запуска остаются только базовые, остальные назначаются здесь", "keys");
        INSTANCE = this;
        // The mouse settings are listed even before init. init clears settings and adds them
        // again.
        addMouseSettings();
    }

    /** Mouse/special settings Velratro explicitly controls; listed at top of the module. */
    private void addMouseSettings() {
        settings.add(new Setting.Section("НАСТРОЙКИ МЫШИ"));
        for (Setting s : new Setting[]{sensitivity, touchscreen, wheelSpeed, discreteScroll,
                invertX, invertY, cursorChanges, rawInput})
            settings.add(s);
    }

    /** Build the real Minecraft options list the first time the game options are available. */
    public void tryInit(class_310 client) {
        // Runs init only while not ready, method_18506() is null and field_1690 exists. After init
        // sets ready, later calls do nothing.
        if (!ready && client.method_18506() == null && client.field_1690 != null) init(client);
    }

    @Override
    public void tick() {
        class_310 client = class_310.method_1551();
        // read live values back so they show, but never churn the screen Velratro owns
        if (!ready || client.field_1690 == null || client.field_1755 instanceof BlScreen) return;
        // syncIn grows only past the guard above, so values are read on eligible calls 10, 20, 30
        // and so on.
        if (++syncIn % 10 != 0) return;
        // mouse & special: the game owns these only while the Velratro menu is closed
        sensitivity.value = client.field_1690.method_42495().method_41753() * 200.0;
        touchscreen.value = client.field_1690.method_42446().method_41753();
        wheelSpeed.value = client.field_1690.method_41806().method_41753();
        discreteScroll.value = client.field_1690.method_42439().method_41753();
        invertX.value = client.field_1690.method_72706().method_41753();
        invertY.value = client.field_1690.method_42438().method_41753();
        cursorChanges.value = client.field_1690.method_74034().method_41753();
        rawInput.value = client.field_1690.method_41807().method_41753();
        fov.value = client.field_1690.method_41808().method_41753();

        for (Map.Entry<Setting.Bool, class_7172<Boolean>> e : boolOptions.entrySet())
            e.getKey().value = e.getValue().method_41753();
        for (Map.Entry<Setting.Slider, NumericOption> e : numberOptions.entrySet())
            e.getKey().value = ((Number) e.getValue().option().method_41753()).doubleValue() * e.getValue().factor();
        for (Map.Entry<Setting.Mode, EnumOption> e : enumOptions.entrySet()) {
            Object cur = e.getValue().option().method_41753();
            Object[] vs = e.getValue().values();
            // The index becomes the position of the current constant among the captured values. If
            // none is equal, the previous index stays.
            for (int i = 0; i < vs.length; i++) if (vs[i].equals(cur)) { e.getKey().index = i; break; }
        }
        for (Map.Entry<Setting.Key, class_304> e : map.entrySet()) {
            // The live key is encoded with keyCode, so it compares directly with Setting.Key.key.
            int current = keyCode(((KeyMappingAccessor) e.getValue()).velratro$getKey());
            // A key changed outside Velratro is adopted and put into saved, so it persists.
            if (e.getKey().key != current) {
                e.getKey().key = current;
                saved.put(e.getValue().method_1431(), current);
            }
        }
    }

    /**
     * Encodes a key into Velratro's int space: -1 for field_16237, 1000 + code for field_1672 keys,
     * the plain code otherwise. apply() decodes the same way.
     */
    private static int keyCode(class_3675.class_306 key) {
        if (key == class_3675.field_16237) return -1;
        // A field_1672 button 1 encodes as 1001; a keyboard key keeps its own code.
        return key.method_1442() == class_3675.class_307.field_1672 ? KeyInput.MOUSE_BASE + key.method_1444() : key.method_1444();
    }

    // ---- init: take over the real Minecraft key mappings ----

    public void init(class_310 client) {
        // Every list and map is cleared first, so a repeated init rebuilds the entries rather than
        // duplicating them.
        settings.clear();
        map.clear();
        boolOptions.clear();
        numberOptions.clear();
        enumOptions.clear();

        for (class_304 mapping : client.field_1690.field_1839) {
            // Only mappings whose method_1429() type is field_1668 get a slot. The rest never
            // enter map, and apply leaves them alone.
            if (mapping.method_1429().method_1442() != class_3675.class_307.field_1668) continue;
            // A saved code wins over the mapping's live key, so a loaded or user-set binding
            // survives the rebuild.
            int code = saved.containsKey(mapping.method_1431())
                    ? saved.get(mapping.method_1431()) : keyCode(((KeyMappingAccessor) mapping).velratro$getKey());
            Setting.Key s = new Setting.Key(mapping.method_1431(),
                    class_1074.method_4662(mapping.method_1431(), new Object[0]), code);
            // reset value: the vanilla default key, or not bound
            s.factory(new JsonPrimitive(DEFAULTS.getOrDefault(mapping.method_1431(), -1)));
            map.put(s, mapping);
            settings.add(s);
        }

        // The mouse section is added again after the clear, ahead of the Minecraft section.
        addMouseSettings();
        settings.add(new Setting.Section("НАСТРОЙКИ MINECRAFT"));
        // extra menus opened from inside Velratro (language + resource packs)
        Setting.Action lang = new Setting.Action("mc_language", "Язык", "Открыть");
        lang.open = LanguageScreen::new;
        settings.add(lang);
        Setting.Action packs = new Setting.Action("mc_packs", "Ресурс-паки", "Открыть");
        packs.open = self -> new PacksScreen(self, class_310.method_1551().method_1520());
        settings.add(packs);
        for (Setting s : new Setting[]{sensitivity, touchscreen, wheelSpeed, discreteScroll,
                invertX, invertY, cursorChanges, rawInput, fov}) s.remember();
        // FOV slider starts at the game's current FOV
        fov.value = client.field_1690.method_41808().method_41753().intValue();
        settings.add(fov);
        addGameOptions(client);
        // mouse not configured by the user yet: seed the mouse/special panel from the
        // game's real options so every setting shows its current value
        if (!mouseConfigured) {
            sensitivity.value = client.field_1690.method_42495().method_41753() * 200.0;
            touchscreen.value = client.field_1690.method_42446().method_41753();
            wheelSpeed.value = client.field_1690.method_41806().method_41753();
            discreteScroll.value = client.field_1690.method_42439().method_41753();
            invertX.value = client.field_1690.method_72706().method_41753();
            invertY.value = client.field_1690.method_42438().method_41753();
            cursorChanges.value = client.field_1690.method_74034().method_41753();
            rawInput.value = client.field_1690.method_41807().method_41753();
        }
        // ready must be set first, because apply returns at once while it is false.
        ready = true;
        apply(); // rebind keys and push option values to the game
    }

    /**
     * Walks the public zero-argument methods of field_1690 that return a class_7172, turning
     * Boolean, Number and Enum values into Bool, Slider and Mode settings. Each setting's reset
     * value comes from the option's initial value. Sound volumes are then added per class_3419
     * constant.
     */
    private void addGameOptions(class_310 client) {
        // options handled separately
        Set<String> skip = Set.of("method_42495", "method_42446", "method_41806",
                "method_42439", "method_72706", "method_42438", "method_74034",
                "method_41807", "method_41808", "method_45578");
        for (Method m : client.field_1690.getClass().getMethods()) {
            if (m.getParameterCount() != 0 || !class_7172.class.isAssignableFrom(m.getReturnType())) continue;
            if (skip.contains(m.getName())) continue;
            try {
                // Any getter or value that throws lands in the catch below, and that option is
                // left out.
                class_7172<?> opt = (class_7172<?>) m.invoke(client.field_1690);
                Object value = opt.method_41753();
                String key = "mc_" + m.getName();
                String label = pretty(m.getName());
                if (value instanceof Boolean) {
                    Setting.Bool b = new Setting.Bool(key, label, (Boolean) value);
                    b.factory(new JsonPrimitive((Boolean) initial(opt)));
                    settings.add(b);
                    // Each option is stored beside its setting so apply and tick can convert
                    // between them.
                    boolOptions.put(b, (class_7172<Boolean>) opt);
                } else if (value instanceof Number) {
                    boolean isInt = value instanceof Integer;
                    // fractional options are stored 0..1 but shown as percent
                    double factor = isInt ? 1.0 : 100.0;
                    // Fallback range when the option gives no class_7174. Integer options get
                    // 0..max(100, 2 × value), so 12 gives 0..100 and 80 gives 0..160; fractional
                    // ones get 0..100 percent.
                    double min = 0, max = isInt ? Math.max(100, ((Number) value).doubleValue() * 2) : 100;
                    Object range = opt.method_41754();
                    // A class_7174 range replaces the fallback with its comp_593 and comp_594
                    // bounds.
                    if (range instanceof class_7172.class_7174) {
                        min = ((class_7172.class_7174) range).comp_593();
                        max = ((class_7172.class_7174) range).comp_594();
                    }
                    // entityDistanceScaling is shown as percent, 50..500
                    if (m.getName().equals("method_42517")) { min = 50; max = 500; }
                    // chat delay slider goes up to 600
                    if (m.getName().equals("chatDelay")) max = 600;
                    Setting.Slider s = new Setting.Slider(key, label, min, max, 1,
                            ((Number) value).doubleValue() * factor);
                    s.factory(new JsonPrimitive(((Number) initial(opt)).doubleValue() * factor));
                    settings.add(s);
                    numberOptions.put(s, new NumericOption(opt, factor, isInt));
                } else if (value instanceof Enum<?> e) {
                    Object[] constants = e.getDeclaringClass().getEnumConstants();
                    String[] names = Arrays.stream(constants)
                            .map(c -> ((Enum<?>) c).name().replace('_', ' ')).toArray(String[]::new);
                    // indexOf gives -1 when the value is not a listed constant, and Math.max turns
                    // that into 0.
                    int index = Arrays.asList(constants).indexOf(value);
                    Setting.Mode mode = new Setting.Mode(key, label, Math.max(0, index), names);
                    mode.factory(new JsonPrimitive(Math.max(0, Arrays.asList(constants).indexOf(initial(opt)))));
                    settings.add(mode);
                    enumOptions.put(mode, new EnumOption(opt, constants));
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // option that does not get a settings slot
            }
        }
        // per-source volumes
        for (class_3419 src : class_3419.values()) {
            // Each sound source gets a 0..100 slider stored with factor 100. This is why
            // method_45578 is in the skip set.
            class_7172<Double> opt = client.field_1690.method_45578(src);
            String label = class_1074.method_4662("soundCategory." + src.method_14840(), new Object[0]);
            Setting.Slider s = new Setting.Slider("sound_" + src.name(), label + ", %", 0, 100, 1,
                    opt.method_41753() * 100.0);
            s.factory(new JsonPrimitive(((Number) initial(opt)).doubleValue() * 100.0));
            settings.add(s);
            numberOptions.put(s, new NumericOption(opt, 100.0, false));
        }
    }

    /** An option's Minecraft-default value. */
    private static Object initial(class_7172<?> opt) {
        // Read through the OptionInitialAccessor mixin interface.
        return ((OptionInitialAccessor) opt).velratro$initial();
    }

    private static String pretty(String name) {
        // Puts a space between a lowercase and an uppercase letter, then capitalises the first
        // character. A name without such a pair, like method_42495, only becomes Method_42495.
        String s = name.replaceAll("([a-z])([A-Z])", "$1 $2");
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    private static String categoryName(class_304 mapping) {
        try {
            // Any Throwable while resolving the category name falls back to the fixed label.
            return class_1074.method_4662(mapping.method_1423().comp_4879().method_42093("key.category"),
                    new Object[0]);
        } catch (Throwable ignored) {
            return "Прочее";
        }
    }

    // ---- application ----

    private void apply() {
        // Does nothing before init, since map and the option maps are empty and the mouse values
        // are not yet seeded.
        if (!ready) return;
        class_310 client = class_310.method_1551();
        for (Map.Entry<Setting.Key, class_304> e : map.entrySet()) {
            class_304 mapping = e.getValue();
            class_3675.class_306 value;
            // With the module off, each mapping is set to its own method_1429() key instead of the
            // Velratro code.
            if (!enabled) {
                value = mapping.method_1429();
            } else if (e.getKey().key < 0) {
                value = class_3675.field_16237;
            } else if (e.getKey().key >= KeyInput.MOUSE_BASE) {
                value = class_3675.class_307.field_1672.method_1447(e.getKey().key - KeyInput.MOUSE_BASE);
            } else {
                value = class_3675.class_307.field_1668.method_1447(e.getKey().key);
            }
            mapping.method_1422(value);
        }
        // Called once, after every mapping has been given its new key.
        class_304.method_1426();

        // mouse & special: only touch the game once the user configured them
        if (mouseConfigured) {
            client.field_1690.method_42495().method_41748(sensitivity.value / 200.0);
            client.field_1690.method_42446().method_41748(touchscreen.value);
            client.field_1690.method_41806().method_41748(wheelSpeed.value);
            client.field_1690.method_42439().method_41748(discreteScroll.value);
            client.field_1690.method_72706().method_41748(invertX.value);
            client.field_1690.method_42438().method_41748(invertY.value);
            client.field_1690.method_74034().method_41748(cursorChanges.value);
            client.field_1690.method_41807().method_41748(rawInput.value);
        }
        // game FOV from the slider
        client.field_1690.method_41808().method_41748((int) Math.round(fov.value));
        for (Map.Entry<Setting.Bool, class_7172<Boolean>> e : boolOptions.entrySet())
            e.getValue().method_41748(e.getKey().value);
        for (Map.Entry<Setting.Slider, NumericOption> e : numberOptions.entrySet()) {
            NumericOption o = e.getValue();
            // Slider values are divided by the factor: an integer option is rounded, so 37.6
            // becomes 38; a fractional one keeps the quotient, so 25 becomes 0.25.
            if (o.integer()) ((class_7172<Object>) o.option()).method_41748((int) Math.round(e.getKey().value / o.factor()));
            else ((class_7172<Object>) o.option()).method_41748(e.getKey().value / o.factor());
        }
        for (Map.Entry<Setting.Mode, EnumOption> e : enumOptions.entrySet())
            ((class_7172<Object>) e.getValue().option()).method_41748(e.getValue().values()[e.getKey().index]);
        // Runs after every value has been written.
        client.field_1690.method_1640();
    }

    @Override
    protected void onToggle() { apply(); }

    @Override
    public void settingsChanged() {
        // capture current key binds and this mouse/special baseline, then (re)apply
        for (Map.Entry<Setting.Key, class_304> e : map.entrySet())
            saved.put(e.getValue().method_1431(), e.getKey().key);
        mouseConfigured = true;
        apply();
    }

    @Override
    public JsonObject saveExtra() {
        JsonObject obj = new JsonObject();
        // Entries starting with an underscore are markers; loadExtra skips them when reading key
        // codes.
        obj.addProperty("_v", 2); // format version marker
        obj.addProperty("_mouse", mouseConfigured);
        // saved is refreshed from the live settings first. Entries for mappings not currently in
        // map are still written.
        for (Map.Entry<Setting.Key, class_304> e : map.entrySet())
            saved.put(e.getValue().method_1431(), e.getKey().key);
        for (Map.Entry<String, Integer> e : saved.entrySet())
            obj.addProperty(e.getKey(), e.getValue());
        return obj;
    }

    @Override
    public void loadExtra(JsonObject obj) {
        // _mouse is read before the version check, so it is restored even from data without _v.
        mouseConfigured = obj.has("_mouse") && obj.get("_mouse").getAsBoolean();
        if (!obj.has("_v")) return; // ignore key data without a format version
        // Only numeric primitives under non-underscore names are merged into saved. Existing
        // entries are not cleared.
        for (String k : obj.keySet()) if (!k.startsWith("_") && obj.get(k).isJsonPrimitive()
                && obj.get(k).getAsJsonPrimitive().isNumber()) saved.put(k, obj.get(k).getAsInt());
    }

    /**
     * factor is 1 for integer options and 100 for fractional and volume options; integer decides
     * whether apply rounds.
     */
    private record NumericOption(class_7172<?> option, double factor, boolean integer) {}
    /**
     * values holds the enum constants in declaration order, indexed by the Mode setting's index.
     */
    private record EnumOption(class_7172<?> option, Object[] values) {}
}
