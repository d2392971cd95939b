// Stand-in for NeoForge's network registry: when the configuration ends, the client announces in the loader's own
// minecraft:register payload the registered channels it hears (those with a client handler).
package net.neoforged.neoforge.network.registration;

import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.payload.MinecraftRegisterPayload;

public class NetworkRegistry {
    public static void onConfigurationFinished(ClientPacketListener listener) {
        Set<Identifier> heard = new LinkedHashSet<>();
        for (RegisterPayloadHandlersEvent.Channel channel : RegisterPayloadHandlersEvent.CHANNELS.values()) {
            if (channel.client() != null) heard.add(channel.type().id());
        }
        listener.send(new ServerboundCustomPayloadPacket(new MinecraftRegisterPayload(heard)));
    }
}
