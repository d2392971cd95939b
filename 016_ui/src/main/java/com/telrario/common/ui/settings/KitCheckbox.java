/*
 * Draws a labelled checkbox whose state lives outside the widget. It reads checked and mixed
 * through suppliers on each draw and narration, and a press hands the setter the negation of the
 * current value. The static draw picks vanilla sprites or house icons from Look.current(), then
 * lays a translucent fill over the box when it is disabled.
 */
package com.telrario.common.ui.settings;

import com.telrario.common.ui.Draw;
import com.telrario.common.ui.ExtractorGfx;
import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.GfxButton;
import com.telrario.common.ui.GuiSprites;
import com.telrario.common.ui.Icons;
import com.telrario.common.ui.Input;
import com.telrario.common.ui.Text;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * A labelled toggle. Vanilla draws the box itself; a house draws one of its checkbox icons.
 */
public class KitCheckbox extends GfxButton {

    public static final int SIZE = 16;

    /**
     * Space between box and label; of() and extractContents both use it, so a measured width
     * matches the drawn trim.
     */
    private static final int GAP = 5;

    private static final Identifier BOX = Identifier.withDefaultNamespace("widget/checkbox");
    private static final Identifier BOX_HOT = Identifier.withDefaultNamespace("widget/checkbox_highlighted");
    private static final Identifier BOX_ON = Identifier.withDefaultNamespace("widget/checkbox_selected");
    private static final Identifier BOX_ON_HOT = Identifier.withDefaultNamespace("widget/checkbox_selected_highlighted");

    private final BooleanSupplier checked;
    private final Consumer<Boolean> set;
    /**
     * Never mixed until mixed(...) replaces it.
     */
    private BooleanSupplier mixed = () -> false;

    public KitCheckbox(int x, int y, int width, Component label, BooleanSupplier checked,
            Consumer<Boolean> set) {
        super(x, y, width, SIZE, label);
        this.checked = checked;
        this.set = set;
    }

    /** The common case: a checkbox sized to its label. */
    public static KitCheckbox of(int x, int y, Component label, BooleanSupplier checked,
            Consumer<Boolean> set) {
        Font font = Minecraft.getInstance().font;
        // A label 40 pixels wide gives 16 + 5 + 40 = 61; an empty label gives just 16, with no
        // gap.
        int width = SIZE + (label.getString().isEmpty() ? 0 : GAP + font.width(label));
        return new KitCheckbox(x, y, width, label, checked, set);
    }

    /**
     * Marks the checkbox as mixed - some of its targets set, some not - so the user isn't misled
     * into believing one click turns them all on (or them all off).
     */
    public KitCheckbox mixed(BooleanSupplier mixed) {
        this.mixed = mixed;
        return this;
    }

    @Override
    public void onPress(Input click) {
        // Mixed is ignored, so a mixed, unticked box becomes ticked when pressed.
        set.accept(!checked.getAsBoolean());
    }

    @Override
    protected void extractContents(Gfx ctx, int mouseX, int mouseY, float partialTick) {
        boolean hot = active && isHoveredOrFocused();
        // At the default height of SIZE the offset is 0; a taller widget centres the box.
        int boxTop = getY() + (height - SIZE) / 2;
        draw(ctx, getX(), boxTop, checked.getAsBoolean(), mixed.getAsBoolean(), hot, active);

        String label = getMessage().getString();
        if (label.isEmpty()) {
            return;
        }
        Font font = Minecraft.getInstance().font;
        Look look = Look.current();
        int ink = active ? KitFrame.text(look) : KitFrame.dim(look);
        boolean shadow = KitFrame.house(look) && House.SHADOW;
        // The label gets width - 21 pixels before trimming, and its 8-pixel text is centred, so a
        // 16-high widget draws it 4 pixels down.
        ctx.text(font, Text.trim(font, label, width - SIZE - GAP),
                getX() + SIZE + GAP, getY() + (height - 8) / 2, ink, shadow);
    }

    /** The checkbox box itself, drawn without a widget. */
    public static void draw(Gfx ctx, int x, int y, boolean checked, boolean mixed, boolean hot,
            boolean enabled) {
        Look look = Look.current();
        if (!KitFrame.house(look)) {
            // On this path a checked box shows the ticked sprite whether or not it is mixed.
            Identifier sprite = checked ? (hot ? BOX_ON_HOT : BOX_ON) : (hot ? BOX_HOT : BOX);
            GuiSprites.blit(ctx, sprite, x, y, SIZE, SIZE);

            // Vanilla's checkbox has no mixed art, so draw a short bar through an unticked box.
            if (mixed && !checked) {
                // With SIZE 16 the bar spans x+4 to x+12 and y+7 to y+9, a bar 8 wide and 2 high.
                ctx.fill(x + SIZE / 4, y + SIZE / 2 - 1, x + SIZE - SIZE / 4, y + SIZE / 2 + 1, 0xFFE0E0E0);
            }
        } else {
            boolean light = Look.light();
            // Checked takes precedence over mixed, and light picks the light variant of each icon.
            Icons.Icon icon = checked
                    ? (light ? Icons.CHECKBOX_ON_LIGHT : Icons.CHECKBOX_ON)
                    : mixed
                            ? (light ? Icons.CHECKBOX_MIXED_LIGHT : Icons.CHECKBOX_MIXED)
                            : (light ? Icons.CHECKBOX_LIGHT : Icons.CHECKBOX);
            icon.draw(ctx, x, y);
            if (hot) {
                Draw.outline(ctx, x, y, SIZE, SIZE, House.accent());
            }
        }
        // Dimmed whenever the widget is inactive.
        int fade = !KitFrame.house(look) ? 0x90C6C6C6
                : Look.light() ? 0x90D0D0D0
                        : 0x90202020;
        if (!enabled) {
            ctx.fill(x, y, x + SIZE, y + SIZE, fade);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        // Reads only on or off; the mixed state is not narrated.
        output.add(NarratedElementType.TITLE, Component.empty().append(getMessage()).append(": ")
                .append(checked.getAsBoolean() ? CommonComponents.OPTION_ON : CommonComponents.OPTION_OFF));
    }

    /** @deprecated pass a {@link Gfx}. */
    @Deprecated
    public static void draw(GuiGraphicsExtractor ctx, int x, int y, boolean checked, boolean mixed,
            boolean hot, boolean enabled) {
        // Wraps the extractor with ExtractorGfx.of and draws the same way as the Gfx form.
        draw(ExtractorGfx.of(ctx), x, y, checked, mixed, hot, enabled);
    }
}
