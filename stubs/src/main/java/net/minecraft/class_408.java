// Stand-in for the game class net.minecraft.class_408 (the chat input screen) under intermediary names: the line typed
// into it is sent through the player's connection on Enter (method_44056).
package net.minecraft;

public class class_408 extends net.minecraft.class_437 {
    /** The line being typed. */
    private final StringBuilder input;

    public class_408() {
        this("");
    }

    public class_408(String initial) {
        input = new StringBuilder(initial);
    }

    /** Enter sends the line and closes the screen; Backspace takes a character back; Escape closes it. */
    @Override
    public boolean method_25404(net.minecraft.class_11908 key) {
        if (key.comp_4795() == 257 || key.comp_4795() == 335) {
            method_44056(input.toString(), true);
            if (field_22787 != null && field_22787.field_1755 == this) method_25419();
            return true;
        }
        if (key.comp_4795() == 259 && !input.isEmpty()) {
            input.setLength(input.length() - 1);
            return true;
        }
        return super.method_25404(key);
    }

    @Override
    public boolean method_25400(net.minecraft.class_11905 typed) {
        if (typed.comp_4793() == 167 || typed.comp_4793() < 32 || typed.comp_4793() == 127) return false;
        input.appendCodePoint(typed.comp_4793());
        return true;
    }

    /** The input line at the bottom left, as the game draws it. */
    @Override
    public void method_25394(net.minecraft.class_332 context, int mouseX, int mouseY, float delta) {
        context.method_51433(field_22793, input + "_", 4, field_22790 - 12, 0xFFFFFF, false);
    }

    /** Sends a typed line through the player's connection: a command (leading /) or a chat message (blank lines are not sent). */
    public void method_44056(String message, boolean addToHistory) {
        message = message.strip();
        net.minecraft.class_634 connection = net.minecraft.class_310.method_1551().method_1562();
        if (message.isEmpty() || connection == null) return;
        if (message.startsWith("/")) connection.method_45730(message.substring(1));
        else connection.method_45729(message);
    }
}
