/*
 * Defines the items on a module's settings panel and how each one is saved to JSON by id. Each
 * subclass keeps its own value and implements save and load. Where load checks the JSON's shape,
 * an element of the wrong shape leaves the current value unchanged. Section, Info, Part and Action
 * save JSON null and load nothing. The fluent showIf, iconSize and icon methods return this, cast
 * to the caller's type, so they chain at construction. remember then captures the current value as
 * the factory value.
 */
package com.velratro.module;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;

import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import net.minecraft.class_1792;
import net.minecraft.class_437;

/**
 * Пункт панели настроек модуля. Значение сохраняется в JSON по id.
 */
public abstract class Setting {

    /** Ключ сохранения. */
    public final String id;

    /** Подпись на экране. */
    public final String name;

    /** Виден ли пункт на панели. */
    public BooleanSupplier visible = () -> true;

    /** Иконка пункта. */
    public class_1792 icon;

    /** Размер иконки. */
    public float iconSize = 26;

    /** Заводское значение, запоминается в {@link #remember()}. */
    private JsonElement factory;

    /**
     * Unchecked cast: the caller chooses T, so assigning the result to the wrong subclass fails at
     * runtime with ClassCastException.
     */
    public <T extends Setting> T showIf(BooleanSupplier rule) {
        visible = rule;
        return (T) this;
    }

    /**
     * Same chaining pattern as showIf, returning this.
     */
    public <T extends Setting> T iconSize(float size) {
        iconSize = size;
        return (T) this;
    }

    public <T extends Setting> T icon(class_1792 item) {
        icon = item;
        return (T) this;
    }

    /** Запоминает текущее значение как заводское, если оно ещё не задано. */
    public void remember() {
        if (factory == null) factory = save();
    }

    /**
     * Overwrites the factory value every time, unlike remember.
     */
    public void factory(JsonElement value) {
        factory = value;
    }

    /**
     * Null until remember or factory(value) has been called.
     */
    public JsonElement factory() {
        return factory;
    }

    protected Setting(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public abstract JsonElement save();

    public abstract void load(JsonElement element);

    /** Заголовок раздела; ничего не хранит. */
    public static final class Section extends Setting {

        public Section(String name) {
            // The id is derived from the heading text, so two sections with the same name share an
            // id; Info does the same with its text.
            super("section_" + name, name);
        }

        @Override
        public JsonElement save() {
            return JsonNull.INSTANCE;
        }

        @Override
        public void load(JsonElement element) {
        }
    }

    /** Строка пояснения; ничего не хранит. */
    public static final class Info extends Setting {

        public Info(String text) {
            super("info_" + text, text);
        }

        @Override
        public JsonElement save() {
            return JsonNull.INSTANCE;
        }

        @Override
        public void load(JsonElement element) {
        }
    }

    /** Пункт, включающий другой модуль; сам ничего не хранит. */
    public static final class Part extends Setting {

        public final Module module;

        public Part(Module module) {
            // The id comes from the module's id and the label from the module's name.
            super("part_" + module.id, "В" + "ключить " + module.name);
            this.module = module;
        }

        @Override
        public JsonElement save() {
            return JsonNull.INSTANCE;
        }

        @Override
        public void load(JsonElement element) {
        }
    }

    /** Кнопка действия; ничего не хранит. */
    public static final class Action extends Setting {

        /**
         * Caption on the button; run and open are left null by the constructor and are assigned
         * afterwards.
         */
        public String button;

        public Runnable run;

        /** Строит дочерний экран по текущему. */
        public Function<class_437, class_437> open;

        public Action(String id, String name, String button) {
            super(id, name);
            this.button = button;
        }

        @Override
        public JsonElement save() {
            return JsonNull.INSTANCE;
        }

        @Override
        public void load(JsonElement element) {
        }
    }

    /** Переключатель. */
    public static final class Bool extends Setting {

        public boolean value;

        public Bool(String id, String name, boolean value) {
            super(id, name);
            this.value = value;
        }

        @Override
        public JsonElement save() {
            return new JsonPrimitive(value);
        }

        @Override
        public void load(JsonElement element) {
            // Only a JSON boolean is accepted; a string "true" or a number is ignored.
            if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean()) {
                value = element.getAsBoolean();
            }
        }
    }

    /** Ползунок с шагом; значение держится в пределах min..max. */
    public static final class Slider extends Setting {

        public final double min;
        public final double max;
        public final double step;

        public double value;

        public Slider(String id, String name, double min, double max, double step,
                       double initial) {
            super(id, name);
            this.min = min;
            this.max = max;
            this.step = step;
            value = initial;
        }

        /**
         * Goes through quantize, so both dragged and loaded values land on the step grid inside
         * the range.
         */
        public void set(double raw) {
            value = quantize(raw);
        }

