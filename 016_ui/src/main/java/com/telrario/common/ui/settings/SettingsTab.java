package com.telrario.common.ui.settings;

import com.telrario.common.config.ConfigFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.IntSupplier;
import java.util.function.IntUnaryOperator;
import java.util.function.Supplier;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.item.ItemStack;

/**
 * One page of a settings screen: its name, its icon and the rows built onto it.
 */
public final class SettingsTab {

    /**
     * Rows are kept in the order they were added; section() and describe() both read that order,
     * so a caption governs the rows added after it.
     */
    final Settings owner;
    final Component name;
    final Supplier<ItemStack> icon;
    final List<Setting> rows = new ArrayList<>();
    /** What this tab is for, set through {@link #about}; preferred over the summary {@link #describe()} builds. */
    Component about;
    /** Extra resets that run with this tab's own rows ({@link #alsoReset}). */
    final List<Runnable> alsoReset = new ArrayList<>();

    SettingsTab(Settings owner, Component name, Supplier<ItemStack> icon) {
        this.owner = owner;
        this.name = name;
        this.icon = icon;
    }

    /** True once any of this tab's settings moved. */
    boolean changed() {
        // Stops at the first changed row. An empty tab never counts as changed, and the alsoReset
        // hooks are not consulted.
        for (Setting s : rows) {
            if (s.changed()) {
                return true;
            }
        }
        return false;
    }

    /** What this tab is FOR, one sentence. */
    public SettingsTab about(Component about) {
        this.about = about;
        return this;
    }

    /**
     * Also run this when the tab's defaults are put back — for state that has no row on the tab to
     * hang a reset from.
     */
    public SettingsTab alsoReset(Runnable reset) {
        alsoReset.add(reset);
        return this;
    }

    /**
     * What the tab holds: the authored {@link #about(Component)} line when there is one, else a
     * leading text row (captions before it are skipped), else up to three row labels plus a count
     * of the rest. Null when there is nothing to name.
     */
    Component describe() {
        if (about != null) {
            return about;
        }
        // Only the first row that is not a caption can supply the summary. That row is used only
        // if it is a labelled TEXT row.
        for (Setting s : rows) {
            if (s.kind == SettingKind.CAPTION) {
                continue;
            }
            if (s.kind == SettingKind.TEXT && s.label != null) {
                return s.label;
            }
            // Any other kind of first row stops the search here, so a text row further down is
            // never used as the summary.
            break;
        }
        List<Component> names = new ArrayList<>();
        int total = 0;
        for (Setting s : rows) {
            // Only the first three labels are kept for display, but every grouped, labelled row is
            // counted. For example, five such rows show three names and "2 more".
            if (s.kind.grouped() && s.label != null) {
                if (names.size() < 3) {
                    names.add(s.label);
                }
                total++;
            }
        }
        if (names.isEmpty()) {
            return null;
        }
        MutableComponent list = Component.empty();
        for (int i = 0; i < names.size(); i++) {
            if (i > 0) {
                // The "and" joiner appears only before the last name, and only when nothing is
                // left over. Three rows read "A, B and C"; four rows read "A, B, C" plus a count
                // of 1.
                list.append(i == names.size() - 1 && total == names.size()
                        ? Component.translatable("telrario_common.settings.tab.holds.and")
                        : Component.literal(", "));
            }
            list.append(names.get(i));
        }
        return total > names.size()
                ? Component.translatable("telrario_common.settings.tab.holds.more", list, total - names.size())
                : Component.translatable("telrario_common.settings.tab.holds", list);
    }

    /** True when this tab has a reset that actually does something. */
    boolean resettable() {
        // An alsoReset hook counts even if no row can be reset, so a tab with only hooks still
        // offers a reset.
        if (!alsoReset.isEmpty()) {
            return true;
        }
        for (Setting s : rows) {
            if (s.reset != null) {
                return true;
            }
        }
        return false;
    }

