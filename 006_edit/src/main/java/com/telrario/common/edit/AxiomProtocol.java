package com.telrario.common.edit;

import com.telrario.common.TelraRioCommon;
import com.telrario.common.compat.McVersion;
import com.telrario.common.platform.Platform;

import io.netty.buffer.Unpooled;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.core.IdMap;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The client side of Axiom's server protocol: registers the channels, answers the server's
 * hello, and tracks whether the server enabled editing, what it permits and how many sends
 * it currently grants. When the server speaks another protocol, the hello is answered with
 * that protocol and writes are numbered in its block ids.
 */
public final class AxiomProtocol {

    public enum Status {
        /** The Axiom mod is installed and writes go through its client API. */
        VIA_MOD,
        /** The Axiom mod is installed but its API could not be reached. */
        MOD_BROKEN,
        /** The channels could not be registered. */
        UNAVAILABLE,
        /** The server enabled Axiom. */
        ACTIVE,
        /** The server turned Axiom off; its reason is in {@link AxiomProtocol#goodbye()}. */
        REFUSED,
        /** The server offered Axiom and has not enabled it yet. */
        WAITING,
        /** The server never offered Axiom. */
        NOT_OFFERED
    }

    /** The one API version this module speaks. */
    static final int API_VERSION = 10;

    static final CustomPacketPayload.Type<Raw> HELLO = type("hello");
    static final CustomPacketPayload.Type<Raw> ENABLE = type("enable");
    static final CustomPacketPayload.Type<Raw> GOODBYE = type("goodbye");
    static final CustomPacketPayload.Type<Raw> SENDS = type("update_available_dispatch_sends");
    // Channels this client writes to the server.
    static final CustomPacketPayload.Type<Raw> SET_BUFFER = type("set_buffer");
    static final CustomPacketPayload.Type<Raw> SET_GAMEMODE = type("set_gamemode");
    static final CustomPacketPayload.Type<Raw> REQUEST_CHUNK_DATA = type("request_chunk_data");
    // The server's answer to a chunk data request, handled by FarChunks.
    static final CustomPacketPayload.Type<Raw> RESPONSE_CHUNK_DATA = type("response_chunk_data");
    /** The permission set the server grants. */
    static final CustomPacketPayload.Type<Raw> RESTRICTIONS = type("restrictions");
    // The entity channels, each gated on its permission.
    static final CustomPacketPayload.Type<Raw> SPAWN_ENTITY = type("spawn_entity");
    static final CustomPacketPayload.Type<Raw> DELETE_ENTITY = type("delete_entity");

    /**
     * Set only after every channel registered. If registration fails partway, it stays false and
     * active() never reports true.
     */
    private static volatile boolean registered;
    private static volatile boolean active;
    /** The server's reason after it turned Axiom off, verbatim. */
    private static volatile String goodbye;
    private static volatile boolean offered;
    /** The block numbering writes are encoded against; null means this client's own. */
    private static volatile ServerBlocks serverBlocks;
    /** The numbering to answer the next hello with, taken from a refusal. */
    private static volatile ServerBlocks retry;
    /** Answer the next hello with this client's own numbering. */
    private static volatile boolean retryOwn;
    /** The last hello was answered with a refusal's protocol; remembered once enabled. */
    private static volatile boolean answeredFromRefusal;
    /** The last hello was answered with the remembered protocol; forgotten if refused. */
    private static volatile boolean answeredFromMemory;
    private static volatile int answeredProtocol;
    private static volatile AxiomPermissions permissions = AxiomPermissions.DEFAULT;
    /**
     * The send budget granted by the server. After each update, available is capped at max. spend
     * may push it below zero.
     */
    private static int available;
    private static int max;
    /** The server's protocol number in a refusal's "server: ... (N)" part. */
    private static final Pattern SERVER_PROTOCOL = Pattern.compile("server:.*\\((\\d+)\\)");

    private AxiomProtocol() {}

