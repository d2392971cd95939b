// Stand-in for NeoForge's payload registrar: records each channel with its codec and the handlers of the sides
// that receive it, in RegisterPayloadHandlersEvent.CHANNELS.
package net.neoforged.neoforge.network.registration;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    /**
     * Kept but never compared here, while NeoForge checks it against the other side's version when
     * the channels are negotiated.
     */
    private final String version;
    private boolean optional;

    public PayloadRegistrar(String version) { this.version = version; }

    public PayloadRegistrar optional() {
        PayloadRegistrar r = new PayloadRegistrar(version);
        r.optional = true;
        return r;
    }

    public String version() { return version; }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add("play to client", type, codec, handler, null);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add("play to server", type, codec, null, handler);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> clientHandler, IPayloadHandler<T> serverHandler) {
        return add("play both ways", type, codec, clientHandler, serverHandler);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar configurationToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add("configuration to client", type, codec, handler, null);
    }

    private PayloadRegistrar add(String how, CustomPacketPayload.Type<?> type, StreamCodec<?, ?> codec,
            IPayloadHandler<?> client, IPayloadHandler<?> server) {
        // A second registration of the same id silently replaces the first here, while NeoForge
        // rejects a duplicate payload id.
        RegisterPayloadHandlersEvent.CHANNELS.put(type.id(),
            new RegisterPayloadHandlersEvent.Channel(type, codec, client, server, optional));
        net.minecraft.client.main.Host.registered("payload " + type.id() + " (" + how + (optional ? ", optional" : "") + ")");
        return this;
    }
}
