package com.telrario.common.edit;

import com.telrario.common.TelraRioCommon;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.SharedConstants;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The server's block numbering for another protocol, from the block state lists bundled
 * with the module, mapped onto this client's registry ids.
 */
final class BlockLists {

    /**
     * An empty Optional records a missing or unreadable list, so it is not loaded again.
     * computeIfAbsent cannot store null.
     */
    private static final Map<Integer, Optional<ServerBlocks>> CACHE = new ConcurrentHashMap<>();

    private BlockLists() {}

    /** The numbering of {@code protocol}, or null when it is this build's or unknown. */
    static ServerBlocks forProtocol(int protocol) {
        if (protocol == SharedConstants.getProtocolVersion()) {
            return null; // the client's own numbering: senders fall back to the registry
        }
        return CACHE.computeIfAbsent(protocol, BlockLists::load).orElse(null);
    }

    private static Optional<ServerBlocks> load(int protocol) {
        try (InputStream in = BlockLists.class
                .getResourceAsStream("/telrario_edit/block_states/" + protocol + ".txt")) {
            if (in == null) return Optional.empty();
            List<String> lines = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .lines().toList();
            Map<String, Integer> client = new HashMap<>();
            // If two client states render the same canonical string, the first, lower registry id
            // is kept.
            for (BlockState st : Block.BLOCK_STATE_REGISTRY) {
                client.putIfAbsent(canonical(StateStrings.of(st)), Block.BLOCK_STATE_REGISTRY.getId(st));
            }
            // Position i in the expanded list is server state id i. The order of lines and of
            // property values in the file must match the server's numbering.
            int[] toClient = serverToClient(expand(lines), client);
            long missing = Arrays.stream(toClient).filter(id -> id < 0).count();
            TelraRioCommon.LOGGER.info("TelraRio edit: block numbering of protocol {} from "
                    + "the module's list ({} states, {} this client lacks)", protocol, toClient.length, missing);
            return Optional.of(new ServerBlocks(protocol, toClient));
        } catch (Exception e) {
            TelraRioCommon.LOGGER.warn("TelraRio edit: could not read the block list "
                    + "for protocol {}", protocol, e);
            return Optional.empty();
        }
    }

    /** Each line is a block name followed by {@code key=v1,v2,...} properties; it expands to
     *  every combination of values, in order, as canonical state strings. Blank lines and
     *  lines starting with {@code #} are skipped. */
    static List<String> expand(List<String> lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] parts = line.split(" ");
            // A name without a namespace gets minecraft:. Parts are split on single spaces, and
            // every property part must contain '='.
            String name = parts[0].contains(":") ? parts[0] : "minecraft:" + parts[0];
            String[] keys = new String[parts.length - 1];
            String[][] values = new String[parts.length - 1][];
            for (int i = 1; i < parts.length; i++) {
                int eq = parts[i].indexOf('=');
                keys[i - 1] = parts[i].substring(0, eq);
                values[i - 1] = parts[i].substring(eq + 1).split(",");
            }
            int[] pick = new int[keys.length];
            // The last key varies fastest. For "lever face=floor,wall powered=true,false" this
            // gives floor/true, floor/false, wall/true, wall/false. A block with no properties
            // yields exactly one entry.
            while (true) {
                Map<String, String> props = new TreeMap<>();
                for (int j = 0; j < keys.length; j++) props.put(keys[j], values[j][pick[j]]);
                out.add(key(name, props));
                int k = keys.length - 1; // advance like an odometer; a carry past the left
                while (k >= 0 && ++pick[k] == values[k].length) pick[k--] = 0; // edge ends it
                if (k < 0) break;
            }
        }
        return out;
    }

    /** A state string in the canonical, property-sorted form the keys are matched in. */
    static String canonical(String state) {
        // Assumes the string ends in ']'. Properties are sorted so their order does not matter.
        // For example, lever[powered=true,face=wall] becomes lever[face=wall,powered=true].
        int open = state.indexOf('[');
        if (open < 0) return state;
        Map<String, String> props = new TreeMap<>();
        for (String pair : state.substring(open + 1, state.length() - 1).split(",")) {
            int eq = pair.indexOf('=');
            props.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return key(state.substring(0, open), props);
    }

    private static String key(String name, Map<String, String> sortedProps) {
        if (sortedProps.isEmpty()) return name;
        StringBuilder b = new StringBuilder(name).append('[');
        sortedProps.forEach((k, v) -> b.append(k).append('=').append(v).append(','));
        // Replaces the trailing comma with the closing bracket.
        b.setCharAt(b.length() - 1, ']');
        return b.toString();
    }

    /**
     * The server numbering rendered in this client's registry ids: minus one where the
     * client lacks the state.
     */
    static int[] serverToClient(List<String> server, Map<String, Integer> client) {
        int[] out = new int[server.size()];
        for (int i = 0; i < out.length; i++) {
            // -1 marks a server state this client does not have.
            out[i] = client.getOrDefault(server.get(i), -1);
        }
        return out;
    }
}
