/*
 * Collects block writes through a Builder and then freezes them. Each write is a packed position
 * plus an index into a palette of states, alongside block-entity NBT, accepted entity NBT and a
 * few flags. The builder stores each distinct state once in the palette and keeps positions and
 * palette indices in parallel arrays that double when full. build() reorders the writes by chunk
 * section, then by y, z, x inside it, but only when they are not already in that order. Readers
 * loop i from 0 to size() and read pos(i) with state(i) or stateIndex(i).
 */
package com.telrario.common.edit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Block writes to apply to a world, with a palette of states, block entities and entities.
 * Immutable once built.
 */
public final class EditPlan {
    /** Unique block states, indexed by {@link #states}. */
    private final List<BlockState> palette;
    /**
     * Packed BlockPos values, only the first count of which are writes; the array can be longer.
     */
    private final long[] positions;
    /** Palette index for each write, parallel to {@link #positions}. */
    private final int[] states;
    /**
     * Number of valid entries in positions and states. With the 1024 starting capacity and three
     * writes this is 3.
     */
    private final int count;
    /** Block entity NBT keyed by packed position. */
    private final Map<Long, CompoundTag> blockEntities;
    /** Dimension the coordinates belong to. */
    private final String dimension;
    /**
     * Copied from Builder.unknownBlocks as given; nothing here counts it.
     */
    private final int unknown;
    private final boolean contentsOnly;
    private final boolean mayUpload;
    /** Entity NBT accepted by {@link PlanEntities}. */
    private final List<CompoundTag> entities;
    private final int entitiesDropped;

    private EditPlan(
            List<BlockState> palette,
            long[] positions,
            int[] states,
            int count,
            Map<Long, CompoundTag> blockEntities,
            String dimension,
            int unknown,
            boolean contentsOnly,
            boolean mayUpload,
            List<CompoundTag> entities,
            int entitiesDropped) {
        this.palette = palette;
        this.positions = positions;
        this.states = states;
        this.count = count;
        this.blockEntities = blockEntities;
        this.dimension = dimension;
        this.unknown = unknown;
        this.contentsOnly = contentsOnly;
        this.mayUpload = mayUpload;
        this.entities = entities;
        this.entitiesDropped = entitiesDropped;
    }

    public int size() {
        return count;
    }

    /**
     * Valid for i in [0, size()).
     */
    public long pos(int i) {
        return positions[i];
    }

    /**
     * Looks the write's palette index up in the palette; stateIndex(i) returns the index itself.
     */
    public BlockState state(int i) {
        return palette.get(states[i]);
    }

    public int stateIndex(int i) {
        return states[i];
    }

    public List<BlockState> palette() {
        return palette;
    }

    public Map<Long, CompoundTag> blockEntities() {
        return blockEntities;
    }

    public String dimension() {
        return dimension;
    }

    public boolean contentsOnly() {
        return contentsOnly;
    }

    public int unknownBlocks() {
        return unknown;
    }

    public boolean mayUpload() {
        return mayUpload;
    }

    public List<CompoundTag> entities() {
        return entities;
    }

    /** Entities rejected by {@link PlanEntities}. */
    public int entitiesDropped() {
        return entitiesDropped;
    }

