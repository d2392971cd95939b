package com.brivezo.schematic.capture;

import com.brivezo.Buildprint;
import com.brivezo.schematic.compare.AddedItems;
import com.brivezo.schematic.model.BlockEntityData;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.EntityData;
import com.brivezo.schematic.model.Schematic;
import com.brivezo.schematic.selection.RegionSelection;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;

/**
 * Reads the world and fills a {@link Schematic} in palette form.
 *
 * <p>Air and left out blocks are not written, their cells stay null. Fluids
 * are not counted as air, so water in the region is kept.
 */
public final class WorldCaptureService {

    /** A place to remember tile entity nbt while walking a region. */
    @FunctionalInterface
    public interface SeenContents {
        /**
         * Gets the block entity nbt as saved, before fillMissing and KineticReset change it. pos
         * is in world coordinates. In captureCells it is the loop's mutable position, which moves
         * on after the call, so an implementation that keeps it must copy it.
         */
        void fill(Level level, BlockPos pos, BlockState state, CompoundTag nbt);
    }

    private WorldCaptureService() {
    }

    /** A stable id for a chunk, from its x and z index. */
    public static long chunkKey(int cx, int cz) {
        // cz is masked to its low 32 bits so a negative cz does not sign-extend over cx; cx=1,
        // cz=-1 gives 0x00000001_FFFFFFFF.
        return ((long) cx << 32) | (cz & 0xFFFFFFFFL);
    }

    /**
     * Captures the part of the region that lies in one chunk, into the Schematic
     * that belongs to the whole region. With a chunk given the blocks are read
     * from that LevelChunk, with null from the live level. The entities in the
     * columns of this chunk are taken here too.
     */
    public static void captureChunk(Level level, RegionSelection selection, Schematic out, int cx, int cz,
                                    HolderLookup.Provider regs, SeenContents seen,
                                    LevelChunk chunk, Set<UUID> capturedEntities, SaveOptions options) {
        BlockPos min = selection.min();
        // Arithmetic shifts floor negative coordinates (x=-1 lies in chunk -1). A chunk outside
        // the selection's chunk range leaves out untouched.
        if (cx < min.getX() >> 4 || cx > selection.max().getX() >> 4
                || cz < min.getZ() >> 4 || cz > selection.max().getZ() >> 4) {
            return;
        }
        // Blocks are written before the entities of the same chunk.
        captureCells(level, selection, out, cx, cz, regs, seen, chunk, options);
        captureEntitiesIn(level, selection, out, cx, cz, regs, capturedEntities, options);
    }

    /**
     * Pulls the entities inside one chunk's columns from the world and writes
     * them into the region's schematic. [capturedEntities] keeps an entity that
     * touches two chunks from being written twice.
     */
    public static void captureEntitiesIn(Level level, RegionSelection selection, Schematic out, int cx, int cz,
                                         HolderLookup.Provider regs, Set<UUID> capturedEntities,
                                         SaveOptions options) {
        AABB slab = columnIn(selection, cx, cz);
        // keep records the UUID as a side effect, so only entities that pass every check are
        // marked as taken.
        List<Entity> entities = level.getEntities((Entity) null, slab,
                e -> keep(e, options, capturedEntities));
        captureEntities(entities, selection.min(), out, regs, options);
    }

    /**
     * Writes the screened entities out of [stored] that stand inside one chunk's
     * columns.
     */
    static void captureStoredEntities(List<Entity> stored, RegionSelection selection, Schematic out,
                                      int cx, int cz, HolderLookup.Provider regs,
                                      Set<UUID> capturedEntities, SaveOptions options) {
        AABB slab = columnIn(selection, cx, cz);
        List<Entity> kept = stored.stream()
                .filter(e -> e.getBoundingBox().intersects(slab)
                        && keep(e, options, capturedEntities))
                .toList();
        captureEntities(kept, selection.min(), out, regs, options);
    }

    /** A chunk's columns, bounded to the selection. */
    private static AABB columnIn(RegionSelection selection, int cx, int cz) {
        // x and z cover the chunk's 16 columns and y covers the selection's height. cx=2 gives x
        // 32 to 48, which is then cut to the selection. An entity box can meet the slabs of two
        // chunks.
        AABB columns = new AABB(cx << 4, selection.aabb().minY, cz << 4,
                (cx + 1) << 4, selection.aabb().maxY, (cz + 1) << 4);
        return columns.intersect(selection.aabb());
    }

    private static boolean keep(Entity e, SaveOptions options, Set<UUID> capturedEntities) {
        // The set add comes last, so a filtered or removed entity is never recorded. With a null
        // set, duplicates across chunks are not screened.
        return capturable(e, options) && !e.isRemoved()
                && (capturedEntities == null || capturedEntities.add(e.getUUID()));
    }

