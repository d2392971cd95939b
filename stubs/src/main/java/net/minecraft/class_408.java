// Stand-in for the game class net.minecraft.class_408 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_408 extends net.minecraft.class_437 {
    /** Sends a typed line through the player's connection: a command (leading /) or a chat message. */
    public void method_44056(String message, boolean addToHistory) {
        net.minecraft.class_634 connection = net.minecraft.class_310.method_1551().method_1562();
        if (connection == null) return;
        if (message.startsWith("/")) connection.method_45730(message.substring(1));
        else connection.method_45729(message);
    }
}