    /** Put every row back to the mod's own defaults. */
    void reset() {
        // Rows are reset first and the extra hooks run after them. A hook can therefore rely on
        // the rows already holding their defaults. Neither path calls owner.changed().
        for (Setting s : rows) {
            if (s.reset != null) {
                s.reset.run();
            }
        }
        for (Runnable r : alsoReset) {
            r.run();
        }
    }

    /**
     * The name this tab uses as a command leaf: the translation key's last segment when there
     * is one, the name's own text otherwise — lower case, runs of other characters as underscores.
     */
    String commandName() {
        // With no dot in the key, lastIndexOf gives -1, so the whole key is used. For example,
        // "tab.Block Outlines!" becomes "block_outlines". A name with no ASCII letters or digits
        // comes out as an empty string.
        String key = name.getContents() instanceof TranslatableContents t
                ? t.getKey().substring(t.getKey().lastIndexOf('.') + 1) : name.getString();
        // Runs collapse to a single underscore, so stripping one underscore at each end is enough.
        return key.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_").replaceAll("^_|_$", "");
    }

    // -- helpers --------------------------------------------------------------

    private Setting add(Setting row) {
        rows.add(row);
        // The pack lock is decided once, when the row is built. A pack loaded later does not
        // disable rows that already exist.
        lockedByPack(row);
        return row;
    }

    /**
     * Disable a row whose value a config pack locks, naming the pack's reason when it gives one.
     */
    private void lockedByPack(Setting row) {
        ConfigFile<?> file = owner.file;
        if (file == null || file.pack().lockedKeys().isEmpty()) {
            return;
        }
        // The row's own getter, so the file can tell which of its values this row reads.
        java.util.function.Supplier<?> read = row.toggleGet != null ? row.toggleGet::getAsBoolean
                : row.chosen != null ? row.chosen::getAsInt
                : row.number != null ? row.number::getAsInt
                : row.decimal != null ? row.decimal::getAsDouble
                : row.strings != null ? () -> List.copyOf(row.strings.get())
                : null;
        if (read == null || !file.readsLocked(read)) {
            return;
        }
        String reason = file.pack().reason();
        row.locked = true;
        // This condition never holds, so a pack-locked row stays disabled for as long as the row
        // exists. By contrast, lockedBy re-checks its lock.
        row.needs(() -> false, reason == null
                ? Component.translatable("telrario_common.settings.locked")
                : Component.translatable("telrario_common.settings.locked_reason", reason));
    }

    // -- Settings -------------------------------------------------------------

    /**
     * Section heading — names the group of rows below it. A caption has no value and nothing to
     * reset.
     */
    public SettingsTab caption(Component text) {
        add(new Setting(SettingKind.CAPTION, text, null));
        return this;
    }

    /** A section heading whose section can be folded. */
    public SettingsTab foldedCaption(Component text) {
        Setting s = new Setting(SettingKind.CAPTION, text, null);
        s.foldable = true;
        add(s);
        return this;
    }

    /** The rows under this caption: everything between it and the next caption. */
    List<Setting> section(Setting caption) {
        List<Setting> out = new ArrayList<>();
        // List.indexOf gives -1 for a caption that is not on this tab, so the scan would start at
        // row 0. An empty list means the caption is last or is followed directly by another
        // caption.
        for (int i = rows.indexOf(caption) + 1; i < rows.size()
                && rows.get(i).kind != SettingKind.CAPTION; i++) {
            out.add(rows.get(i));
        }
        return out;
    }

    /** A note row. */
    public SettingsTab note(Component text) {
        add(new Setting(SettingKind.NOTE, text, null));
        return this;
    }

    /** A paragraph of prose between groups of controls. */
    public SettingsTab text(Component text) {
        add(new Setting(SettingKind.TEXT, text, null));
        return this;
    }

