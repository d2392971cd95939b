package com.telrario.common.ui.settings;

import com.telrario.common.ui.BlockIcons;

import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.IntPredicate;
import java.util.function.IntSupplier;
import java.util.function.IntUnaryOperator;
import java.util.function.Supplier;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * One setting in the list. Returned by the builders on {@link SettingsTab} so the optional
 * decorations below can be chained.
 */
public final class Setting {

    final SettingKind kind;
    final Component label;
    final Component tip;
    Component hint;                                                    // a small note shown under the row
    Component summary;                                                 // trailing text for the row

    // Shared plumbing
    BooleanSupplier enabled = () -> true;                              // the row is greyed out when it returns false
    BooleanSupplier shown = () -> true;                                // the row is hidden when it returns false
    Component needs;                                                   // what must turn on, shown under a row that is switched off
    BooleanSupplier atDefault;                                         // true when the value is at its default
    Runnable reset;                                                    // puts the value back to its default

    // Toggle. more() adds a button beside the switch.
    BooleanSupplier toggleGet;
    Consumer<Boolean> toggleSet;

    // Choice / slider / color
    List<?> values;
    List<Component> names;
    List<Component> valueHints;
    IntSupplier chosen;
    IntConsumer pick;
    int min, max, step = 1;
    int colorDef;                                                      // what a color's "reset" puts it back to
    IntFunction<Component> format;

    // Number. decimals 0 or less keeps the value whole.
    IntSupplier number;
    IntConsumer setNumber;
    DoubleSupplier decimal;
    DoubleConsumer setDecimal;
    double decimalMin, decimalMax, decimalStep;
    int decimals;
    Component unit;

    // Items row
    List<Settings.Item> items;
    IntPredicate itemOn;
    IntConsumer itemFlip;

    // List of strings. placeholder is the grey prompt.
    Component placeholder;
    Supplier<List<String>> strings;
    Consumer<List<String>> setStrings;

    // Action button
    Component button;
    Component confirm;
    Consumer<Screen> run;

    // Extra button beside a switch, set by more()
    Component moreLabel;
    Consumer<Screen> moreRun;

    // Hosted content: table rows and a preview
    Supplier<List<Settings.Line>> lines;
    Component empty;
    IntUnaryOperator previewHeight;
    Settings.Preview preview;

    // Autocomplete
    Function<String, List<Suggestions.Suggestion>> suggest;
    // Maps a chip's text to an icon.
    Function<String, ItemStack> chipIcon;

    // Picture drawn with the row, and the height it asks for from a width.
    IntUnaryOperator pictureHeight;
    Settings.Preview picture;

    // Preset
    Preset preset;
    Supplier<ItemStack> icon;                                          // item a preset button draws
    String iconName;                                                   // item id to draw instead
    Runnable press;                                                    // runs when the preset button is pressed
    Supplier<List<OwnPresets.MenuLine>> menu;                          // lines of the preset's menu
    boolean backup;                                                    // applied without recording a revert first

    // Flags
    boolean locked;
    boolean sticky;
    boolean warning;
    boolean foldable;
    Boolean folded;

    /**
     * Every other field stays at its default until a builder or a chained call below sets it.
     */
    Setting(SettingKind kind, Component label, Component tip) {
        this.kind = kind;
        this.label = label;
        this.tip = tip;
    }

    public Setting sticky() { sticky = true; return this; }

    /** Marks a setting that can do real harm if flipped by accident. */
    public Setting warning() { warning = true; return this; }

    /**
     * Draw a picture of what the setting produces. The height is asked for from the width the
     * picture is given.
     */
    public Setting picture(IntUnaryOperator height, Settings.Preview draw) {
        this.pictureHeight = height;
        this.picture = draw;
        return this;
    }

    /** Offer a completion list while the text is typed. */
    public Setting suggest(Function<String, List<Suggestions.Suggestion>> suggest) {
        this.suggest = suggest;
        return this;
    }

    /** {@link #suggest} over the block registry, with block icons on the chips. */
    public Setting blocks() {
        this.suggest = Suggestions.blocks();
        this.chipIcon = BlockIcons::stackFor;
        return this;
    }

    /** A button beside a switch that opens another screen. Only for a toggle. */
    public Setting more(Component label, Consumer<Screen> run) {
        // Fails while the row is being built, not when the button is used.
        if (kind != SettingKind.TOGGLE) {
            throw new IllegalStateException("more() is for a switch, not " + kind);
        }
        this.moreLabel = label;
        this.moreRun = run;
        return this;
    }

    public Setting summary(Component line) { this.summary = line; return this; }

    public Setting hint(Component hint) { this.hint = hint; return this; }

    /**
     * Say what must happen before this row becomes useful. The row is greyed out and reads out
     * the reason until the other setting is on.
     */
    public Setting needs(Setting other) {
        // An items row counts as on when any of its items is on.
        String key = other.kind == SettingKind.ITEMS
                ? "telrario_common.settings.needs_any" : "telrario_common.settings.needs";
        // isOn throws unless other is a toggle or an items row.
        return needs(isOn(other), Component.translatable(key, other.label));
    }