        public double quantize(double raw) {
            // Clamps, snaps to a multiple of step counted from zero, then clamps again in case
            // snapping crossed a bound. Example with min 1, max 120, step 1: 0.4 becomes 1, 130.6
            // becomes 120, and 57.6 becomes 58.
            return Math.max(min, Math.min(max, Math.round(Math.max(min, Math.min(max, raw)) / step) * step));
        }

        public double fraction() {
            // Position along the track, 0 at min and 1 at max: 60.5 on 1..120 gives 0.5.
            return (value - min) / (max - min);
        }

        /** Доля для произвольного значения. */
        public double fraction(double draft) {
            return (draft - min) / (max - min);
        }

        public String text() {
            return text(value);
        }

        public String text(double draft) {
            // A step of 1 or more prints a rounded integer, a step from 0.1 up to 1 prints one
            // decimal, and a finer step prints two. Locale.ROOT keeps the point as the decimal
            // separator.
            if (step >= 1) return Integer.toString((int) Math.round(draft));
            return String.format(Locale.ROOT, step >= 0.1 ? "%.1f" : "%.2f", draft);
        }

        @Override
        public JsonElement save() {
            return new JsonPrimitive(value);
        }

        @Override
        public void load(JsonElement element) {
            // Numbers go through set, so an out-of-range saved value is clamped and snapped
            // instead of being stored as is.
            if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) {
                set(element.getAsDouble());
            }
        }
    }

    /**
     * Color held as an int. load keeps only the low 24 bits and drops the top byte, but the
     * constructor stores its value unmasked.
     */
    public static final class Color extends Setting {

        public int value;

        public Color(String id, String name, int value) {
            super(id, name);
            this.value = value;
        }

        @Override
        public JsonElement save() {
            return new JsonPrimitive(value);
        }

        @Override
        public void load(JsonElement element) {
            if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) {
                value = element.getAsInt() & 0xFFFFFF;
            }
        }
    }

    /** Текстовое значение. */
    public static final class Text extends Setting {

        public static final int MAX = 80;

        public String value = "";

        public Text(String id, String name) {
            super(id, name);
        }

        @Override
        public JsonElement save() {
            return new JsonPrimitive(value);
        }

        @Override
        public void load(JsonElement element) {
            // Any primitive is accepted in its string form, so a saved number 5 loads as "5".
            if (element.isJsonPrimitive()) value = element.getAsString();
        }
    }

    /** Сетка SIZE×SIZE, хранится строкой из нулей и единиц. */
    public static final class Grid extends Setting {

        public static final int SIZE = 15;

        public String value;

        public Grid(String id, String name, String value) {
            super(id, name);
            this.value = value;
        }

        @Override
        public JsonElement save() {
            return new JsonPrimitive(value);
        }

        @Override
        public void load(JsonElement element) {
            // Only a string of exactly 225 zeros and ones is accepted; anything else keeps the
            // current pattern. The constructor's value is not checked.
            if (element.isJsonPrimitive()
                    && element.getAsString().matches("[01]{" + SIZE * SIZE + "}")) {
                value = element.getAsString();
            }
        }
    }

    /** Привязка клавиши; -1 — не задана. */
    public static class Key extends Setting {

        public int key = -1;

        public Key(String id, String name) {
            super(id, name);
        }

        public Key(String id, String name, int defaultKey) {
            super(id, name);
            key = defaultKey;
        }

        public String text() {
            // Any negative key reads as unset, not only -1.
            return key < 0 ? "Не задана" : KeyNames.name(key);
        }

        @Override
        public JsonElement save() {
            return new JsonPrimitive(key);
        }

        @Override
        public void load(JsonElement element) {
            if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) {
                // Any number is accepted, including negatives, which then read as unset.
                key = element.getAsInt();
            }
        }
    }

    /** Выбор из списка одной кнопкой. Надпись — текущий вариант. */
    public static final class Mode extends Setting {

        public final String[] modes;

        public int index;

        public Mode(String id, String name, int initial, String... modes) {
            super(id, name);
            this.modes = modes;
            index = initial;
        }

        public void next() {
            // Wraps around: with three modes, index 2 goes back to 0.
            index = (index + 1) % modes.length;
        }

        public String text() {
            return modes[index];
        }

        @Override
        public JsonElement save() {
            return new JsonPrimitive(index);
        }

        @Override
        public void load(JsonElement element) {
            if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) {
                int stored = element.getAsInt();
                // A stored index outside 0..modes.length-1 is ignored and keeps the current
                // choice; the constructor's initial index is not checked.
                if (stored >= 0 && stored < modes.length) index = stored;
            }
        }
    }

    /** Сочетание клавиш. */
    public static final class Combo extends Key {

        /**
         * Saves, loads and displays exactly like Key; only the type differs, which callers can
         * test for.
         */
        public Combo(String id, String name, int defaultKey) {
            super(id, name, defaultKey);
        }
    }
}