    /**
     * Reads the block entities of one chunk that fall inside the selection,
     * using the chunk's own map instead of querying every column in the
     * region.
     */
    static void captureBlockEntities(Level level, RegionSelection selection, Schematic out, LevelChunk chunk,
                                     HolderLookup.Provider regs, SeenContents seen, SaveOptions options) {
        BlockPos min = selection.min();
        BlockPos max = selection.max();
        // The map's positions are in world coordinates, and the bounds below are inclusive on both
        // ends.
        for (BlockPos pos : chunk.getBlockEntitiesPos()) {
            if (pos.getX() < min.getX() || pos.getX() > max.getX()
                    || pos.getY() < min.getY() || pos.getY() > max.getY()
                    || pos.getZ() < min.getZ() || pos.getZ() > max.getZ()) {
                continue;
            }
            // Each tile entity is read on its own: one that fails to save
            // must lose itself, not the block entities behind it in the
            // iteration.
            try {
                BlockState state = chunk.getBlockState(pos);
                // Left-out blocks lose their block entity as well, the same as in captureCells.
                if (state.isAir() || options.leftOut().contains(state.getBlock())) {
                    continue;
                }
                BlockEntity be = chunk.getBlockEntity(pos);
                if (be == null) {
                    continue;
                }
                CompoundTag nbt = be.saveWithFullMetadata(regs);
                if (seen != null) {
                    // seen sees the nbt before books are added and the reset is applied.
                    seen.fill(level, pos, state, nbt);
                }
                AddedItems.fillMissing(
                        WorldBlockStateReader.toRef(state), nbt);
                KineticReset.reset(nbt);
                // Stored relative to the selection's minimum corner.
                out.blockEntities().add(new BlockEntityData(
                        pos.getX() - min.getX(),
                        pos.getY() - min.getY(),
                        pos.getZ() - min.getZ(),
                        nbt));
            } catch (Exception e) {
                Buildprint.LOGGER.warn("[buildprint] left out the block entity at {}", pos, e);
            }
        }
    }

    private static void captureCells(Level level,
                                     RegionSelection selection,
                                     Schematic out,
                                     int cx, int cz,
                                     HolderLookup.Provider regs,
                                     SeenContents seen,
                                     LevelChunk chunk,
                                     SaveOptions options) {
        BlockPos min = selection.min();
        BlockPos max = selection.max();
        // The x and z range is the overlap of this chunk and the selection. With min.x=20 and cx=1
        // the range starts at max(20,16)=20 and ends at min(max.x,31).
        int startX = Math.max(min.getX(), cx << 4);
        int endX = Math.min(max.getX(), (cx << 4) + 15);
        int startZ = Math.max(min.getZ(), cz << 4);
        int endZ = Math.min(max.getZ(), (cz << 4) + 15);

        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        // Every chunk walks the selection's full height.
        for (int y = min.getY(); y <= max.getY(); y++) {
            for (int z = startZ; z <= endZ; z++) {
                for (int x = startX; x <= endX; x++) {
                    int lx = x - min.getX();
                    int ly = y - min.getY();
                    int lz = z - min.getZ();
                    mp.set(x, y, z);

                    BlockState state = (chunk != null)
                            ? chunk.getBlockState(mp)
                            : level.getBlockState(mp);
                    // Fluids are not air, so water cells are written.
                    if (state.isAir() || options.leftOut().contains(state.getBlock())) {
                        continue; // treat as air, leave slot null
                    }

                    BlockStateRef ref = WorldBlockStateReader.toRef(state);
                    out.blocks().set(lx, ly, lz, ref);

                    // A block entity is read only for a cell that was kept. It comes from the same
                    // source as the block state.
                    BlockEntity be = (chunk != null)
                            ? chunk.getBlockEntity(mp)
                            : level.getBlockEntity(mp);
                    if (be != null) {
                        CompoundTag nbt = be.saveWithFullMetadata(regs);
                        if (seen != null) {
                            seen.fill(level, mp, state, nbt);
                        }
                        AddedItems.fillMissing(ref, nbt);
                        KineticReset.reset(nbt);
                        out.blockEntities().add(new BlockEntityData(lx, ly, lz, nbt));
                    }
                }
            }
        }
    }

    /**
     * Players, dropped items, experience orbs and projectiles are never
     * captured; mobs only when [SaveOptions] asks for them.
     */
    private static boolean capturable(Entity e, SaveOptions options) {
        return !(e instanceof Player)
                && (options.mobs() || !(e instanceof Mob))
                && !(e instanceof ItemEntity)
                && !(e instanceof ExperienceOrb)
                && !(e instanceof Projectile);
    }

    private static void captureEntities(List<Entity> entities, BlockPos origin, Schematic out,
                                        HolderLookup.Provider regs, SaveOptions options) {
        for (Entity e : entities) {
            try {
                // A stack with any rider that is not captured loses all of
                // its passengers.
                TagValueOutput tvo = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, regs);
                // An entity whose save reports false writes nothing at all.
                if (!e.save(tvo)) {
                    continue;
                }
                CompoundTag nbt = tvo.buildResult();
                // getIndirectPassengers walks riders of riders too. The vehicle itself is still
                // written.
                for (Entity rider : e.getIndirectPassengers()) {
                    if (!capturable(rider, options)) {
                        nbt.remove("Passengers");
                        break;
                    }
                }

                // Position is relative to the selection origin and keeps its fraction. Rotation is
                // stored beside the nbt.
                out.entities().add(new EntityData(
                        e.getX() - origin.getX(),
                        e.getY() - origin.getY(),
                        e.getZ() - origin.getZ(),
                        e.getYRot(),
                        e.getXRot(),
                        nbt));
            } catch (Throwable t) {
                // an entity type that throws on save is left out
                Buildprint.LOGGER.warn("[buildprint] left out the entity {}", e.getUUID(), t);
            }
        }
    }
}