    private static CustomPacketPayload.Type<Raw> type(String path) {
        return new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("axiom", path));
    }

    /**
     * The payload body travels as raw bytes. The decoder takes everything still readable in the
     * buffer.
     */
    private static StreamCodec<RegistryFriendlyByteBuf, Raw> codec(CustomPacketPayload.Type<Raw> type) {
        return StreamCodec.of(
                (buf, raw) -> buf.writeBytes(raw.data()),
                buf -> { byte[] data = new byte[buf.readableBytes()]; buf.readBytes(data); return new Raw(type, data); });
    }

    /**
     * Claims the channels. Skipped entirely while the Axiom mod is loaded, so its handlers
     * stay its own.
     */
    static void register() {
        if (axiomModInstalled()) {
            TelraRioCommon.LOGGER.info("TelraRio edit: the Axiom mod is installed; "
                    + "writing through its client API");
            return;
        }
        try {
            EditNet.toClient(HELLO, codec(HELLO), AxiomProtocol::onHello);
            EditNet.toClient(ENABLE, codec(ENABLE), AxiomProtocol::onEnable);
            EditNet.toClient(GOODBYE, codec(GOODBYE), AxiomProtocol::onGoodbye);
            EditNet.toClient(SENDS, codec(SENDS), AxiomProtocol::onSends);
            EditNet.toClient(RESPONSE_CHUNK_DATA, codec(RESPONSE_CHUNK_DATA), FarChunks::onAxiomResponse);
            EditNet.toClient(RESTRICTIONS, codec(RESTRICTIONS), AxiomProtocol::onRestrictions);
            // HELLO is registered in both directions: the server's hello arrives on it and the
            // answer goes back on it.
            for (CustomPacketPayload.Type<Raw> channel : List.of(HELLO, SET_BUFFER, SET_GAMEMODE,
                    REQUEST_CHUNK_DATA, SPAWN_ENTITY, DELETE_ENTITY)) EditNet.toServer(channel, codec(channel));
            registered = true;
        } catch (Throwable t) {
            TelraRioCommon.LOGGER.warn("TelraRio edit: could not register the Axiom channels "
                    + "(another mod may have them); writing with Axiom is off", t);
        }
    }

    /** Forgets the previous session's handshake and grants. */
    static void reset() {
        active = false;
        offered = false;
        goodbye = null;
        serverBlocks = null;
        retry = null;
        retryOwn = false;
        answeredFromRefusal = false;
        answeredFromMemory = false;
        answeredProtocol = 0;
        permissions = AxiomPermissions.DEFAULT;
        available = 0;
        max = 0;
    }

    public static boolean active() {
        return registered && active;
    }

    public static String goodbye() {
        return goodbye;
    }

    /**
     * The order of checks sets the precedence. The mod comes first, then registration, then
     * active, then a refusal, then an offer.
     */
    public static Status status() {
        if (axiomModInstalled()) {
            return AxiomModBridge.present() ? Status.VIA_MOD : Status.MOD_BROKEN;
        }
        if (!registered) return Status.UNAVAILABLE;
        if (active) return Status.ACTIVE;
        if (goodbye != null) return Status.REFUSED;
        if (offered) return Status.WAITING;
        return Status.NOT_OFFERED;
    }

    /** Asks the server for a game mode; only once Axiom is active. */
    public static boolean setGameMode(GameType mode) {
        if (!active()) return false;
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeByte(mode.getId());
        send(SET_GAMEMODE, buf);
        return true;
    }

    /** The id map the writes are encoded against. */
    static IdMap<BlockState> blockIds() {
        ServerBlocks numbering = serverBlocks;
        return numbering != null ? numbering : Block.BLOCK_STATE_REGISTRY;
    }

    /** Whether the server's numbering has this state; without a numbering this assumes yes. */
    static boolean serverHas(BlockState state) {
        ServerBlocks numbering = serverBlocks;
        return numbering == null || numbering.has(state);
    }

    public static boolean axiomModInstalled() {
        return Platform.isModLoaded("axiom");
    }

    /** A hello is answered unless one was answered already and refused without a retry. */
    static boolean answerHello(boolean answered, String goodbye, boolean retry) {
        return !answered || goodbye == null || retry;
    }

    /** The server's protocol named in a refusal, or {@code -1}. */
    static int serverProtocolIn(String goodbye) {
        if (goodbye == null) return -1;
        Matcher m = SERVER_PROTOCOL.matcher(goodbye);
        if (!m.find()) return -1;
        try {
            return Integer.parseInt(m.group(1));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Whether a chat line is the refusal about to be answered again. */
    static boolean hideRefusal(String text, boolean retrying) {
        return retrying && text != null && text.trim().startsWith("Axiom+ViaVersion: Failed to find protocol path");
    }

    static boolean allowChat(String text) {
        // Returning false keeps the line out of chat.
        if (!hideRefusal(text, retry != null || retryOwn)) return true;
        TelraRioCommon.LOGGER.info("TelraRio edit: kept the Axiom plugin's refusal out of chat, "
                + "answering again: {}", text.trim());
        return false;
    }

    /** The numbering of a protocol: the bundled block list first, then ViaVersion. */
    private static ServerBlocks numberingOf(int protocol) {
        ServerBlocks listed = BlockLists.forProtocol(protocol);
        if (listed != null) return listed;
        return ViaLink.forProtocol(protocol);
    }

    private static void onHello(Raw payload) {
        // This check must come before any state changes, so an ignored hello leaves everything as
        // it was.
        if (!answerHello(offered, goodbye, retry != null || retryOwn)) return;
        FriendlyByteBuf in = new FriendlyByteBuf(Unpooled.wrappedBuffer(payload.data()));
        long handshake = in.readLong();
        offered = true;
        goodbye = null;
        // Prefer the connection's translator, then a refusal's protocol, then the remembered one.
        ServerBlocks translated = ViaLink.forConnection(Minecraft.getInstance());
        ServerBlocks remembered = null;
        if (translated == null && retry == null && !retryOwn) {
            int known = AxiomVersions.get(AxiomVersions.currentServer());
            if (known > 0) remembered = numberingOf(known);
        }
        // This must be computed before retry is cleared below. A later enable stores
        // answeredProtocol only when this is true.
        answeredFromRefusal = translated == null && retry != null;
        answeredFromMemory = remembered != null;
        serverBlocks = translated != null ? translated : retry != null ? retry : remembered;
        // A retry is used for one hello only.
        retry = null;
        retryOwn = false;
        // With no numbering, the hello names this client's own protocol, and writes use the client
        // registry.
        int protocol = serverBlocks != null ? serverBlocks.protocol : SharedConstants.getProtocolVersion();
        answeredProtocol = protocol;
        FriendlyByteBuf out = new FriendlyByteBuf(Unpooled.buffer());
        // Field order: API version, data version, protocol, then the server's handshake value
        // echoed back.
        out.writeVarInt(API_VERSION);
        out.writeVarInt(SharedConstants.getCurrentVersion().dataVersion().version());
        out.writeVarInt(protocol);
        out.writeLong(handshake);
        send(HELLO, out);
        TelraRioCommon.LOGGER.info("TelraRio edit: the server offered Axiom; answered with API {} "
                + "(Minecraft {}, protocol {})", API_VERSION, McVersion.raw(), protocol);
    }

    private static void onEnable(Raw payload) {
        // An empty payload counts as disabled.
        boolean enabled = payload.data().length > 0 && payload.data()[0] != 0;
        active = enabled;
        if (enabled) goodbye = null;
        TelraRioCommon.LOGGER.info("TelraRio edit: Axiom {} by the server", enabled ? "enabled" : "disabled");
        if (enabled && answeredFromRefusal) {
            AxiomVersions.remember(AxiomVersions.currentServer(), answeredProtocol);
        }
        // Cleared on both enable and disable, so only the enable that follows a refusal-based
        // answer stores a protocol.
        answeredFromRefusal = false;
    }

    private static void onGoodbye(Raw payload) {
        active = false;
        try {
            goodbye = new FriendlyByteBuf(Unpooled.wrappedBuffer(payload.data())).readUtf();
        } catch (Exception e) {
            // An unreadable reason still counts as a refusal, because goodbye is non-null.
            goodbye = "";
        }
        TelraRioCommon.LOGGER.info("TelraRio edit: the server turned Axiom off: {}", goodbye);
        // Read before the flags are cleared. A refused remembered protocol is dropped from disk.
        boolean fromMemory = answeredFromMemory;
        answeredFromMemory = false;
        answeredFromRefusal = false;
        if (fromMemory) AxiomVersions.forget(AxiomVersions.currentServer());
        // A refusal naming the server's protocol lets the next hello be answered with it.
        int server = serverProtocolIn(goodbye);
        // A retry happens only if a hello was answered, and only if it used this client's
        // numbering or the remembered one. A hello answered from a translator or a refusal is not
        // retried, so refusals cannot loop. The retry must also name a protocol different from the
        // one just sent.
        if (offered && (serverBlocks == null || fromMemory) && server > 0 && server != answeredProtocol) {
            retry = numberingOf(server);
            if (retry != null) {
                TelraRioCommon.LOGGER.info("TelraRio edit: answering the server's next Axiom hello "
                        + "as protocol {}", server);
            }
        }
        // When the remembered protocol was refused and no retry numbering exists, the next hello
        // goes out as this client.
        if (fromMemory && retry == null) {
            retryOwn = true;
            TelraRioCommon.LOGGER.info("TelraRio edit: the server refused the Axiom version remembered "
                    + "for it; answering its next hello as this client");
        }
    }

    private static void onRestrictions(Raw payload) {
        try {
            FriendlyByteBuf in = new FriendlyByteBuf(Unpooled.wrappedBuffer(payload.data()));
            Set<String> allowed = new HashSet<>();
            Set<String> denied = new HashSet<>();
            // Each list is a VarInt count followed by that many strings. A count of zero or less
            // reads nothing.
            for (int i = in.readVarInt(); i > 0; i--) allowed.add(in.readUtf());
            for (int i = in.readVarInt(); i > 0; i--) denied.add(in.readUtf());
            permissions = new AxiomPermissions(allowed, denied);
            TelraRioCommon.LOGGER.info("TelraRio edit: Axiom allows {}{}", allowed,
                    denied.isEmpty() ? "" : ", not " + denied);
        } catch (RuntimeException e) {
            TelraRioCommon.LOGGER.warn("TelraRio edit: could not read the server's Axiom restrictions", e);
        }
    }

    static boolean allows(String permission) {
        return permissions.has(permission);
    }

    static boolean canSpawnEntities() {
        // Requires an active session, the permission, and a channel the server accepts.
        return active() && allows(AxiomPermissions.ENTITY_SPAWN) && EditNet.canSend(SPAWN_ENTITY);
    }

    static boolean canDeleteEntities() {
        return active() && allows(AxiomPermissions.ENTITY_DELETE) && EditNet.canSend(DELETE_ENTITY);
    }

    private static void onSends(Raw payload) {
        FriendlyByteBuf in = new FriendlyByteBuf(Unpooled.wrappedBuffer(payload.data()));
        // Both values are replaced on each update. Example: available 3, more 5, max 6 gives 6.
        int more = in.readVarInt();
        max = in.readVarInt();
        available = Math.min(max, available + more);
    }

    /** Spends send budget; a full budget may be overdrawn by one batch. */
    static boolean spend(int sections) {
        // When the budget is full, a batch larger than it is still let through. Example: max 4,
        // available 4, spend(10) leaves -6. Batches are then refused until grants bring available
        // back up to cover them. With max of zero or less, this overdraft never happens.
        if (available < sections && (available != max || max <= 0)) return false;
        available -= sections;
        return true;
    }

    static int available() {
        return available;
    }

    static void send(CustomPacketPayload.Type<Raw> type, FriendlyByteBuf buf) {
        // This consumes the buffer's readable bytes.
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        EditNet.send(new Raw(type, bytes));
    }

    /**
     * One record serves every channel. type() returns the channel the record was built with.
     */
    record Raw(CustomPacketPayload.Type<Raw> id, byte[] data) implements CustomPacketPayload {
        @Override
        public CustomPacketPayload.Type<Raw> type() {
            return id;
        }
    }
}
