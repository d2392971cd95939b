// Stand-in for NeoForge's minecraft:register payload: the channels a side announces it hears.
package net.neoforged.neoforge.network.payload;

import java.util.Set;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record MinecraftRegisterPayload(Set<Identifier> newChannels) implements CustomPacketPayload {
    public static final Type<MinecraftRegisterPayload> TYPE = new Type<>(Identifier.withDefaultNamespace("register"));

    @Override
    public Type<MinecraftRegisterPayload> type() { return TYPE; }
}
