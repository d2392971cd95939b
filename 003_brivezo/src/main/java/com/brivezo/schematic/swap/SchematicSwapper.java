package com.brivezo.schematic.swap;

import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.PalettedSection;
import com.brivezo.schematic.model.Schematic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Applies a {@link BlockSwaps} set to a schematic, producing a NEW schematic — the
 * original is never modified.
 * <p>
 * Swaps are applied to the block PALETTE (each distinct state once), not per cell.
 * The packed indices are reused unchanged; swapped sections get a new palette.
 * Block entities and entities are copied over unchanged.
 */
public final class SchematicSwapper {
    private SchematicSwapper() {}

    /** A new schematic with every swap in {@code swapsMap} applied; {@code original} untouched. */
    public static Schematic apply(Schematic original, BlockSwaps swapsMap) {
        // Nothing to swap returns the original instance itself, not a copy.
        if (original == null || swapsMap == null || swapsMap.isEmpty()) {
            return original;
        }
        Schematic out = shell(original);
        // Memoise per source ref: many sections share states.
        Map<BlockStateRef, BlockStateRef> remapped = new HashMap<>();
        original.blocks().forEachSection((sx, sy, sz, section) ->
                out.blocks().putSection(sx, sy, sz, swapSection(section, swapsMap, remapped)));
        return out;
    }

    /**
     * Like {@link #apply(Schematic, BlockSwaps)}, but cells in {@code kept} are set
     * to their kept block after the swaps are applied. Cells outside the schematic
     * are ignored.
     * <p>
     * Sections are shared with the swapped schematic until a kept cell falls in
     * them; such a section is copied once before it is written to.
     */
    public static Schematic apply(Schematic original, BlockSwaps swaps, KeptCells kept) {
        Schematic swapped = apply(original, swaps);
        // When swaps are empty, swapped is the original itself. Writing into it here would alter
        // the caller's schematic.
        if (swapped == null || kept == null || kept.isEmpty()) return swapped;

        // A new shell is needed because its sections are shared with swapped, and possibly with
        // the original. The copy below is what isolates them.
        Schematic out = shell(swapped);
        // Share the swapped sections; only those holding a kept cell get copied below.
        swapped.blocks().forEachSection(out.blocks()::putSection);

        Set<Long> copied = new HashSet<>();
        for (Map.Entry<Long, BlockStateRef> kept_ : kept.cells().entrySet()) {
            int x = KeptCells.x(kept_.getKey());
            int y = KeptCells.y(kept_.getKey());
            int z = KeptCells.z(kept_.getKey());
            // Only upper bounds are checked, because KeptCells never holds a negative cell.
            if (x >= out.width() || y >= out.height() || z >= out.length()) continue;

            // Section coordinates are the cell divided by 16. For example, cell (35, 4, 17) is in
            // section (2, 0, 1). Copying only on the first kept cell of a section keeps the
            // others' edits in the same copy.
            if (copied.add(KeptCells.key(x >> 4, y >> 4, z >> 4))) {
                PalettedSection shared = out.blocks().sectionAt(x >> 4, y >> 4, z >> 4);
                if (shared != null) {
                    out.blocks().putSection(x >> 4, y >> 4, z >> 4, shared.copy());
                }
            }
            // Writing happens after the copy so that the shared section is left untouched.
            out.blocks().set(x, y, z, kept_.getValue());
        }
        return out;
    }

    /**
     * A fresh schematic carrying everything but the blocks: same size, metadata,
     * tags, block entities and entities.
     */
    private static Schematic shell(Schematic from) {
        Schematic out = new Schematic(from.width(), from.height(), from.length());
        out.name = from.name;
        out.author = from.author;
        out.description = from.description;
        out.created = from.created;
        out.ownerData = from.ownerData;
        out.tags.addAll(from.tags);
        out.looseFrom(from);
        out.blockEntities().addAll(from.blockEntities());
        out.entities().addAll(from.entities());
        return out;
    }

    /** A new section with swapped palette states; the same section instance if nothing changed. */
    private static PalettedSection swapSection(PalettedSection section, BlockSwaps swaps,
                                               Map<BlockStateRef, BlockStateRef> memo) {
        List<BlockStateRef> palette = section.paletteView();
        List<BlockStateRef> next = null; // copy-on-first-change, shared reference until then
        for (int i = 0; i < palette.size(); i++) {
            BlockStateRef ref = palette.get(i);
            BlockStateRef swapped = memo.computeIfAbsent(ref, r -> swapRef(r, swaps));
            // This is an identity test. swapRef returns ref itself when nothing applies, so only
            // real replacements trigger a copy of the palette.
            if (swapped != ref) {
                if (next == null) next = new ArrayList<>(palette);
                next.set(i, swapped);
            }
        }
        if (next == null) {
            return section; // nothing in this section's palette is swapped — reuse it
        }
        // The palette keeps its size and order, so the packed indices and bitsPerEntry stay valid.
        // Entries that now hold the same state are not merged.
        return PalettedSection.fromRaw(next, section.bitsPerEntry(), section.packedData());
    }

    private static final PropertyCheck REGISTRY = (blockId, property, value) -> {
        // A malformed id gives null here and is rejected.
        net.minecraft.resources.Identifier id = net.minecraft.resources.Identifier.tryParse(blockId);
        if (id == null) return false;
        Block block = BuiltInRegistries.BLOCK.getValue(id);
        net.minecraft.world.level.block.state.StateDefinition<Block, net.minecraft.world.level.block.state.BlockState> def =
                block.getStateDefinition();
        net.minecraft.world.level.block.state.properties.Property<?> prop =
                def.getProperty(property);
        // A value name the property doesn't know gives an empty Optional and is rejected.
        return prop != null && prop.getValue(value).isPresent();
    };

