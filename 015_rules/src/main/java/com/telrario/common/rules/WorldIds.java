package com.telrario.common.rules;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telrario.common.TelraRioCommon;
import com.telrario.common.hooks.ClientHooks;
import com.telrario.common.platform.Platform;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The world id a server announces, read from other mods' channels: Xaero's minimap and world map,
 * WorldInfo, VoxelMap, FTB Chunks, Feather and Lunar Client. TelraRio's own id comes first when
 * the server sends one.
 *
 * <p>A channel is only registered where the mod that owns it is not installed.
 */
public final class WorldIds {
    /**
     * The tag byte sent in REQUEST and skipped by decodeWorldInfo when a reply opens with it.
     */
    static final int MAGIC = 0x2A;

    /** The request sent on {@code worldinfo:world_id}. */
    static final byte[] REQUEST = new byte[]{0, MAGIC, 0};

    /** How long to keep asking for an id after a channel opens or a level arrives. */
    private static final long ASK_MS = 10_000;

    /** The protocol version in Feather's handshake. */
    static final int FEATHER_VERSION = 6;

    /** Packet id of Feather's handshake. */
    private static final int FEATHER_S2C_HANDSHAKE = 0;

    /** Packet id of Feather's world id packet. */
    private static final int FEATHER_S2C_WORLD = 10;

    /** The handshake sent to the server on {@code feather:client}. */
    static final byte[] FEATHER_HANDSHAKE = new byte[]{0, (byte) FEATHER_VERSION};

    /** The reply to the server's handshake; {@link #featherHello} sets the middle byte. */
    static final byte[] FEATHER_HELLO = new byte[]{1, 1, 0};

    /** How long a freshly received Feather id survives a change of dimension. */
    private static final long FEATHER_LEAD_MS = 3_000;

    /** Told the current id whenever it may have changed. */
    private static final List<Consumer<String>> LISTENERS = new CopyOnWriteArrayList<>();

    /**
     * Each id opens with its channel's prefix and a colon, which put() cuts on to key all(). They
     * are volatile because packet handlers write them and current() reads them.
     */
    private static volatile String xaero;
    private static volatile String worldInfo;
    private static volatile String voxelMap;
    private static volatile String ftbChunks;
    private static volatile String feather;
    private static volatile String lunar;

    /** The dimension of the last level arrival, to notice a change of dimension. */
    private static String dimension;

    /** Until when we ask {@code worldinfo:world_id} for the id; 0 when not asking. */
    private static long askUntil;
    private static boolean listening;

    /** The {@code worldinfo:world_id} type, set once that channel is registered. */
    private static CustomPacketPayload.Type<ServerRules.Payload> worldInfoType;

    /** The {@code feather:client} type, set once that channel is registered. */
    private static CustomPacketPayload.Type<ServerRules.Payload> featherType;

    /** Until when we send Feather's handshake; 0 when not asking. */
    private static long featherAskUntil;
    /** When the {@link #feather} we hold arrived. */
    private static long featherAt;
    private WorldIds() {
    }

