package com.telrario.common.edit;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The two custom payload types of the paste transfer. Both carry their bytes raw; the format is
 * {@link PasteWire}'s.
 */
final class PastePayloads {
	private PastePayloads() {}

	/** A paste message sent to the server. */
	record Paste(byte[] data) implements CustomPacketPayload {
		/**
		 * The channel id must match the one the server registers.
		 */
		static final Type<Paste> TYPE = new Type<>(Identifier.fromNamespaceAndPath("buildprint", "paste"));

		static final StreamCodec<RegistryFriendlyByteBuf, Paste> CODEC = CustomPacketPayload.codec(
			(Paste p, RegistryFriendlyByteBuf buf) -> buf.writeBytes(p.data()),
			(RegistryFriendlyByteBuf buf) -> {
				// There is no length prefix; the message is every byte left in the buffer.
				byte[] data = new byte[buf.readableBytes()];
				buf.readBytes(data);
				return new Paste(data);
			});

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	/** A paste status sent back by the server. */
	record Status(byte[] data) implements CustomPacketPayload {
		static final Type<Status> TYPE = new Type<>(Identifier.fromNamespaceAndPath("buildprint", "paste_status"));

		/**
		 * 8 * 1024 = 8192 bytes.
		 */
		private static final int MAX_STATUS_BYTES = 8 * 1024;

		static final StreamCodec<RegistryFriendlyByteBuf, Status> CODEC = CustomPacketPayload.codec(
			(Status s, RegistryFriendlyByteBuf buf) -> buf.writeBytes(s.data()),
			(RegistryFriendlyByteBuf buf) -> {
				// Capped rather than trusted; whatever is beyond the cap is skipped.
				byte[] data = new byte[Math.min(buf.readableBytes(), MAX_STATUS_BYTES)];
				buf.readBytes(data);
				// No bytes are left unread after decoding. For example, a 10000-byte status keeps
				// 8192 and skips 1808.
				buf.skipBytes(buf.readableBytes());
				return new Status(data);
			});

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}
}
