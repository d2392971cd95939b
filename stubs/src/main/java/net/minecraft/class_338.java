// Stand-in for the game class net.minecraft.class_338 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_338 {
    public java.lang.Object method_1803(java.lang.String a0) { return null; }
    /** Adds a line to the chat. */
    public java.lang.Object method_1812(net.minecraft.class_5250 a0) { net.minecraft.client.main.Host.chat(a0.getString()); return null; }
}