    /**
     * Disable the row while the bound value is locked, naming the lock's reason when there is one.
     */
    private static Setting lockedBy(Setting row, ConfigFile.Bind<?> value) {
        // The lock is checked only once, here. A value that becomes locked after the row is built
        // gets no condition. A value that is locked now re-enables its row as soon as
        // value.locked() turns false.
        if (!value.locked()) {
            return row;
        }
        String reason = value.lockReason();
        return row.needs(() -> !value.locked(), reason == null
                ? Component.translatable("telrario_common.settings.locked")
                : Component.translatable("telrario_common.settings.locked_reason", reason));
    }
    /** On/off, tied to a config value. */
    public Setting toggle(Component label, Component tip, ConfigFile.Bind<Boolean> value) {
        return lockedBy(
                toggle(label, tip, value.defaultValue(), value.get()::get, value.set()), value);
    }

    /** On/off. */
    public Setting toggle(
            Component label, Component tip, boolean def, BooleanSupplier get, Consumer<Boolean> set) {
        Setting s = new Setting(SettingKind.TOGGLE, label, tip);
        s.toggleGet = get;
        // Every edit from the screen goes through here and marks the owner changed. The reset
        // below calls set directly and does not.
        s.toggleSet = v -> {
            set.accept(v);
            owner.changed();
        };
        s.atDefault = () -> get.getAsBoolean() == def;
        s.reset = () -> set.accept(def);
        return add(s);
    }

    /**
     * Pick one of a list of values, tied to a config value.
     *
     * @param name       one name per value
     * @param valueHint  an optional hint per value; null for none
     */
    public <E> Setting choice(
            Component label,
            Component tip,
            List<E> values,
            Function<E, Component> name,
            Function<E, Component> valueHint,
            ConfigFile.Bind<E> value) {
        return lockedBy(choice(
                        label,
                        tip,
                        value.defaultValue(),
                        values,
                        name,
                        valueHint,
                        value.get(),
                        value.set()),
                value);
    }

    /**
     * Pick one of a list of values. A current value not in the list reads as the first one.
     *
     * @param name       one name per value
     * @param valueHint  an optional hint per value; null for none
     */
    public <E> Setting choice(
            Component label,
            Component tip,
            E def,
            List<E> values,
            Function<E, Component> name,
            Function<E, Component> valueHint,
            Supplier<E> get,
            Consumer<E> set) {
        Setting s = new Setting(SettingKind.CHOICE, label, tip);
        s.values = List.copyOf(values);
        List<Component> names = new ArrayList<>(values.size());
        for (E v : values) {
            names.add(name.apply(v));
        }
        s.names = Collections.unmodifiableList(names);
        s.valueHints = valueHint == null ? null : values.stream().map(valueHint).toList();
        // indexOf gives -1 for a value that is not in the list; max turns that into 0, so the
        // first entry shows as chosen.
        s.chosen = () -> Math.max(0, values.indexOf(get.get()));
        s.pick = i -> {
            // i must be a valid index into values; an index out of range throws.
            set.accept(values.get(i));
            owner.changed();
        };
        s.atDefault = () -> Objects.equals(get.get(), def);
        s.reset = () -> set.accept(def);
        return add(s);
    }

    /** An integer slider in whole {@code step}s, tied to a config value. */
    public Setting slider(
            Component label,
            Component tip,
            int min,
            int max,
            int step,
            IntFunction<Component> value,
            ConfigFile.Bind<Integer> number) {
        return lockedBy(slider(
                label,
                tip,
                number.defaultValue(),
                min,
                max,
                step,
                value,
                number.get()::get,
                number.set()::accept), number);
    }

    /** Drag moves by a single unit. See the stepped overload for a coarser one. */
    public Setting slider(
            Component label,
            Component tip,
            int def,
            int min,
            int max,
            IntFunction<Component> value,
            IntSupplier get,
            IntConsumer set) {
        return slider(label, tip, def, min, max, 1, value, get, set);
    }

