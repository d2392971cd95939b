// Stand-in for NeoForge's event (game bus) for a chat message arriving at the client; cancelling hides it.
package net.neoforged.neoforge.client.event;

import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class ClientChatReceivedEvent extends Event implements ICancellableEvent {
    private Component message;

    public ClientChatReceivedEvent(Component message) { this.message = message; }

    public Component getMessage() { return message; }

    public void setMessage(Component message) { this.message = message; }

    /** A message from the server itself (command feedback, notices), shown in chat or on the action bar. */
    public static class System extends ClientChatReceivedEvent {
        private final boolean overlay;

        public System(Component message, boolean overlay) {
            super(message);
            this.overlay = overlay;
        }

        public boolean isOverlay() { return overlay; }
    }
}
