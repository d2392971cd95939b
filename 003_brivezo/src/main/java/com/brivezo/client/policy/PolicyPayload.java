package com.brivezo.client.policy;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The channel the server's policy message rides on. The payload is kept as raw
 * bytes here and decoded by {@link ServerPolicy#decode}.
 */
public record PolicyPayload(byte[] data) implements CustomPacketPayload {

    public static final Type<PolicyPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("buildprint", "policy"));

    /** Upper bound on the bytes kept from one payload. */
    private static final int MAX_BYTES = 8192;

    public static final StreamCodec<RegistryFriendlyByteBuf, PolicyPayload> CODEC = CustomPacketPayload.codec(
            (value, buf) -> buf.writeBytes(value.data()),
            buf -> {
                // At most 8192 bytes are kept. A 10000-byte payload keeps the first 8192 and skips
                // the other 1808. A message cut mid-field then fails decoding as truncated and is
                // dropped.
                byte[] data = new byte[Math.min(buf.readableBytes(), MAX_BYTES)];
                buf.readBytes(data);
                // Anything past the cap is discarded.
                buf.skipBytes(buf.readableBytes());
                return new PolicyPayload(data);
            });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
