package com.telrario.common.ui.settings;

import com.telrario.common.ui.Icons;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

/**
 * A {@link Controls.Btn} with chainable setters for its extras: chosen state, toggle,
 * confirm caption, icons, a side action and more.
 */
public class KitButton extends Controls.Btn {

    public KitButton(Look look, int x, int y, int w, int h, Component label, Runnable onPress) {
        super(look, x, y, w, h, label, onPress);
    }

    /**
     * Footer gives square buttons a fixed 20-pixel width, whatever their caption.
     */
    public KitButton square() {
        square = true;
        return this;
    }

    /** Adds a side icon with its own action. */
    public KitButton side(Icons.Icon icon, Runnable action) {
        sideIcon = icon;
        sideAction = action;
        return this;
    }

    /** Marks the button as a dropdown. */
    public KitButton dropdown() {
        dropdown = true;
        return this;
    }

    public KitButton glyph(String[] mask) {
        glyph = mask;
        return this;
    }

    /** Shows the button as chosen while this returns true. */
    public KitButton chosen(BooleanSupplier chosen) {
        this.chosen = chosen;
        return this;
    }

    /** Marks the button as a toggle. */
    public KitButton toggle() {
        toggle = true;
        return this;
    }

    /** Sets the confirm caption. */
    public KitButton confirm(Component confirm) {
        this.confirm = confirm;
        return this;
    }

    /** Sets the picked icon and its colour. */
    public KitButton pickedIcon(Supplier<String> picked, int pickedRgb) {
        this.picked = picked;
        this.pickedRgb = pickedRgb;
        return this;
    }

    /** The label shown while the button is chosen. */
    public KitButton chosenLabel(Component label) {
        chosenLabel = label;
        return this;
    }

    /** Aligns the label to the left instead of centering it. */
    public KitButton leftAligned() {
        leftAligned = true;
        return this;
    }

    /** Adds an icon beside the label. */
    public KitButton icon(Icons.Icon icon) {
        // Footer widens a button by 14 pixels when an icon is set.
        this.icon = icon;
        return this;
    }

    /** Shows the icon alone, without the label. */
    public KitButton iconOnly(Icons.Icon icon) {
        // Sets the icon too, so a separate icon(...) call is not needed.
        this.icon = icon;
        iconOnly = true;
        return this;
    }

    /** An icon-only button drawn as a ghost. */
    public KitButton ghost(Icons.Icon icon) {
        this.icon = icon;
        iconOnly = true;
        ghost = true;
        return this;
    }

    /** The tiles-versus-list toggle: draws the OTHER view's glyph, captioned by the action the click takes. */
    public static KitButton viewSwitch(Look look, int x, int y, int size, boolean asList, Runnable flip) {
        // The size is used for both width and height.
        KitButton b = new KitButton(look, x, y, size, size, Component.empty(), flip);
        // ghost(...) also sets the icon and the icon-only flag.
        b.ghost(asList ? Icons.VIEW_TILES : Icons.VIEW_LIST);
        b.setTooltip(Tooltip.create(Component.translatable(asList ? "telrario_common.view.tiles" : "telrario_common.view.list")));
        return b;
    }

    /**
     * The panel show/hide toggle: draws the OTHER state's glyph, captioned by the action the
     * click takes, same as the view switch.
     */
    public static KitButton panelSwitch(Look look, int x, int y, int size, boolean expanded, Runnable flip) {
        KitButton b = new KitButton(look, x, y, size, size, Component.empty(), flip);
        b.ghost(expanded ? Icons.PANEL_CLOSE : Icons.PANEL_OPEN);
        b.setTooltip(Tooltip.create(Component.translatable(
                expanded ? "telrario_common.panel.hide" : "telrario_common.panel.show")));
        return b;
    }

    public static Builder builder(Look look, Component label, Consumer<KitButton> onPress) {
        return new Builder(look, label, onPress);
    }

    /** Builds a button whose press handler receives the button itself. */
    public static final class Builder {

        private final Look look;
        private final Component label;
        private final Consumer<KitButton> onPress;
        private int x;
        private int y;
        /**
         * Without bounds(...) the button is 150 by 20 at 0, 0.
         */
        private int w = 150;
        private int h = 20;
        private Tooltip tooltip;

        private Builder(Look look, Component label, Consumer<KitButton> onPress) {
            this.look = look;
            this.label = label;
            this.onPress = onPress;
        }

        public Builder bounds(int x, int y, int w, int h) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            return this;
        }

        public Builder tooltip(Tooltip tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        public KitButton build() {
            // The press handler needs the button, which exists only after construction.
            KitButton[] self = new KitButton[1];
            // self[0] is read only when pressed, which is always after the assignment on this
            // line.
            self[0] = new KitButton(look, x, y, w, h, label, () -> onPress.accept(self[0]));
            // With no tooltip given, the button gets none.
            if (tooltip != null) {
                self[0].setTooltip(tooltip);
            }
            return self[0];
        }
    }
}
