// Stand-in for the game's multi-line text box: a text with a character limit, typed into (Enter makes a new line,
// Backspace deletes), telling a listener of each change; drawn as its lines of text.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public class MultiLineEditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int limit = Integer.MAX_VALUE;
    private Consumer<String> listener = s -> { };
    private int textColor = 0xFFE0E0E0;
    private boolean textShadow = true;

    MultiLineEditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public static class Builder {
        private int x, y, textColor = 0xFFE0E0E0, cursorColor = 0xFFD0D0D0;
        private boolean showBackground = true, showDecorations = true, textShadow = true;

        public Builder setX(int x) { this.x = x; return this; }

        public Builder setY(int y) { this.y = y; return this; }

        public Builder setShowBackground(boolean b) { this.showBackground = b; return this; }

        public Builder setShowDecorations(boolean b) { this.showDecorations = b; return this; }

        public Builder setTextColor(int argb) { this.textColor = argb; return this; }

        public Builder setTextShadow(boolean b) { this.textShadow = b; return this; }

        public Builder setCursorColor(int argb) { this.cursorColor = argb; return this; }

        /**
         * Only the position, text color and shadow flag reach the box; the background, decoration
         * and cursor-color settings are stored but dropped, while the game's builder applies them.
         */
        public MultiLineEditBox build(Font font, int width, int height, Component message) {
            MultiLineEditBox box = new MultiLineEditBox(font, x, y, width, height, message);
            box.textColor = textColor;
            box.textShadow = textShadow;
            return box;
        }
    }

    public void setCharacterLimit(int limit) {
        this.limit = limit;
        if (value.length() > limit) setValue(value.substring(0, limit));
    }

    public int getCharacterLimit() { return limit; }

    public void setValueListener(Consumer<String> listener) { this.listener = listener; }

    public void setValue(String text) {
        value = text.length() > limit ? text.substring(0, limit) : text;
        listener.accept(value);
    }

    public String getValue() { return value; }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!isFocused() || !event.isAllowedChatCharacter() || value.length() >= limit) return false;
        setValue(value + event.codepointAsString());
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!isFocused()) return false;
        if (event.key() == 259 && !value.isEmpty()) {
            setValue(value.substring(0, value.offsetByCodePoints(value.length(), -1)));
            return true;
        }
        if ((event.key() == 257 || event.key() == 335) && value.length() < limit) {
            setValue(value + "\n");
            return true;
        }
        return false;
    }

    /**
     * Draws just the newline-split lines at a fixed inset, with no background, cursor or wrapping
     * to the width, unlike the game's box.
     */
    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int line = 0;
        for (String s : value.split("\n", -1)) graphics.text(font, s, getX() + 4, getY() + 4 + line++ * font.lineHeight, textColor);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, getMessage());
    }
}
