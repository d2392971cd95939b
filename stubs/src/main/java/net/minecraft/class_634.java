// Stand-in for the client's play connection (ClientPlayNetworkHandler) under intermediary names: a command it sends
// runs through the integrated server's dispatchers, a chat message comes back as the player's chat line.
package net.minecraft;

public class class_634 {
    /** Commands and chat messages sent, in order ("/command" or the message). */
    public final java.util.List<String> sentMessages = new java.util.ArrayList<>();

    /** Sends a command (without its slash). */
    public void method_45730(java.lang.String command) {
        sentMessages.add("/" + command);
        if (!net.minecraft.client.main.IntermediaryGame.execute(command) && !net.minecraft.client.main.MojangGame.execute(command)) {
            net.minecraft.client.main.Host.chat("Unknown or incomplete command: /" + command);
        }
    }

    /** Sends a chat message: the server shows it to everyone as the player's line. */
    public void method_45729(java.lang.String message) {
        sentMessages.add(message);
        class_3222 player = net.minecraft.client.main.IntermediaryGame.player;
        net.minecraft.client.main.Host.chat("<" + (player == null ? "?" : player.method_5477().getString()) + "> " + message);
    }
    /** The players the server lists (the player info packets add them). */
    private final java.util.List<class_640> listed = new java.util.ArrayList<>();

    /** The listed players. */
    public java.util.Collection<class_640> method_45732() { return listed; }

    /** The listed entry of the player with this id, or null. */
    public net.minecraft.class_640 method_2871(java.util.UUID id) {
        for (class_640 p : listed) if (p.method_2966().id().equals(id)) return p;
        return null;
    }
    public net.minecraft.class_640 method_2871(java.lang.Object a0) { return a0 instanceof java.util.UUID id ? method_2871(id) : null; }
}