    /** An integer slider that moves in whole {@code step}s; a step below one counts as one. */
    public Setting slider(
            Component label,
            Component tip,
            int def,
            int min,
            int max,
            int step,
            IntFunction<Component> value,
            IntSupplier get,
            IntConsumer set) {
        Setting s = new Setting(SettingKind.SLIDER, label, tip);
        s.min = min;
        s.max = max;
        // A step of 0 or less would stall the slider, so it is raised to 1. min and max are stored
        // as given, without a check that min does not exceed max.
        s.step = Math.max(1, step);
        s.format = value;
        s.number = get;
        s.setNumber = v -> {
            set.accept(v);
            owner.changed();
        };
        // Exact match only. A value that get returns from outside min and max still compares
        // against def unchanged.
        s.atDefault = () -> get.getAsInt() == def;
        s.reset = () -> set.accept(def);
        return add(s);
    }

    /**
     * Number typed into a box, shown with {@code decimals} places and an optional unit. It counts as
     * at its default when it is within half of the last shown place of it.
     */
    public Setting number(
            Component label,
            Component tip,
            double def,
            double min,
            double max,
            double step,
            int decimals,
            Component unit,
            DoubleSupplier get,
            DoubleConsumer set) {
        Setting s = new Setting(SettingKind.NUMBER, label, tip);
        s.decimalMin = min;
        s.decimalMax = max;
        s.decimalStep = step;
        s.decimals = Math.max(0, decimals);
        s.unit = unit;
        s.decimal = get;
        s.setDecimal = v -> {
            // Clamp into the range rather than refusing a value outside it.
            set.accept(Math.max(min, Math.min(max, v)));
            owner.changed();
        };
        // With 2 decimals, eps is 0.005, so 1.004 counts as the default 1.0. That matches what the
        // box shows once rounded.
        double eps = Math.pow(10, -s.decimals) / 2;
        s.atDefault = () -> Math.abs(get.getAsDouble() - def) < eps;
        s.reset = () -> set.accept(def);
        return add(s);
    }

    /**
     * A whole number typed into a box — the decimal {@link #number(Component, Component, double, double,
     * double, double, int, Component, DoubleSupplier, DoubleConsumer) number} with no places, rounded.
     */
    public Setting number(
            Component label,
            Component tip,
            int def,
            int min,
            int max,
            Component unit,
            IntSupplier get,
            IntConsumer set) {
        // With zero places, eps is 0.5. Math.round rounds halves up, so 2.5 stores 3 and -2.5
        // stores -2.
        return number(label, tip, def, min, max, 1, 0, unit, get::getAsInt, v -> set.accept((int) Math.round(v)));
    }

    /** {@link #number(Component, Component, int, int, int, Component, IntSupplier, IntConsumer)}, tied to a config value. */
    public Setting number(
            Component label, Component tip, int min, int max, Component unit, ConfigFile.Bind<Integer> number) {
        return lockedBy(number(
                label,
                tip,
                number.defaultValue(),
                min,
                max,
                unit,
                number.get()::get,
                number.set()::accept), number);
    }

    /** A 24-bit colour, tied to a config value. */
    public Setting color(Component label, Component tip, ConfigFile.Bind<Integer> color) {
        return lockedBy(color(label, tip, color.defaultValue(), color.get()::get, color.set()::accept), color);
    }

    /** A 24-bit colour; the alpha byte is dropped on the way in and out. */
    public Setting color(Component label, Component tip, int def, IntSupplier get, IntConsumer set) {
        Setting s = new Setting(SettingKind.COLOR, label, tip);
        // For example, a default of 0xFF112233 is kept as 0x112233, so a default that carries
        // alpha still compares equal to a masked value.
        s.colorDef = def & 0xFFFFFF;
        s.number = () -> get.getAsInt() & 0xFFFFFF;
        s.setNumber = v -> {
            set.accept(v & 0xFFFFFF);
            owner.changed();
        };
        s.atDefault = () -> (get.getAsInt() & 0xFFFFFF) == s.colorDef;
        s.reset = () -> set.accept(s.colorDef);
        return add(s);
    }