    /** Starts listening on all channels; safe to call more than once. */
    public static synchronized void listen() {
        // Called on every call, before the guard, so repeated listen() calls each reach it.
        HostedSave.install();
        if (listening) {
            return;
        }
        listening = true;

        ServerWorld.listen();
        // TelraRio's own id takes precedence in current(), so a change there re-announces it.
        ServerWorld.onChange(w -> changed());
        XaeroChannels.listen((namespace, data) -> xaeroMessage(data));

        if (!Platform.isModLoaded("voxelmap")) {
            CustomPacketPayload.Type<ServerRules.Payload> type =
                    new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("voxelmap", "settings"));
            ClientHooks.foreignPayload(type, ServerRules.Payload.codec(type),
                    p -> {
                        String id = decodeVoxelMap(p.data());
                        // Only a new id reaches the listeners; repeated packets with the same id
                        // stay quiet.
                        if (id != null && !id.equals(voxelMap)) {
                            voxelMap = id;
                            changed();
                        }
                    }, null);
        }
        if (!Platform.isModLoaded("ftbchunks")) {
            CustomPacketPayload.Type<ServerRules.Payload> type =
                    new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("ftbchunks", "login_data_packet"));
            ClientHooks.foreignPayload(type, ServerRules.Payload.codec(type),
                    p -> {
                        String id = decodeFtbChunks(p.data());
                        if (id != null && !id.equals(ftbChunks)) {
                            ftbChunks = id;
                            changed();
                        }
                    }, null);
        }
        // worldinfo only answers when asked; neither JourneyMap nor VoxelMap may be installed.
        if (!Platform.isModLoaded("journeymap") && !Platform.isModLoaded("voxelmap")) {
            worldInfoType = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("worldinfo", "world_id"));
            ClientHooks.foreignPayload(worldInfoType, ServerRules.Payload.codec(worldInfoType),
                    p -> {
                        String id = decodeWorldInfo(p.data());
                        if (id != null) {
                            worldInfo = "worldinfo:" + id;
                            // A reply closes the window, so the request stops being sent.
                            askUntil = 0;
                            changed();
                        }
                    }, () -> askUntil = System.currentTimeMillis() + ASK_MS);
            ClientHooks.onTick(client -> {
                if (askUntil == 0 || System.currentTimeMillis() >= askUntil) {
                    return;
                }
                // ask() is false only when sending failed, so the request is retried each tick
                // until ASK_MS runs out.
                if (ask(client)) {
                    askUntil = 0;
                }
            });
        }
        if (!clientOfItsOwn("feather", "dawn",
                "net.digitalingot.feather.mods.FeatherMod", "net.digitalingot.feather.Feather")) {
            featherChannel();
        }
        if (!clientOfItsOwn("lunarclient", null,
                "com.moonsworth.lunar.client.Lunar", "com.lunarclient.client.Lunar")) {
            lunarChannel();
        }
        // a login or a new dimension drops the ids heard so far.
        ClientHooks.onLevelArrival(arrival -> {
            // A login counts as a new world even in the same dimension. After a leave, dimension
            // is null, so the next arrival always counts.
            boolean another = arrival.login() || !arrival.dimension().equals(dimension);
            dimension = arrival.dimension();
            if (another && anyId()) {
                // The FTB Chunks id is left alone here: it lasts through logins and changes of
                // dimension and is cleared only on leaving.
                forget(arrival.login());
                changed();
            }
            // ask again after each login or change of dimension.
            if (another && worldInfoType != null) {
                askUntil = System.currentTimeMillis() + ASK_MS;
            }
            if (another && featherType != null) {
                featherAskUntil = System.currentTimeMillis() + ASK_MS;
            }
        });
        // leaving the server clears everything, FTB Chunks included.
        ClientHooks.onLeave(client -> client.execute(() -> {
            dimension = null;
            featherAskUntil = 0;
            askUntil = 0;
            // Listeners hear of it only when something held was dropped.
            if (anyId()) {
                forget(true);
                ftbChunks = null;
                changed();
            }
        }));
    }

    /**
     * Whether the client brings its own support for this protocol: the mod {@code modId}, the mod
     * {@code renamed}, or one of {@code classes} is present.
     */
    private static boolean clientOfItsOwn(String modId, String renamed, String... classes) {
        if (Platform.isModLoaded(modId) || (renamed != null && Platform.isModLoaded(renamed))) {
            return true;
        }
        for (String name : classes) {
            try {
                // initialize is false, so the class is looked up without running its static
                // initializers. A class that is found but fails to link counts as absent.
                Class.forName(name, false, WorldIds.class.getClassLoader());
                return true;
            } catch (ClassNotFoundException | LinkageError e) {
                // not present: try the next one.
            }
        }
        return false;
    }

    private static void featherChannel() {
        CustomPacketPayload.Type<ServerRules.Payload> type =
                new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("feather", "client"));
        try {
            ClientHooks.foreignPayload(type, ServerRules.Payload.codec(type),
                    p -> {
                        byte[] data = p.data();
                        // The handshake is two bytes and the world id packet seventeen, so neither
                        // is mistaken for the other.
                        if (featherHandshake(data)) {
                            // answer the handshake with a hello matching the loader.
                            ClientHooks.sendToServer(new ServerRules.Payload(type,
                                    featherHello(Platform.isModLoaded("neoforge"))));
                            return;
                        }
                        // only the world id packet carries an id.
                        String id = decodeFeather(data);
                        if (id == null) {
                            return;
                        }
                        // The timestamp is refreshed even for an unchanged id, so a repeated
                        // packet renews the window that forget() keeps it for.
                        featherAt = System.currentTimeMillis();
                        if (!id.equals(feather)) {
                            feather = id;
                            changed();
                        }
                    }, () -> featherAskUntil = System.currentTimeMillis() + ASK_MS);
        } catch (RuntimeException e) {
            return; // the channel could not be registered: no Feather id.
        }
        // Set only after registration succeeded. If it failed, level arrivals never open the
        // handshake window and no tick handler exists.
        featherType = type;
        ClientHooks.onTick(client -> {
            if (featherAskUntil == 0 || System.currentTimeMillis() >= featherAskUntil) {
                return;
            }
            // stop asking outside a multiplayer world, or once the handshake is sent.
            if (client.level == null || client.hasSingleplayerServer()
                    || ClientHooks.sendToServer(new ServerRules.Payload(type, FEATHER_HANDSHAKE))) {
                featherAskUntil = 0;
            }
        });
    }

    private static void lunarChannel() {
        CustomPacketPayload.Type<ServerRules.Payload> type =
                new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("lunar", "apollo"));
        try {
            ClientHooks.foreignPayload(type, ServerRules.Payload.codec(type),
                    p -> {
                        String id = decodeLunar(p.data());
                        if (id != null && !id.equals(lunar)) {
                            lunar = id;
                            changed();
                        }
                    }, null);
        } catch (RuntimeException e) {
            // the channel could not be registered: no Lunar id.
        }
    }

    private static void xaeroMessage(byte[] data) {
        Integer value = decodeXaero(data);
        if (value == null) {
            return;                                 // the wrong layout: not a world id.
        }
        String id = "xaero:" + value;
        if (id.equals(xaero)) {
            return;
        }
        xaero = id;
        changed();
    }

    /**
     * Sends the worldinfo request. {@code true} when done, which includes having no server to ask.
     */
    private static boolean ask(Minecraft client) {
        if (client.level == null || client.hasSingleplayerServer()) {
            return true; // no server to ask.
        }
        return ClientHooks.sendToServer(new ServerRules.Payload(worldInfoType, REQUEST));
    }

    /** The id of the current world, TelraRio's own first; never a Lunar id; may be null. */
    public static String current() {
        var world = ServerWorld.current();
        if (world != null) {
            return "telrario:" + world.id();
        }
        // Lunar ids only show up in all().
        for (String id : all().values()) {
            if (!id.startsWith("lunar:")) {
                return id;
            }
        }
        return null;
    }

    /**
     * All ids heard for the current world, keyed by the prefix each id opens with:
     * {@code telrario}, {@code feather}, {@code xaero}, {@code worldinfo}, {@code voxelmap},
     * {@code ftbchunks}, {@code lunar}.
     */
    public static Map<String, String> all() {
        Map<String, String> out = new LinkedHashMap<>();
        var world = ServerWorld.current();
        if (world != null) {
            out.put("telrario", "telrario:" + world.id());
        }
        put(out, feather);
        put(out, xaero);
        put(out, worldInfo);
        put(out, voxelMap);
        put(out, ftbChunks);
        put(out, lunar);
        return out;
    }

    private static void put(Map<String, String> out, String id) {
        if (id != null) {
            // Every stored id has a prefix, so the key runs to the first colon: "worldinfo:a:b" is
            // keyed "worldinfo".
            out.put(id.substring(0, id.indexOf(':')), id);
        }
    }

    private static boolean anyId() {
        return xaero != null || worldInfo != null || voxelMap != null || ftbChunks != null
                || feather != null || lunar != null;
    }

    /**
     * Drops the ids of the previous level. Outside a login, a Feather id younger than
     * {@link #FEATHER_LEAD_MS} is kept.
     */
    private static void forget(boolean login) {
        lunar = null;
        voxelMap = null;
        worldInfo = null;
        xaero = null;
        // Outside a login, a Feather id that arrived 3000 ms ago or less is kept, and one that
        // arrived 3001 ms ago is dropped.
        if (login || System.currentTimeMillis() - featherAt > FEATHER_LEAD_MS) {
            feather = null;
        }
    }

    /** Registers {@code listener} for the current id, starting to listen if needed. */
    public static void onChange(Consumer<String> listener) {
        // A new listener is not told the current id until the next change.
        listen();
        LISTENERS.add(listener);
    }

    /** Tells every listener the current id; a failing listener is logged. */
    private static void changed() {
        String id = current();
        for (Consumer<String> listener : LISTENERS) {
            try {
                listener.accept(id);
            } catch (RuntimeException e) {
                TelraRioCommon.LOGGER.warn("TelraRio: a world id listener failed", e);
            }
        }
    }

    // --- The decoder for the Xaero minimap channels. ---

    /** The id from a five-byte payload opening with 0, big-endian, or null. */
    static Integer decodeXaero(byte[] data) {
        if (data == null || data.length != 5 || data[0] != 0) {
            return null;
        }
        // The first id byte is the high one: {0, 0, 0, 1, 2} gives 258, and {0, 0xFF, 0xFF, 0xFF,
        // 0xFF} gives -1, so the id "xaero:-1".
        return (data[1] & 0xFF) << 24 | (data[2] & 0xFF) << 16
                | (data[3] & 0xFF) << 8 | (data[4] & 0xFF);
    }

    // --- The decoder for worldinfo:world_id. ---

    /** The id after leading zero bytes and an optional {@link #MAGIC} tag, or null. */
    static String decodeWorldInfo(byte[] data) {
        if (data == null) {
            return null;
        }
        int i = 0;
        // The request itself reads as nothing: {0, MAGIC, 0} skips the zero, then the tag, then
        // meets a zero length, and readUtf returns null.
        while (i < data.length && data[i] == 0) {
            i++;
        }
        if (i >= data.length) {
            return null;
        }
        if ((data[i] & 0xFF) == MAGIC) {
            i++;
        }
        int[] at = new int[]{i};
        String id = readUtf(data, at);
        // The 128 limit applies before trimming, and an all-space id is refused.
        return id == null || id.isBlank() || id.length() > 128 ? null : id.trim();
    }

    // --- The decoder for voxelmap:settings. ---

    /** An id written as {@code voxelmap:...}, or nothing. */
    static String decodeVoxelMap(byte[] data) {
        // A zero byte, then JSON written as a string with a VarInt length.
        if (data == null || data.length < 2 || data[0] != 0) {
            return null;
        }
        String json = readUtf(data, new int[]{1});
        if (json == null) {
            return null;
        }
        try {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            // serverIdentity first, worldName where it is missing.
            String id = text(root, "serverIdentity");
            if (id == null) {
                id = text(root, "worldName");
            }
            return id == null || id.length() > 128 ? null : "voxelmap:" + id;
        } catch (RuntimeException e) {
            return null;                          // not a JSON object.
        }
    }

    private static String text(JsonObject root, String key) {
        if (!root.has(key) || !root.get(key).isJsonPrimitive()) {
            return null;
        }
        String s = root.get(key).getAsString().trim();
        return s.isEmpty() ? null : s;
    }

    // --- The decoder for ftbchunks:login_data_packet. ---

    /** The id: a sixteen-byte payload written as hex, or null. */
    static String decodeFtbChunks(byte[] data) {
        // Sixteen bytes become 32 lowercase hex digits.
        return data == null || data.length != 16
                ? null : "ftbchunks:" + HexFormat.of().formatHex(data);
    }

    // --- The decoder for feather:client. ---

    /** The hello answering the server's handshake, with the byte for the client's loader. */
    static byte[] featherHello(boolean neoForge) {
        // Only the middle byte varies: 0 under NeoForge, 1 otherwise.
        return new byte[]{FEATHER_HELLO[0], (byte) (neoForge ? 0 : 1), FEATHER_HELLO[2]};
    }

    /** Whether {@code data} is Feather's handshake. */
    static boolean featherHandshake(byte[] data) {
        return data != null && data.length == 2 && data[0] == 0 && data[1] == FEATHER_VERSION;
    }

    /** The id: the sixteen bytes after the packet id, written as hex. */
    static String decodeFeather(byte[] data) {
        // Seventeen bytes: the packet id, then the sixteen id bytes.
        if (data == null || data.length != 17 || data[0] != FEATHER_S2C_WORLD) {
            return null;                            // not the world id packet.
        }
        return "feather:" + HexFormat.of().formatHex(data, 1, 17);
    }

    // --- The decoder for lunar:apollo, a protobuf. ---

    /** The world name of an {@code UpdatePlayerWorldMessage}, or null. */
    static String decodeLunar(byte[] delivery) {
        byte[] type = field(delivery, 1);
        if (type == null || !new String(type, StandardCharsets.UTF_8).endsWith(".UpdatePlayerWorldMessage")) {
            return null;                            // another message.
        }
        // A missing field 2 is null, and field(null, 1) is null too, so one check covers both
        // levels.
        byte[] message = field(field(delivery, 2), 1);
        // The limit counts bytes, not characters.
        if (message == null || message.length == 0 || message.length > 128) {
            return null;                            // no usable world name.
        }
        return "lunar:" + new String(message, StandardCharsets.UTF_8);
    }

    /**
     * The bytes of the length-delimited field {@code want} of a protobuf message, or null where it
     * is missing or the message does not parse.
     */
    private static byte[] field(byte[] data, int want) {
        if (data == null) {
            return null;
        }
        int[] at = new int[]{0};
        while (at[0] < data.length) {
            long key = varint(data, at);
            if (key < 0) {
                return null;
            }
            // Wire types 0, 1, 2 and 5 are skipped or read; 3 and 4 stop the parse. A fixed-size
            // skip may pass the end, which ends the loop with null. Only the first field numbered
            // want is returned.
            switch ((int) (key & 7)) {
                case 0 -> { if (varint(data, at) < 0) return null; }
                case 1 -> at[0] += 8;
                case 5 -> at[0] += 4;
                case 2 -> {
                    long length = varint(data, at);
                    // The sum is a long, so a length up to 2^35 cannot wrap before the check.
                    if (length < 0 || at[0] + length > data.length) {
                        return null;                // the length runs past the end.
                    }
                    int start = at[0];
                    at[0] += (int) length;
                    if (key >>> 3 == want) {
                        return Arrays.copyOfRange(data, start, at[0]);
                    }
                }
                default -> { return null; }         // an unknown wire type.
            }
        }
        return null;                                // the field is not here.
    }

    /** A VarInt, or -1 at the end of the bytes, or with more than five. */
    private static long varint(byte[] data, int[] at) {
        long out = 0;
        // At most five bytes, 35 bits, so the value stays non-negative in a long and -1 can mark
        // failure. For example, 0xAC 0x02 reads as 300.
        for (int shift = 0; shift < 35 && at[0] < data.length; shift += 7) {
            int b = data[at[0]++] & 0xFF;
            out |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return out;
            }
        }
        return -1;
    }

    /** A UTF string with a VarInt length, or null where the bytes do not reach. */
    private static String readUtf(byte[] data, int[] at) {
        int length = 0;
        int i = at[0];
        // The VarInt may run to five bytes, and a fifth byte can push the int negative; such a
        // length, like a zero length, gives null, so an empty string is never returned. The
        // position only advances on success.
        for (int shift = 0; i < data.length && shift <= 28; shift += 7) {
            int b = data[i++] & 0xFF;
            length |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                if (length <= 0 || length > data.length - i) {
                    return null;
                }
                at[0] = i + length;
                return new String(data, i, length, StandardCharsets.UTF_8);
            }
        }
        return null;                                // no complete length.
    }
}
