package com.telrario.common.ui.settings;

import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.GfxButton;
import com.telrario.common.ui.Input;
import com.telrario.common.ui.Text;
import com.telrario.common.ui.vanilla.Vanilla;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * A {@link KitDialog} that asks the player to pick one of a fixed set of options, each one a
 * clickable tile rather than a list row: a framed button with a 2x item preview and its name and
 * description beneath.
 */
public class KitChoiceDialog extends KitDialog {

    /**
     * One option: a name, a description, the item that previews it, and what choosing it does.
     *
     * @param name the tile title
     * @param line a short description, wrapped and centred beneath the name
     * @param item the item rendered large as a preview (may be {@code null} for an icon-less tile)
     * @param pick what choosing this option does
     */
    public record Choice(Component name, Component line, Supplier<ItemStack> item,
            Runnable pick) {
    }

    /**
     * A 16-px item drawn at the 2x scale used below.
     */
    private static final int ICON = 32;

    private static final int PAD = 6;

    private static final int GAP = 6;

    private static final int LINE = 10;

    private static final int MAX_LINES = 3;

    private final List<Component> body;

    private final Component note;

    private final List<Choice> choices;

    private final List<String> noteLines = new ArrayList<>();

    /**
     * @param title the dialog's title
     * @param body any prose shown above the tiles; wrapped to the dialog's width
     * @param note secondary text shown beneath the tiles, in a dimmer ink (may be {@code null})
     * @param choices the options to offer; an empty set still shows a dialog, it just has
     *     nothing to pick
     * @param parent the screen to return to when dismissed
     */
    public KitChoiceDialog(Component title, List<Component> body, Component note,
            List<Choice> choices, Screen parent) {
        super(title, parent);
        // Copies, so later changes to the caller's lists don't reach the dialog. List.copyOf
        // throws on a null list or a null entry.
        this.body = List.copyOf(body);
        this.note = note;
        this.choices = List.copyOf(choices);
    }

    @Override
    protected int dialogWidth() {
        // Three or more tiles get the wider box.
        return choices.size() > 2 ? 360 : 300;
    }

    @Override
    protected List<Component> body() {
        return body;
    }

    @Override
    protected List<KitButton> buttons() {
        // The tiles are the only actions; Escape still returns to the parent through
        // KitDialog.onClose.
        return List.of();
    }

    private int tileW(int width) {
        // Width 288 with two choices gives (288 - 6) / 2 = 141. Math.max keeps an empty set from
        // dividing by zero. Tiles are measured with PAD but spaced with GAP, so the two must stay
        // equal for the row to fill the width exactly.
        return (width - PAD * (choices.size() - 1)) / Math.max(1, choices.size());
    }

    private int tileH(int width) {
        // Size every tile to the tallest description, so the row stays level either way.
        int lines = 1;
        for (Choice choice : choices) {
            lines = Math.max(lines,
                    Text.wrap(font, choice.line().getString(), tileW(width) - 2 * PAD, MAX_LINES)
                            .size());
        }
        // One description line gives 6+32+6+10+2+10+6 = 72; three lines give 92.
        return PAD + ICON + PAD + LINE + 2 + lines * LINE + PAD;
    }

    @Override
    protected int contentHeight(int width) {
        // Rebuilt on every measurement, because init can run again on resize. drawContent uses the
        // lines from the latest call.
        noteLines.clear();
        if (note != null) {
            noteLines.addAll(Text.wrap(font, note.getString(), width));
        }
        // Two note lines add 6 + 2 + 20 = 28.
        return tileH(width) + (noteLines.isEmpty() ? 0 : GAP + 2 + noteLines.size() * LINE);
    }

    @Override
    protected void layoutContent(int x, int y, int width) {
        int tileW = tileW(width);
        int tileH = tileH(width);
        for (int i = 0; i < choices.size(); i++) {
            addRenderableWidget(new Tile(choices.get(i), x + i * (tileW + GAP), y, tileW, tileH));
        }
    }

    @Override
    protected void drawContent(Gfx ctx, int x, int y, int width, int mouseX, int mouseY) {
        // Starts where contentHeight put the note: the tile height, then GAP + 2.
        int ny = y + tileH(width) + GAP + 2;
        for (String line : noteLines) {
            ctx.text(font, line, x, ny, cDim(), shadow());
            ny += LINE;
        }
    }

    /** One option as a clickable, bordered tile: item preview above a title and description. */
    private final class Tile extends GfxButton {

        private final Choice choice;

        Tile(Choice choice, int x, int y, int width, int height) {
            super(x, y, width, height, choice.name());
            this.choice = choice;
        }

        @Override
        public void onPress(Input input) {
            // Runs the choice only; the tile does not close the dialog itself.
            choice.pick().run();
        }

        @Override
        public boolean isHoveredOrFocused() {
            // The highlight follows Vanilla.hot rather than the widget's own focus state.
            return Vanilla.hot(this);
        }

        @Override
        protected void extractContents(Gfx ctx, int mouseX, int mouseY, float partialTick) {
            boolean hot = active && isHoveredOrFocused();
            int x = getX();
            int y = getY();
            int w = width;
            Controls.plate(ctx, look, x, y, w, height, active, hot, false, false);

            ItemStack stack;
            try {
                // A missing supplier, or one that throws, leaves an empty preview instead of
                // failing the whole frame.
                stack = choice.item() == null ? ItemStack.EMPTY : choice.item().get();
            } catch (RuntimeException oops) {
                stack = ItemStack.EMPTY;
            }
            ctx.pose().pushMatrix();
            // Translate before scale, so the item drawn at 0,0 lands centred in the tile with its
            // 32-px size.
            ctx.pose().translate(x + (w - ICON) / 2.0f, y + PAD);
            ctx.pose().scale(2.0f, 2.0f);
            ctx.fakeItem(stack, 0, 0);
            // Popping here keeps the 2x scale off the text drawn next.
            ctx.pose().popMatrix();

            Font font = Minecraft.getInstance().font;
            int py = y + PAD + ICON + PAD;
            int strong = Controls.labelColor(look, active, hot, false, false);
            // In the house look an idle tile's name uses the strong text ink instead of the
            // plate's label ink.
            if (Controls.house(look) && !hot) {
                strong = House.TEXT_STRONG;
            }
            String name = Text.trim(font, choice.name().getString(), w - 2 * PAD);
            ctx.text(font, name, x + (w - font.width(name)) / 2, py, strong, shadow());
            py += LINE + 2;
            // Capped at MAX_LINES, the same cap tileH measured with, so the text fits the tile.
            for (String line : Text.wrap(font, choice.line().getString(), w - 2 * PAD, MAX_LINES)) {
                ctx.text(font, line, x + (w - font.width(line)) / 2, py, cDim(), shadow());
                py += LINE;
            }
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }
    }
}