    /** Whether an entity with this id may be part of a plan. */
    public static boolean entityAllowed(String id) {
        return PlanEntities.allowed(id);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final List<BlockState> palette = new ArrayList<>();
        /**
         * Keyed by reference identity, so each distinct BlockState instance gets its own palette
         * slot.
         */
        private final Map<BlockState, Integer> stateIndex = new IdentityHashMap<>();
        /**
         * Starts at 1024 entries and doubles on demand, to 2048, then 4096, and so on.
         */
        private long[] positions = new long[1024];
        private int[] states = new int[1024];
        private int count;
        private final Map<Long, CompoundTag> blockEntities = new HashMap<>();
        private String dimension;
        private int unknown;
        private boolean contentsOnly;
        private boolean mayUpload;
        private final List<CompoundTag> entities = new ArrayList<>();
        private int entitiesDropped;

        private Builder() {}

        public Builder add(long pos, BlockState state) {
            if (count == positions.length) {
                positions = java.util.Arrays.copyOf(positions, count * 2);
                states = java.util.Arrays.copyOf(states, count * 2);
            }
            positions[count] = pos;
            // Adds a state to the palette the first time it is seen and reuses its index
            // afterward. Writing stone, dirt, stone gives indices 0, 1, 0 and palette [stone,
            // dirt].
            states[count] = stateIndex.computeIfAbsent(state, st -> {
                palette.add(st);
                return palette.size() - 1;
            });
            count++;
            return this;
        }

        /**
         * A repeated position is recorded as another write. A non-null tag replaces any earlier
         * tag at that position, and a null tag leaves it in place.
         */
        public Builder add(long pos, BlockState state, CompoundTag blockEntity) {
            add(pos, state);
            if (blockEntity != null) {
                blockEntities.put(pos, blockEntity);
            }
            return this;
        }

        public Builder add(BlockPos pos, BlockState state) {
            return add(pos.asLong(), state);
        }

        /** Keeps the entity if {@link PlanEntities} accepts it; otherwise counts it as dropped. */
        public Builder addEntity(CompoundTag nbt) {
            // Stores the tag that PlanEntities.accept returns rather than nbt itself; null from
            // accept counts as dropped.
            CompoundTag id = PlanEntities.accept(nbt);
            if (id == null) entitiesDropped++;
            else entities.add(id);
            return this;
        }

        public Builder dimension(String d) {
            dimension = d;
            return this;
        }

        public Builder unknownBlocks(int n) {
            unknown = n;
            return this;
        }

        public Builder contentsOnly(boolean v) {
            contentsOnly = v;
            return this;
        }

        public Builder mayUpload(boolean v) {
            mayUpload = v;
            return this;
        }

        public int size() {
            return count;
        }

        public EditPlan build() {
            long[] pos = positions;
            int[] st = states;
            // The sort goes through a boxed index array so each position stays paired with its
            // state. Arrays.sort on objects is stable, so repeated positions keep the order in
            // which they were added.
            if (!inOrder(pos, count)) {
                Integer[] order = new Integer[count];
                for (int i = 0; i < count; i++) order[i] = i;
                long[] sourcePos = pos;
                Arrays.sort(order, (a, b) -> compare(sourcePos[a], sourcePos[b]));
                long[] sortedPos = new long[count];
                int[] sortedSt = new int[count];
                for (int i = 0; i < count; i++) {
                    sortedPos[i] = pos[order[i]];
                    sortedSt[i] = st[order[i]];
                }
                pos = sortedPos;
                st = sortedSt;
            }
            // Palette, block-entity map and entity list are copied into unmodifiable collections;
            // dimension may still be null.
            return new EditPlan(
                    List.copyOf(palette),
                    pos,
                    st,
                    count,
                    Map.copyOf(blockEntities),
                    dimension,
                    unknown,
                    contentsOnly,
                    mayUpload,
                    List.copyOf(entities),
                    entitiesDropped);
        }

        /** Whether the first {@code count} positions are already sorted by {@link #compare}. */
        private static boolean inOrder(long[] pos, int count) {
            // Checks adjacent pairs only, so an empty or single-write builder is always in order.
            for (int i = 1; i < count; i++) {
                if (compare(pos[i - 1], pos[i]) > 0) return false;
            }
            return true;
        }

        /** Orders by chunk section (y, z, x), then by y, z, x within the section. */
        static int compare(long a, long b) {
            int ax = BlockPos.getX(a);
            int ay = BlockPos.getY(a);
            int az = BlockPos.getZ(a);
            int bx = BlockPos.getX(b);
            int by = BlockPos.getY(b);
            int bz = BlockPos.getZ(b);
            // Shifting right by 4 gives the section coordinate, rounding down for negatives: 15
            // gives 0, 16 gives 1, -1 gives -1. For example, (x=20, y=0, z=0) sorts after (x=3,
            // y=0, z=5) because its x section 1 beats 0 before z is compared.
            int c = Integer.compare(ay >> 4, by >> 4);
            if (c == 0) c = Integer.compare(az >> 4, bz >> 4);
            if (c == 0) c = Integer.compare(ax >> 4, bx >> 4);
            // Reached only for positions in the same section, which are then ordered block by
            // block.
            if (c == 0) c = Integer.compare(ay, by);
            if (c == 0) c = Integer.compare(az, bz);
            if (c == 0) c = Integer.compare(ax, bx);
            return c;
        }
    }
}
