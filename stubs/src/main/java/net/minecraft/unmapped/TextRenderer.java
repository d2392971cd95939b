// Stand-in for the 1.8.9 game's text renderer (the code never names its type): 6 pixels per character; drawn text
// goes to the host's frame output.
package net.minecraft.unmapped;

import net.minecraft.client.main.Host;

public class TextRenderer {
    /** Width of a string in pixels. */
    public int m_09235706(String text) {
        return text == null ? 0 : text.length() * 6;
    }

    /** Draws a string with a shadow. */
    public int m_27673420(String text, int x, int y, int color) {
        Host.text(text);
        Host.place(x, y, text);
        return x + m_09235706(text);
    }
}
