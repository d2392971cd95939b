// Stand-in for NeoForge's payload registration event (mod bus): the registered channels of this game.
package net.neoforged.neoforge.network.event;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class RegisterPayloadHandlersEvent extends Event {
    public record Channel(CustomPacketPayload.Type<?> type, StreamCodec<?, ?> codec, IPayloadHandler<?> client,
            IPayloadHandler<?> server, boolean optional) { }

    public static final Map<Identifier, Channel> CHANNELS = new LinkedHashMap<>();

    public PayloadRegistrar registrar(String version) { return new PayloadRegistrar(version); }
}
