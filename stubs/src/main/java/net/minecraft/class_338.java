// Stand-in for the game class net.minecraft.class_338 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_338 {
    public java.lang.Object method_1803(java.lang.String a0) { return null; }
    /** Adds a line to the chat. */
    public java.lang.Object method_1812(net.minecraft.class_5250 a0) { method_44811(a0, null, null); return null; }
    /** Adds a message with its signature and indicator (either may be null): the game shows it in chat. */
    public void method_44811(class_2561 message, class_7469 signature, class_7591 indicator) {
        net.minecraft.client.main.Host.chat(message.getString());
    }

    /** Draws the chat lines (the shown lines go to chat, not to the frame, in the stand-in). */
    public void method_75804(class_332 context, class_327 font, int tick, int mouseX, int mouseY, boolean focused, boolean hideDraft) {
    }
}
