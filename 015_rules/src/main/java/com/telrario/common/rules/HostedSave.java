package com.telrario.common.rules;

import com.telrario.common.TelraRioCommon;
import com.telrario.common.hooks.ClientHooks;
import com.telrario.common.world.CurrentWorld;
import com.telrario.common.world.SaveId;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

/**
 * Tells a joining player which save a hosted world is.
 *
 * <p>The host sends the save's id during the configuration phase; the client hands it
 * to {@link CurrentWorld} and forgets it on leaving.
 */
public final class HostedSave {
    /** The largest save message accepted. */
    private static final int MAX_BYTES = 1024;

    static final CustomPacketPayload.Type<Message> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("telrario", "save"));

    private static boolean installed;

    private HostedSave() {}

    /**
     * Register the save channel. Idempotent: later calls do nothing. Also clears the
     * host's word on leaving.
     */
    static synchronized void install() {
        if (installed) return;
        installed = true;
        // announce runs on the hosting side for each joining player; receive runs on the client
        // with the bytes the codec read.
        ClientHooks.configurationPayload(TYPE, CODEC, HostedSave::announce, message -> receive(message.data()));
        ClientHooks.onLeave(mc -> CurrentWorld.hostLeft());
    }

    /** What a hosting server tells a joining player, or {@code null} if the save has no id or can't be encoded. */
    static Message announce(MinecraftServer server) {
        try {
            String save = SaveId.id(server);
            // A save without an id gets the same null answer as a failure.
            if (save == null) return null;
            return new Message(encode(save, SaveId.levelName(server)));
        } catch (IOException | RuntimeException e) {
            TelraRioCommon.LOGGER.warn(
                    "TelraRio couldn't say which save this is to a joining player: {}", e.toString());
            return null;
        }
    }

    /** The host says which save we're on: remember it. */
    static void receive(byte[] data) {
        try {
            String save = decode(data);
            CurrentWorld.hostSays(save);
            TelraRioCommon.LOGGER.info("TelraRio: the host says this is save {}", save);
        } catch (IOException e) {
            TelraRioCommon.LOGGER.warn("TelraRio: ignoring the host's save: {}", e.getMessage());
        }
    }

    // ---- the wire ----

    /** Frame: version byte 1, then modified UTF-8: save id, level name (empty if none). */
    static byte[] encode(String save, String displayName) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);
        // writeUTF throws UTFDataFormatException, an IOException, for a string over 65535 encoded
        // bytes; announce catches it.
        out.writeUTF(save);
        out.writeUTF(displayName == null ? "" : displayName);
        return bytes.toByteArray();
    }

    /** The save id, or {@link IOException} for a frame that is too long, has no version, or has a blank id. */
    static String decode(byte[] data) throws IOException {
        // Checked before reading. Only the id is read after the version, so a frame cut short
        // inside the level name still decodes.
        if (data.length > MAX_BYTES) {
            throw new IOException("too long (" + data.length + " bytes)");
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        // Empty data throws EOFException here, an IOException, so receive only logs it.
        int version = in.readUnsignedByte();
        // Any version from 1 up is read with version 1's layout.
        if (version < 1) {
            throw new IOException("version " + version);
        }
        String save = in.readUTF();
        if (save.isBlank()) {
            throw new IOException("no id");
        }
        return save;
    }

    /** The message's bytes go on the wire as they are. */
    static final StreamCodec<FriendlyByteBuf, Message> CODEC = StreamCodec.of(
            (buf, m) -> buf.writeBytes(m.data()),
            // Read at most MAX_BYTES, whatever the frame claims.
            buf -> {
                // With 3000 readable bytes, 1024 are read and the other 1976 skipped.
                byte[] data = new byte[Math.min(buf.readableBytes(), MAX_BYTES)];
                buf.readBytes(data);
                // Drain whatever is left of the frame.
                buf.skipBytes(buf.readableBytes());
                return new Message(data);
            });

    record Message(byte[] data) implements CustomPacketPayload {
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