    /** As {@link #needs(Setting)}, but the gate is satisfied when {@code other} shows this choice. */
    public Setting needs(Setting other, Object value) {
        // The index is found once, here. It throws unless other is a choice that holds value, and
        // the gate compares chosen indexes, not values.
        int i = choiceIndex(other, value);
        return needs(() -> other.chosen.getAsInt() == i,
                Component.translatable("telrario_common.settings.needs_value", other.label, other.names.get(i)));
    }

    /** The reverse gate: satisfied while {@code other} does not show this choice. */
    public Setting needsNot(Setting other, Object value) {
        int i = choiceIndex(other, value);
        return needs(() -> other.chosen.getAsInt() != i,
                Component.translatable("telrario_common.settings.needs_not", other.label, other.names.get(i)));
    }

    /** Gate the row on an arbitrary condition, naming what must change. */
    public Setting needs(BooleanSupplier on, Component why) {
        // The old test is held in a local. A lambda that read this.enabled would call itself.
        // Gates add up, so all of them must hold, while only the last reason is kept.
        BooleanSupplier before = this.enabled;
        this.enabled = () -> before.getAsBoolean() && on.getAsBoolean();
        this.needs = why;
        return this;
    }

    /**
     * Hide the row while the condition fails. Independent of {@link #needs}, which keeps the row
     * visible.
     */
    public Setting showIf(BooleanSupplier on) {
        // Captured for the same reason as in needs. Every showIf must hold for the row to show.
        BooleanSupplier before = this.shown;
        this.shown = () -> before.getAsBoolean() && on.getAsBoolean();
        return this;
    }

    /** Show this row only while the other setting is on. */
    public Setting hiddenUnless(Setting other) {
        return showIf(isOn(other));
    }

    /** Show this row only while the choice holds {@code value}. */
    public Setting hiddenUnless(Setting other, Object value) {
        int i = choiceIndex(other, value);
        return showIf(() -> other.chosen.getAsInt() == i);
    }

    /** Whether a toggle is on, or any item of an items row is on. */
    private static BooleanSupplier isOn(Setting other) {
        // The toggle's own getter is returned, so it is read live on each test.
        if (other.kind == SettingKind.TOGGLE) return other.toggleGet;
        if (other.kind == SettingKind.ITEMS) {
            return () -> {
                // Any item that is on is enough. An items row with no items never counts as on.
                for (int i = 0; i < other.items.size(); i++) {
                    if (other.itemOn.test(i)) return true;
                }
                return false;
            };
        }
        throw new IllegalArgumentException("needs a toggle or an items row, not " + other.kind);
    }

    private static int choiceIndex(Setting other, Object value) {
        // A row that is not a choice gets -1 and fails the same way. indexOf matches with equals.
        int i = other.kind == SettingKind.CHOICE ? other.values.indexOf(value) : -1;
        if (i < 0) throw new IllegalArgumentException(value + " is not one of the choice's values");
        return i;
    }

    /** True when the row can be reset and differs from its default. */
    boolean changed() {
        // A row with no reset or no atDefault never counts as changed.
        return reset != null && atDefault != null && !atDefault.getAsBoolean();
    }

    /** The {@link #enabled} test. */
    boolean on() {
        return enabled.getAsBoolean();
    }

    boolean shown() {
        return shown.getAsBoolean();
    }

    /** What a row reads back as. Only a control has one; the rest return null. */
    Component valueText() {
        return switch (kind) {
            case TOGGLE -> toggleGet.getAsBoolean() ? CommonComponents.OPTION_ON : CommonComponents.OPTION_OFF;
            case CHOICE -> {
                int i = chosen.getAsInt();
                // A chosen index out of range reads back as null rather than throwing.
                yield i >= 0 && i < names.size() ? names.get(i) : null;
            }
            case SLIDER -> format.apply(number.getAsInt());
            // Pads to six hex digits, so 0x00FF00 reads "#00FF00". A value above 0xFFFFFF,
            // negative ones included, prints more than six digits.
            case COLOR -> Component.literal(String.format(Locale.ROOT, "#%06X", number.getAsInt()));
            case NUMBER -> numberText(decimal.getAsDouble());
            default -> null;
        };
    }

    /** How a number reads back, with the set number of decimals and the unit. */
    Component numberText(double v) {
        // Locale.ROOT keeps '.' as the decimal point. For example, 2.5 reads "3" with decimals 0
        // and "2.50" with decimals 2.
        String n = decimals <= 0 ? Long.toString(Math.round(v))
                : String.format(Locale.ROOT, "%." + decimals + "f", v);
        // The unit follows a space, as in "20 " plus the unit.
        return unit == null ? Component.literal(n) : Component.literal(n + " ").append(unit);
    }

    /** Everything a search could match: the label, the tip, the hint, choice names and item names. */
    String searchText() {
        StringBuilder b = new StringBuilder();
        // Each part ends with a space, so words from two parts do not run together.
        if (label != null) b.append(label.getString()).append(' ');
        if (tip != null) b.append(tip.getString()).append(' ');
        if (hint != null) b.append(hint.getString()).append(' ');
        if (names != null) for (Component n : names) b.append(n.getString()).append(' ');
        if (items != null) for (Settings.Item it : items) b.append(it.name().getString()).append(' ');
        // Strip formatting codes so a coloured name does not break a search for it.
        return b.toString().replaceAll("§.", "").toLowerCase(Locale.ROOT);
    }
}
