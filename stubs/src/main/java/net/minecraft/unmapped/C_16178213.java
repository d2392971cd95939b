// Stand-in for the 1.8.9 game's text field: text with a length limit, focus from clicks, typing while focused
// (backspace deletes), and its responder told of each change.
package net.minecraft.unmapped;

public class C_16178213 {
    private static final int KEY_BACK = 14;

    private final int id;
    private final TextRenderer textRenderer;
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private String text = "";
    private int maxLength = 32;
    private boolean focused;
    private C_63401380.C_46965160 responder;

    public C_16178213(int id, TextRenderer textRenderer, int x, int y, int width, int height) {
        this.id = id;
        this.textRenderer = textRenderer;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** Sets the length limit, cutting the text to it. */
    public void m_59977312(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) text = text.substring(0, maxLength);
    }

    /** Sets the text (cut to the limit). */
    public void m_31911570(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    public String text() {
        return text;
    }

    public void m_80431871(C_63401380.C_46965160 responder) {
        this.responder = responder;
    }

    public void m_15958311(boolean focused) {
        this.focused = focused;
    }

    public boolean m_88884748() {
        return focused;
    }

    /** Draws the text. */
    public void m_30049367() {
        textRenderer.m_27673420(text + (focused ? "_" : ""), x + 4, y + (height - 8) / 2, 0xE0E0E0);
    }

    /** A click focuses the field when it lands inside it, and unfocuses it otherwise. */
    public void m_27301372(int mouseX, int mouseY, int button) {
        focused = mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /** A typed key; true when the focused field took it. */
    public boolean m_47314154(char typed, int keyCode) {
        if (!focused) return false;
        if (keyCode == KEY_BACK) {
            if (!text.isEmpty()) changed(text.substring(0, text.length() - 1));
            return true;
        }
        if (typed >= ' ' && typed != 127) {
            if (text.length() < maxLength) changed(text + typed);
            return true;
        }
        return false;
    }

    private void changed(String newText) {
        text = newText;
        if (responder != null) responder.m_63185013(id, text);
    }
}
