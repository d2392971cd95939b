// Stand-in for the game's tool component: the mining speed a tool has on each block and the blocks whose drops it gets; the
// game's tools carry it by default, by the rules in tools.txt beside this class (written from minecraft-data).
package net.minecraft.world.item.component;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;

public record Tool(Map<String, Float> speeds, Set<String> correctFor, float defaultMiningSpeed, int damagePerBlock) {
    /** Each tool's rules by item id; the blocks that need a tool for their drops. */
    private static Map<String, Tool> tools;
    private static Set<String> needTool;
    private static Map<String, Map<String, Float>> materials;

    /** The tools the game lists with a mining speed for a material (e.g. mineable/axe: its axes). */
    public static Set<String> toolsFor(String material) {
        load();
        return materials.getOrDefault(material, Map.of()).keySet();
    }

    /** Its speed on the block: its rule's, else the default. */
    public float getMiningSpeed(BlockState state) { return speeds.getOrDefault(id(state), defaultMiningSpeed); }

    /** Whether the block drops when mined with it. */
    public boolean isCorrectForDrops(BlockState state) { return correctFor.contains(id(state)); }

    /** The item's default tool component, or null for an item that is no tool. */
    public static Tool of(net.minecraft.world.item.Item item) {
        var id = item == null ? null : BuiltInRegistries.ITEM.getKey(item);
        return id == null ? null : load().get(id.getPath());
    }

    /** Whether the block's drops need a tool. */
    public static boolean needsTool(BlockState state) {
        load();
        return needTool.contains(id(state));
    }

    private static String id(BlockState state) {
        var id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return id == null ? "" : id.getPath();
    }

    private static synchronized Map<String, Tool> load() {
        if (tools != null) return tools;
        Map<String, Map<String, Float>> materials = new HashMap<>();
        Map<String, Tool> read = new HashMap<>();
        Set<String> need = new HashSet<>();
        try (var in = new java.io.BufferedReader(new java.io.InputStreamReader(Tool.class.getResourceAsStream("tools.txt"), java.nio.charset.StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.startsWith("#")) continue;
                String[] parts = line.split(" ");
                if (parts[0].startsWith("@")) {
                    Map<String, Float> speeds = materials.computeIfAbsent(parts[0].substring(1), k -> new HashMap<>());
                    for (int i = 1; i < parts.length; i++) speeds.put(parts[i].substring(0, parts[i].indexOf('=')), Float.parseFloat(parts[i].substring(parts[i].indexOf('=') + 1)));
                    continue;
                }
                for (var e : materials.getOrDefault(parts[1], Map.of()).entrySet()) tool(read, e.getKey()).speeds.put(parts[0], e.getValue());
                for (int i = 2; i < parts.length; i++) tool(read, parts[i]).correctFor.add(parts[0]);
                if (parts.length > 2) need.add(parts[0]);
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        needTool = need;
        Tool.materials = materials;
        return tools = read;
    }

    private static Tool tool(Map<String, Tool> tools, String item) {
        return tools.computeIfAbsent(item, k -> new Tool(new HashMap<>(), new HashSet<>(), 1f, 1));
    }
}