    /**
     * The replacement for one block ref. Properties the substitute can't hold do
     * not carry over; the substitute's own state properties are applied on top
     * and win.
     */
    private static BlockStateRef swapRef(BlockStateRef ref, BlockSwaps swaps) {
        return swapRef(ref, swaps, REGISTRY);
    }

    /** As {@link #swapRef(BlockStateRef, BlockSwaps)} but with the property test injected, so it can be tested without a bootstrapped registry. */
    static BlockStateRef swapRef(BlockStateRef ref, BlockSwaps swaps, PropertyCheck check) {
        String to = swaps.replacementFor(ref.id());
        if (to.equals(ref.id())) return ref;   // left as found
        // Air carries no properties from the source.
        if ("minecraft:air".equals(to)) return BlockStateRef.AIR;

        String target = BlockSwaps.baseId(to);
        // TreeMap keeps property order stable regardless of source order.
        Map<String, String> props = new TreeMap<>();
        for (Map.Entry<String, String> e : ref.properties().entrySet()) {
            if (check.accepts(target, e.getKey(), e.getValue())) {
                props.put(e.getKey(), e.getValue());
            }
        }
        // The substitute's own state wins where both sides hold a property.
        for (Map.Entry<String, String> e : BlockSwaps.stateOf(to).entrySet()) {
            // Overrides are also tested, so an invalid value in the swap's state is dropped rather
            // than kept.
            if (check.accepts(target, e.getKey(), e.getValue())) {
                props.put(e.getKey(), e.getValue());
            }
        }
        // A result with no properties always holds Map.of().
        return new BlockStateRef(target, props.isEmpty() ? Map.of() : props);
    }

    /** Whether {@code property=value} is a valid state of {@code blockId}. */
    @FunctionalInterface
    interface PropertyCheck {
        boolean accepts(String blockId, String property, String value);
    }

    // --- replacement-variable discovery (used by the picker UI) ---

    /**
     * A block's state properties: property name → its possible values, in the
     * order the property reports them. Empty for blocks with no state, or an
     * unknown id.
     */
    public static Map<String, List<String>> stateOptions(String blockId) {
        net.minecraft.resources.Identifier id = net.minecraft.resources.Identifier.tryParse(BlockSwaps.baseId(blockId));
        if (id == null || !BuiltInRegistries.BLOCK.containsKey(id)) return Map.of();
        Map<String, List<String>> out = new LinkedHashMap<>();
        for (net.minecraft.world.level.block.state.properties.Property<?> prop :
                BuiltInRegistries.BLOCK.getValue(id).getStateDefinition().getProperties()) {
            out.put(prop.getName(), valueNames(prop));
        }
        return out;
    }

    /**
     * Properties the picker should ask about for a swap to {@code to}. Skipped:
     * properties with fewer than two values, those in {@link #NEVER_ASKED}, and
     * the shape of stairs. A property is also skipped when every source carried
     * it with values the substitute accepts; with no sources, nothing is skipped
     * this way. Empty means there is nothing to ask.
     */
    public static Map<String, List<String>> propertiesToAsk(String to,
            Map<String, List<String>> substituteOptions,
            List<Map<String, List<String>>> source) {
        boolean stairs = BlockSwaps.baseId(to).endsWith("_stairs");
        Map<String, List<String>> out = new LinkedHashMap<>();
        substituteOptions.forEach((name, values) -> {
            // A property with one value offers no choice.
            if (values.size() < 2 || NEVER_ASKED.contains(name)) return;
            if (stairs && name.equals("shape")) return;
            // Carried over only when every source has the property and all its values fit.
            boolean carried = !source.isEmpty();
            for (Map<String, List<String>> card : source) {
                List<String> picks = card.get(name);
                // A source without the property, or with a value the substitute lacks, means the
                // player must choose.
                if (picks == null || !values.containsAll(picks)) { carried = false; break; }
            }
            if (carried) return;
            out.put(name, values);
        });
        return out;
    }

    /** State properties the picker never asks about. */
    static final Set<String> NEVER_ASKED = Set.of(
            "waterlogged", "powered", "power", "triggered", "distance", "occupied",
            "north", "east", "south", "west", "up", "down");

    private static <T extends Comparable<T>> String valueName(net.minecraft.world.level.block.state.BlockState state,
                                                              net.minecraft.world.level.block.state.properties.Property<T> prop) {
        return prop.getName(state.getValue(prop));
    }

    private static <T extends Comparable<T>> List<String> valueNames(net.minecraft.world.level.block.state.properties.Property<T> prop) {
        List<String> names = new ArrayList<>();
        for (T value : prop.getPossibleValues()) {
            names.add(prop.getName(value));
        }
        return names;
    }

    /** A block id's default state as property → value names. Empty for an unknown id. */
    public static Map<String, String> defaultState(String blockId) {
        net.minecraft.resources.Identifier id = net.minecraft.resources.Identifier.tryParse(BlockSwaps.baseId(blockId));
        if (id == null || !BuiltInRegistries.BLOCK.containsKey(id)) return Map.of();
        net.minecraft.world.level.block.state.BlockState state = BuiltInRegistries.BLOCK.getValue(id).defaultBlockState();
        Map<String, String> out = new LinkedHashMap<>();
        for (net.minecraft.world.level.block.state.properties.Property<?> prop : state.getProperties()) {
            out.put(prop.getName(), valueName(state, prop));
        }
        return out;
    }

    /** Whether {@code blockId} (optional state stripped) is a block id this game knows. */
    public static boolean isKnownBlock(String blockId) {
        net.minecraft.resources.Identifier id = net.minecraft.resources.Identifier.tryParse(BlockSwaps.baseId(blockId));
        return id != null && BuiltInRegistries.BLOCK.containsKey(id);
    }
}
