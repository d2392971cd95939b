package com.telrario.common.edit;

import com.telrario.common.TelraRioCommon;

import io.netty.channel.Channel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntUnaryOperator;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;

/**
 * Reads ViaVersion's block state mappings by reflection, so block ids can be translated
 * from this client's protocol to the one the server speaks.
 */
final class ViaLink {
    private ViaLink() {}

    /**
     * Translates from this client's own protocol to the one currently in use, when
     * ViaVersion is answering at a different one; null when there is nothing to translate.
     */
    static ServerBlocks forConnection(Minecraft mc) {
        // Null when ViaVersion's classes can't be found, so without it nothing is translated.
        Class<?> via = via();
        if (via == null) return null;
        ClientPacketListener listener = mc.getConnection();
        if (listener == null) return null;
        try {
            // Looked up through ViaVersion's own class loader, without initialising the class.
            Class<?> userType = Class.forName(
                    "com.viaversion.viaversion.api.connection.UserConnection", false, via.getClassLoader());
            Object manager = call(via, null, "getManager");
            // ViaVersion's user for this very connection, not another live one.
            Object user = user(listener.getConnection(), userType, manager);
            if (user == null) return null;
            // The protocol ViaVersion speaks to the server for this connection.
            int server = (int) call(call(call(user, "getProtocolInfo"), "serverProtocolVersion"), "getVersion");
            if (server == SharedConstants.getProtocolVersion()) return null;
            return build(manager, server, "ViaVersion on this client translates to protocol {} (this client {})");
        } catch (Throwable t) {
            TelraRioCommon.LOGGER.warn(
                    "TelraRio edit: ViaVersion is installed but its connection couldn't be read;"
                            + " Axiom answers with this client's own version", t);
            return null;
        }
    }

    /**
     * Translates from this client's protocol into the given one; null when ViaVersion is
     * missing or the protocols are the same.
     */
    static ServerBlocks forProtocol(int server) {
        Class<?> via = via();
        if (via == null || server == SharedConstants.getProtocolVersion()) return null;
        try {
            return build(call(via, null, "getManager"), server,
                    "the server is on protocol {} (this client {});"
                    + " ViaVersion on this client has its block numbering");
        } catch (Throwable t) {
            TelraRioCommon.LOGGER.warn(
                    "TelraRio edit: ViaVersion is installed but its mappings couldn't be read", t);
            return null;
        }
    }

    private static Class<?> via() {
        try {
            // false means the class is only looked up, not initialised. Any failure means
            // ViaVersion is absent.
            return Class.forName("com.viaversion.viaversion.api.Via", false, ViaLink.class.getClassLoader());
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The translation from this client's protocol to {@code server}'s, chained from the
     * block state mappings of each protocol on ViaVersion's path between the two.
     */
    private static ServerBlocks build(Object manager, int server, String found) throws ReflectiveOperationException {
        int client = SharedConstants.getProtocolVersion();
        // ViaVersion's chain of protocols from this client's version to the server's.
        Object protocols = call(manager, "getProtocolManager");
        Method pathOf =
                protocols.getClass().getMethod("getProtocolPath", int.class, int.class);
        // setAccessible lets public methods of non-public implementation classes be invoked.
        pathOf.setAccessible(true);
        List<?> path = (List<?>) pathOf.invoke(protocols, client, server);
        if (path == null || path.isEmpty()) {
            TelraRioCommon.LOGGER.warn(
                    "TelraRio edit: ViaVersion has no path from protocol {} to {};"
                            + " Axiom blocks can't be translated", client, server);
            return null;
        }
        // Steps are collected from the last protocol on the path back to the first; the size
        // of the first table read is taken as the server's state count.
        List<IntUnaryOperator> steps = new ArrayList<>();
        int serverSize = -1;
        // Walking back from the end means steps holds the last protocol's table first.
        for (int i = path.size() - 1; i >= 0; i--) {
            Object protocol = call(path.get(i), "protocol");
            Object mappingData = call(protocol, "getMappingData");
            Object mappings = mappingData == null ? null : call(mappingData, "getBlockStateMappings");
            if (mappings == null) {
                TelraRioCommon.LOGGER.warn(
                        "TelraRio edit: ViaVersion has no block mappings for {};"
                                + " Axiom blocks can't be translated", path.get(i));
                return null;
            }
            int size = (int) call(mappings, "size");
            if (serverSize < 0) serverSize = size;
            Object table = mappings;
            var newId = mappings.getClass().getMethod("getNewId", int.class);
            newId.setAccessible(true);
            steps.add(id -> {
                // Ids past this table's end map to -1 without calling into ViaVersion.
                if (id >= size) return -1;
                try {
                    return (int) newId.invoke(table, id);
                } catch (ReflectiveOperationException e) {
                    return -1;
                }
            });
        }

        ServerBlocks blocks = new ServerBlocks(server, ServerBlocks.compose(serverSize, steps));
        // found has two placeholders, filled by server and client. The third, in the appended
        // text, takes the state count.
        TelraRioCommon.LOGGER.info("TelraRio edit: " + found
                + "; Axiom blocks go in the server's numbering ({} states)",
                server, client, blocks.size());
        return blocks;
    }

    /**
     * ViaVersion's user for this connection: taken from the via-encoder on the connection's
     * channel, else from ViaFabricPlus's accessor on the connection, else from ViaVersion's
     * list of connections, matched by channel.
     */
    private static Object user(Connection connection, Class<?> userType, Object manager)
            throws ReflectiveOperationException {
        Field channelField = null;
        // If several fields are Channels, the last one declared wins.
        for (Field field : Connection.class.getDeclaredFields()) {
            if (field.getType() == Channel.class) channelField = field;
        }
        // Without a channel field or a channel, all three lookups are skipped.
        if (channelField == null) return null;
        channelField.setAccessible(true);
        Channel channel = (Channel) channelField.get(connection);
        if (channel == null) return null;
        // The encoder on this channel holds its user; the field may be inherited, so the
        // superclasses are searched too.
        Object encoder = channel.pipeline().get("via-encoder");
        if (encoder != null) {
            for (Class<?> type = encoder.getClass(); type != null; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    if (userType.isAssignableFrom(field.getType())) {
                        field.setAccessible(true);
                        Object user = field.get(encoder);
                        if (user != null) return user;
                    }
                }
            }
        }
        // ViaFabricPlus: the user is reachable from the connection itself.
        try {
            // Only a missing method means this isn't ViaFabricPlus. Other reflective failures
            // propagate to the caller.
            var getUser = connection.getClass().getMethod("viaFabricPlus$getUserConnection");
            Object user = getUser.invoke(connection);
            if (user != null) return user;
        } catch (NoSuchMethodException e) {
            // not ViaFabricPlus
        }
        // Otherwise ViaVersion's live connections, matched by channel.
        for (Object conn : (Iterable<?>) call(call(manager, "getConnectionManager"), "getConnections")) {
            // Matched by identity against the very Channel object of this connection.
            if (call(conn, "getChannel") == channel) return conn;
        }
        return null;
    }

    private static Object call(Object target, String name) throws ReflectiveOperationException {
        return call(target.getClass(), target, name);
    }

    private static Object call(Class<?> type, Object target, String name) throws ReflectiveOperationException {
        // getMethod finds only public methods, inherited ones included, and here only no-argument
        // ones.
        var m = type.getMethod(name);
        m.setAccessible(true);
        return m.invoke(target);
    }
}
