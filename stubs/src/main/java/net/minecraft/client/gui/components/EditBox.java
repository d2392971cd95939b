// Stand-in for the game's text field: edits a string with a cursor and selection (typing, Backspace/Delete, arrows,
// Home/End, Ctrl+A), within a maximum length and an optional filter; tells a responder of each change.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private int highlightPos;
    private boolean bordered = true;
    private boolean editable = true;
    private boolean canLoseFocus = true;
    private boolean textShadow = true;
    private int textColor = 0xFFE0E0E0;
    private int textColorUneditable = 0xFF707070;
    private Component hint;
    private Consumer<String> responder;
    private Predicate<String> filter = s -> true;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public EditBox(Font font, int width, int height, Component message) {
        this(font, 0, 0, width, height, message);
    }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    public void setFilter(Predicate<String> filter) { this.filter = filter; }

    public void setHint(Component hint) { this.hint = hint; }

    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorToEnd(false);
        setHighlightPos(cursorPos);
        changed();
    }

    public String getValue() { return value; }

    public String getHighlighted() {
        return value.substring(Math.min(cursorPos, highlightPos), Math.max(cursorPos, highlightPos));
    }

    public void setMaxLength(int max) {
        maxLength = max;
        if (value.length() > max) {
            value = value.substring(0, max);
            changed();
        }
    }

    public int getMaxLength() { return maxLength; }

    /** Replaces the selection with the text, as far as the length allows and the filter accepts. */
    public void insertText(String text) {
        int from = Math.min(cursorPos, highlightPos), to = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() + (to - from);
        String add = text.length() > room ? text.substring(0, Math.max(0, room)) : text;
        String next = value.substring(0, from) + add + value.substring(to);
        if (!filter.test(next)) return;
        value = next;
        setCursorPosition(from + add.length());
        setHighlightPos(cursorPos);
        changed();
    }

    public void deleteChars(int n) {
        if (value.isEmpty()) return;
        if (highlightPos != cursorPos) {
            insertText("");
            return;
        }
        int a = Math.clamp(cursorPos + n, 0, value.length());
        int from = Math.min(a, cursorPos), to = Math.max(a, cursorPos);
        String next = value.substring(0, from) + value.substring(to);
        if (!filter.test(next)) return;
        value = next;
        setCursorPosition(from);
        setHighlightPos(from);
        changed();
    }

    private void changed() {
        if (responder != null) responder.accept(value);
    }

    public int getCursorPosition() { return cursorPos; }

    public void setCursorPosition(int pos) { cursorPos = Math.clamp(pos, 0, value.length()); }

    public void setHighlightPos(int pos) { highlightPos = Math.clamp(pos, 0, value.length()); }

    public void moveCursorTo(int pos, boolean select) {
        setCursorPosition(pos);
        if (!select) setHighlightPos(cursorPos);
    }

    public void moveCursorToStart(boolean select) { moveCursorTo(0, select); }

    public void moveCursorToEnd(boolean select) { moveCursorTo(value.length(), select); }

    public void setBordered(boolean bordered) { this.bordered = bordered; }

    public boolean isBordered() { return bordered; }

    public void setEditable(boolean editable) { this.editable = editable; }

    public boolean isEditable() { return editable; }

    public void setCanLoseFocus(boolean can) { canLoseFocus = can; }

    public void setTextColor(int color) { textColor = color; }

    public void setTextColorUneditable(int color) { textColorUneditable = color; }

    public void setTextShadow(boolean shadow) { textShadow = shadow; }

    public int getInnerWidth() { return bordered ? width - 8 : width; }

    @Override
    public void setFocused(boolean focused) {
        if (canLoseFocus || focused) super.setFocused(focused);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!isActive() || !isFocused()) return false;
        boolean select = event.hasShiftDown();
        switch (event.key()) {
            case 259 -> { if (editable) deleteChars(-1); }
            case 261 -> { if (editable) deleteChars(1); }
            case 263 -> moveCursorTo(cursorPos - 1, select);
            case 262 -> moveCursorTo(cursorPos + 1, select);
            case 268 -> moveCursorToStart(select);
            case 269 -> moveCursorToEnd(select);
            // Ctrl+A is the only shortcut here; the game also handles Ctrl+C, Ctrl+X and Ctrl+V
            // through the clipboard, and Ctrl with the arrows or Backspace by word.
            case 65 -> {
                if (!event.hasControlDownWithQuirk()) return false;
                moveCursorToEnd(false);
                setHighlightPos(0);
            }
            default -> { return false; }
        }
        return true;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!isActive() || !isFocused() || !editable || !event.isAllowedChatCharacter()) return false;
        insertText(event.codepointAsString());
        return true;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        // Measures from the first character, as nothing here scrolls; the game measures from the
        // first visible character.
        setCursorPosition(font.plainSubstrByWidth(value, (int) event.x() - getX() - (bordered ? 4 : 0)).length());
        setHighlightPos(cursorPos);
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // A flat fill takes the place of the game's focused and unfocused border sprites.
        if (bordered) graphics.fill(getX(), getY(), getRight(), getBottom(), isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        int tx = getX() + (bordered ? 4 : 0), ty = getY() + (height - 8) / 2;
        // The whole value is drawn from its start, with no cursor, selection highlight or
        // scrolling; the game shows only the part that fits, with a blinking cursor and the
        // selection highlighted.
        if (value.isEmpty() && hint != null && !isFocused()) graphics.text(font, hint, tx, ty, 0xFF808080, textShadow);
        else graphics.text(font, value, tx, ty, editable ? textColor : textColorUneditable, textShadow);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, Component.translatable("gui.narrate.editBox", getMessage(), value));
    }
}