    /** A set of things, each on or off. */
    public Setting items(Component label, Component tip, List<Settings.Item> items) {
        Setting s = new Setting(SettingKind.ITEMS, label, tip);
        s.items = List.copyOf(items);
        // Indexes into the caller's list, not into the copy held in s.items. Both have the same
        // order at build time.
        s.itemOn = i -> items.get(i).get().getAsBoolean();
        s.itemFlip = i -> {
            Settings.Item it = items.get(i);
            // Flips by reading the current state and writing its negation. Each click applies
            // exactly one toggle to that item.
            it.set().accept(!it.get().getAsBoolean());
            owner.changed();
        };
        s.atDefault = () -> {
            for (Settings.Item it : items) {
                if (it.get().getAsBoolean() != it.def()) {
                    return false;
                }
            }
            return true;
        };
        s.reset = () -> {
            for (Settings.Item it : items) {
                it.set().accept(it.def());
            }
        };
        return add(s);
    }

    /** An editable list of strings, tied to a config value. */
    public Setting strings(
            Component label,
            Component tip,
            Component placeholder,
            ConfigFile.Bind<List<String>> list) {
        return lockedBy(strings(
                label,
                tip,
                list.defaultValue(),
                placeholder,
                list.get(),
                list.set()), list);
    }

    /** An editable list of strings; a reset hands over a fresh copy of the defaults. */
    public Setting strings(
            Component label,
            Component tip,
            List<String> def,
            Component placeholder,
            Supplier<List<String>> get,
            Consumer<List<String>> set) {
        Setting s = new Setting(SettingKind.STRINGS, label, tip);
        s.placeholder = placeholder;
        s.strings = get;
        s.setStrings = v -> {
            set.accept(v);
            owner.changed();
        };
        // List.equals is order-sensitive, so the same strings in a different order count as
        // changed.
        s.atDefault = () -> get.get().equals(def);
        // A fresh copy on every reset means later edits to the stored list can never alter def.
        s.reset = () -> set.accept(new ArrayList<>(def));
        return add(s);
    }

    /** A preset of values, bound to this tab's settings. */
    public Setting preset(Component name, Component tip, Supplier<ItemStack> icon, Preset values) {
        Setting s = new Setting(SettingKind.PRESET, name, tip);
        s.icon = icon;
        s.preset = values;
        // Binds the preset to this tab's Settings, so applying it can reach the same owner.
        values.owner(owner);
        return add(s);
    }

    /**
     * A button — press to MAKE something happen. It holds no value, so it has no reset.
     *
     * @param button  what the button reads
     */
    public Setting action(Component label, Component tip, Component button, Consumer<Screen> run) {
        Setting s = new Setting(SettingKind.ACTION, label, tip);
        s.button = button;
        s.run = run;
        return add(s);
    }

    /**
     * An action that asks for confirmation first.
     *
     * @param button  the command that runs
     * @param confirm the question the confirmation asks; null for the generic one
     */
    public Setting danger(Component label, Component tip, Component button, Component confirm, Runnable run) {
        // The screen argument is dropped; danger rows run without it.
        Setting s = action(label, tip, button, screen -> run.run());
        // Setting confirm is what separates this row from a plain action.
        s.confirm = confirm != null ? confirm : Component.translatable("telrario_common.settings.confirm");
        return s;
    }

    /** Read-only lines, with {@code empty} as the text for when there are none. */
    public Setting table(Component label, Component tip, Supplier<List<Settings.Line>> lines, Component empty) {
        Setting s = new Setting(SettingKind.TABLE, label, tip);
        s.lines = lines;
        s.empty = empty;
        return add(s);
    }

    /** A region the mod draws itself, with no label; {@code height} gives its height. */
    public Setting preview(IntUnaryOperator height, Settings.Preview draw) {
        Setting s = new Setting(SettingKind.PREVIEW, null, null);
        s.previewHeight = height;
        s.preview = draw;
        return add(s);
    }
}
