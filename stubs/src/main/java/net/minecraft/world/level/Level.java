// Stand-in for the game's world: a plain block map (unset positions hold the ground, laid by the start, else air) with block
// entities; tests and the start set blocks.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class Level implements LevelReader {
    public static final net.minecraft.resources.ResourceKey<Level> OVERWORLD = dimensionKey("overworld");
    public static final net.minecraft.resources.ResourceKey<Level> NETHER = dimensionKey("the_nether");
    public static final net.minecraft.resources.ResourceKey<Level> END = dimensionKey("the_end");

    private static net.minecraft.resources.ResourceKey<Level> dimensionKey(String path) {
        return net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION,
            net.minecraft.resources.Identifier.withDefaultNamespace(path));
    }

    /** The dimension this world is; the start and tests may set another. */
    public net.minecraft.resources.ResourceKey<Level> dimension = OVERWORLD;
    private final net.minecraft.world.level.chunk.ChunkSource chunkSource = newChunkSource();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final boolean clientSide;
    private long gameTime;

    public Level(boolean clientSide) { this.clientSide = clientSide; }

    /** The ground's layers from the bottom of the world up, under every column where no block was set; none (air) unless laid. */
    public BlockState[] ground = new BlockState[0];

    /** Lays the flat world's ground: bedrock, two dirt and grass blocks on top, from the bottom of the world. */
    public void flat() {
        ground = new BlockState[] {Blocks.BEDROCK.defaultBlockState(), Blocks.DIRT.defaultBlockState(), Blocks.DIRT.defaultBlockState(),
            Blocks.GRASS_BLOCK.defaultBlockState()};
    }

    private BlockState groundAt(int y) {
        int i = y - getMinY();
        return i >= 0 && i < ground.length ? ground[i] : Blocks.AIR.defaultBlockState();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState s = blocks.get(pos.immutable());
        return s != null ? s : groundAt(pos.getY());
    }

    @Override
    public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos.immutable()); }

    public void setBlockEntity(BlockEntity be) { blockEntities.put(be.getBlockPos(), be); }

    /**
     * Takes one chunk column of another world as it stands, as a client takes a chunk's data from the server: the ground,
     * the blocks set there and their block entities (copies, through their saved data).
     */
    public void loadChunk(Level from, int chunkX, int chunkZ) {
        ground = from.ground;
        java.util.function.Predicate<BlockPos> in = p -> p.getX() >> 4 == chunkX && p.getZ() >> 4 == chunkZ;
        blocks.keySet().removeIf(in);
        blockEntities.keySet().removeIf(in);
        from.blocks.forEach((p, s) -> { if (in.test(p)) blocks.put(p, s); });
        for (BlockPos p : from.blockEntitiesIn(chunkX, chunkZ)) copyBlockEntity(from, p);
    }

    /** The block entity of another world at a position copied into this one through its saved data (none where it has none). */
    public void copyBlockEntity(Level from, BlockPos pos) {
        BlockEntity be = from.getBlockEntity(pos);
        BlockEntity copy = be == null ? null : BlockEntity.loadStatic(pos, from.getBlockState(pos), be.saveWithoutMetadata(), registryAccess());
        if (copy == null) {
            removeBlockEntity(pos);
            return;
        }
        copy.setLevel(this);
        setBlockEntity(copy);
    }

    /** The blocks set in this world (the ground lies under every other position). */
    public Map<BlockPos, BlockState> placedBlocks() { return java.util.Collections.unmodifiableMap(blocks); }

    /** Drops the block entity at a position (its block stays). */
    public void removeBlockEntity(BlockPos pos) { blockEntities.remove(pos.immutable()); }

    /** Sets a block through its chunk (false when it already was that state); the world's listeners hear of the change. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        BlockState old = getChunk(pos.getX() >> 4, pos.getZ() >> 4).setBlockState(pos, state, flags);
        if (old == null) return false;
        sendBlockUpdated(pos, old, state, flags);
        return true;
    }

    /** The block map's own write, which a chunk's setBlockState makes. */
    public void store(BlockPos pos, BlockState state) {
        BlockPos p = pos.immutable();
        if (state == groundAt(p.getY())) blocks.remove(p);
        else blocks.put(p, state);
        if (!state.hasBlockEntity()) blockEntities.remove(p);
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, 3); }

    public boolean removeBlock(BlockPos pos, boolean moving) { return setBlock(pos, Blocks.AIR.defaultBlockState(), 3); }

    public boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }

    /** Clients are told of a block change (nothing to redraw in the stand-in). */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}

    /**
     * The first block whose shape the ray from the context's start to its end hits (outline or
     * collision shape as asked; liquids when asked), stepping cell by cell; a miss past the end.
     */
    public net.minecraft.world.phys.BlockHitResult clip(ClipContext ctx) {
        net.minecraft.world.phys.Vec3 from = ctx.getFrom(), to = ctx.getTo(), d = to.subtract(from);
        double len = d.length();
        int steps = (int) Math.ceil(len * 8) + 1;
        BlockPos last = null;
        for (int i = 0; i <= steps; i++) {
            BlockPos cell = BlockPos.containing(from.lerp(to, (double) i / steps));
            if (cell.equals(last)) continue;
            last = cell;
            BlockState st = getBlockState(cell);
            java.util.List<net.minecraft.world.phys.AABB> boxes = new java.util.ArrayList<>();
            var shape = ctx.block() == ClipContext.Block.COLLIDER ? st.getCollisionShape(this, cell) : st.getShape(this, cell);
            boxes.addAll(shape.toAabbs());
            FluidState fs = st.getFluidState();
            if (ctx.fluid() == ClipContext.Fluid.ANY && !fs.isEmpty() || ctx.fluid() == ClipContext.Fluid.SOURCE_ONLY && fs.isSource()) {
                boxes.add(new net.minecraft.world.phys.AABB(0, 0, 0, 1, fs.getOwnHeight(), 1));
            }
            net.minecraft.world.phys.Vec3 best = null;
            net.minecraft.world.phys.AABB bestBox = null;
            for (net.minecraft.world.phys.AABB b : boxes) {
                var moved = b.move(cell);
                var hit = moved.clip(from, to).orElse(null);
                if (hit != null && (best == null || hit.distanceToSqr(from) < best.distanceToSqr(from))) {
                    best = hit;
                    bestBox = moved;
                }
            }
            if (best != null) return new net.minecraft.world.phys.BlockHitResult(best, face(bestBox, best, d), cell, bestBox.contains(from));
        }
        net.minecraft.world.phys.Vec3 n = d.scale(-1);
        return net.minecraft.world.phys.BlockHitResult.miss(to, net.minecraft.core.Direction.getApproximateNearest(n.x, n.y, n.z), BlockPos.containing(to));
    }

    private static net.minecraft.core.Direction face(net.minecraft.world.phys.AABB box, net.minecraft.world.phys.Vec3 p, net.minecraft.world.phys.Vec3 d) {
        double[] dist = {Math.abs(p.y - box.minY), Math.abs(p.y - box.maxY), Math.abs(p.z - box.minZ), Math.abs(p.z - box.maxZ), Math.abs(p.x - box.minX), Math.abs(p.x - box.maxX)};
        net.minecraft.core.Direction[] faces = {net.minecraft.core.Direction.DOWN, net.minecraft.core.Direction.UP, net.minecraft.core.Direction.NORTH,
                net.minecraft.core.Direction.SOUTH, net.minecraft.core.Direction.WEST, net.minecraft.core.Direction.EAST};
        int best = 0;
        for (int i = 1; i < 6; i++) if (dist[i] < dist[best]) best = i;
        return faces[best];
    }

    public boolean isLoaded(BlockPos pos) { return true; }

    public boolean hasChunkAt(BlockPos pos) { return true; }

    @Override
    public boolean isClientSide() { return clientSide; }

    public int getMinY() { return -64; }

    public int getMaxY() { return 319; }

    public boolean isOutsideBuildHeight(BlockPos pos) { return pos.getY() < getMinY() || pos.getY() > getMaxY(); }

    public long getGameTime() { return gameTime; }

    public void setGameTime(long t) { gameTime = t; }

    public net.minecraft.resources.ResourceKey<Level> dimension() { return dimension; }

    public net.minecraft.world.level.dimension.DimensionType dimensionType() {
        return dimension == NETHER ? net.minecraft.world.level.dimension.DimensionType.NETHER
            : dimension == END ? net.minecraft.world.level.dimension.DimensionType.END : net.minecraft.world.level.dimension.DimensionType.OVERWORLD;
    }

    /** The world spawn. */
    public BlockPos spawn = BlockPos.ZERO;

    public net.minecraft.world.level.storage.LevelData getLevelData() {
        return new net.minecraft.world.level.storage.LevelData() {
            @Override
            public long getGameTime() { return gameTime; }

            @Override
            public RespawnData getRespawnData() { return new RespawnData(spawn, 0f, 0f); }
        };
    }

    public net.minecraft.world.level.storage.LevelData.RespawnData getRespawnData() { return getLevelData().getRespawnData(); }

    public net.minecraft.core.RegistryAccess registryAccess() { return net.minecraft.core.RegistryAccess.BUILT_IN; }

    /** Every chunk of the block map counts as loaded. */
    protected net.minecraft.world.level.chunk.ChunkSource newChunkSource() { return new net.minecraft.world.level.chunk.ChunkSource(this); }

    public net.minecraft.world.level.chunk.ChunkSource getChunkSource() { return chunkSource; }

    public net.minecraft.world.level.chunk.LevelChunk getChunk(int chunkX, int chunkZ) {
        return new net.minecraft.world.level.chunk.LevelChunk(this, new ChunkPos(chunkX, chunkZ));
    }

    /** Positions of the block entities in one chunk column. */
    public java.util.List<BlockPos> blockEntitiesIn(int chunkX, int chunkZ) {
        java.util.List<BlockPos> out = new java.util.ArrayList<>();
        for (BlockPos p : blockEntities.keySet()) if (p.getX() >> 4 == chunkX && p.getZ() >> 4 == chunkZ) out.add(p);
        return out;
    }

    /** Positions of the non-air blocks in one 16x16x16 section, the ground's among them. */
    public java.util.List<BlockPos> blocksIn(int chunkX, int sectionY, int chunkZ) {
        java.util.List<BlockPos> out = new java.util.ArrayList<>();
        for (var e : blocks.entrySet()) {
            BlockPos p = e.getKey();
            if (p.getX() >> 4 == chunkX && p.getY() >> 4 == sectionY && p.getZ() >> 4 == chunkZ && !e.getValue().isAir()) out.add(p);
        }
        for (int y = Math.max(getMinY(), sectionY << 4); y < Math.min(getMinY() + ground.length, (sectionY + 1) << 4); y++) {
            if (ground[y - getMinY()].isAir()) continue;
            for (int x = chunkX << 4; x < (chunkX + 1) << 4; x++) {
                for (int z = chunkZ << 4; z < (chunkZ + 1) << 4; z++) if (!blocks.containsKey(new BlockPos(x, y, z))) out.add(new BlockPos(x, y, z));
            }
        }
        return out;
    }

    /** The entities in this world; the start and tests add them. */
    public final java.util.List<net.minecraft.world.entity.Entity> entities = new java.util.ArrayList<>();

    public java.util.List<net.minecraft.world.entity.Entity> getEntities(net.minecraft.world.entity.Entity except,
            net.minecraft.world.phys.AABB box, java.util.function.Predicate<? super net.minecraft.world.entity.Entity> filter) {
        java.util.List<net.minecraft.world.entity.Entity> out = new java.util.ArrayList<>();
        for (var e : entities) if (e != except && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        return out;
    }

    public <T extends net.minecraft.world.entity.Entity> java.util.List<T> getEntitiesOfClass(Class<T> type,
            net.minecraft.world.phys.AABB box, java.util.function.Predicate<? super T> filter) {
        java.util.List<T> out = new java.util.ArrayList<>();
        for (var e : entities) if (type.isInstance(e) && e.getBoundingBox().intersects(box) && filter.test(type.cast(e))) out.add(type.cast(e));
        return out;
    }

    private final net.minecraft.world.item.crafting.RecipeAccess recipeAccess = new net.minecraft.world.item.crafting.RecipeAccess();

    public net.minecraft.world.item.crafting.RecipeAccess recipeAccess() { return recipeAccess; }

    public boolean isOutsideBuildHeight(int y) { return y < getMinY() || y > getMaxY(); }

    /** The y above the highest block of the column the height map counts (the bottom when there is none). */
    public int getHeight(net.minecraft.world.level.levelgen.Heightmap.Types type, int x, int z) {
        int top = getMinY();
        for (int y = getMinY() + ground.length - 1; y >= getMinY(); y--) {
            if (type.isOpaque().test(getBlockState(new BlockPos(x, y, z)))) {
                top = y + 1;
                break;
            }
        }
        for (BlockPos p : blocks.keySet()) {
            if (p.getX() == x && p.getZ() == z && p.getY() + 1 > top && type.isOpaque().test(blocks.get(p))) top = p.getY() + 1;
        }
        return top;
    }

    public int getMinSectionY() { return getMinY() >> 4; }

    public int getMaxSectionY() { return getMaxY() >> 4; }

    public int getSectionsCount() { return getMaxSectionY() - getMinSectionY() + 1; }
}
