// Stand-in for NeoForge's client packet sender: a payload to the (integrated) server goes to the server handler
// registered for its channel, through its codec.
package net.neoforged.neoforge.client.network;

import io.netty.buffer.Unpooled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class ClientPacketDistributor {
    private ClientPacketDistributor() {}

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void sendToServer(CustomPacketPayload payload) {
        RegisterPayloadHandlersEvent.Channel c = RegisterPayloadHandlersEvent.CHANNELS.get(payload.type().id());
        net.minecraft.client.main.Host.registered("sent " + payload.type().id());
        if (c == null || c.server() == null) return;
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        ((StreamCodec) c.codec()).encode(buf, payload);
        ((IPayloadHandler) c.server()).handle(((StreamCodec) c.codec()).decode(buf), IPayloadContext.SERVER);
    }
}
