// Stand-in for the Fabric API's received-message events: the start's `chat TEXT` lines arrive as GAME and CHAT messages.
package net.fabricmc.fabric.api.client.message.v1;

import com.mojang.authlib.GameProfile;
import java.time.Instant;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_2561;

public final class ClientReceiveMessageEvents {
    private ClientReceiveMessageEvents() {}

    public static final Event<Game> GAME = EventFactory.createArrayBacked(Game.class,
        listeners -> (message, overlay) -> { for (Game l : listeners) l.onReceiveGameMessage(message, overlay); });

    public static final Event<Chat> CHAT = EventFactory.createArrayBacked(Chat.class,
        listeners -> (message, signed, sender, params, time) -> {
            for (Chat l : listeners) l.onReceiveChatMessage(message, signed, sender, params, time);
        });

    static {
        // Every host chat line fires both GAME (never as overlay) and CHAT, with null signature,
        // sender and parameters. In Fabric API, an incoming message fires only the event that
        // matches its own packet kind.
        net.minecraft.client.main.Host.CHAT_LISTENERS.add(text -> {
            class_2561 msg = class_2561.method_43470(text);
            GAME.invoker().onReceiveGameMessage(msg, false);
            CHAT.invoker().onReceiveChatMessage(msg, null, null, null, Instant.now());
        });
    }

    @FunctionalInterface
    public interface Game {
        void onReceiveGameMessage(class_2561 message, boolean overlay);
    }

    @FunctionalInterface
    public interface Chat {
        void onReceiveChatMessage(class_2561 message, Object signedMessage, GameProfile sender, Object params, Instant receptionTimestamp);
    }
}
