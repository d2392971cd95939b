package com.brivezo.client.entities;

import com.brivezo.Buildprint;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.compare.PlacementTransform;
import com.brivezo.schematic.model.EntityData;
import com.brivezo.schematic.model.Schematic;
import com.telrario.common.compat.EntityLoad;
import com.telrario.common.compat.Nbt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.BlockAttachedEntity;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;

/**
 * Local, client-only copies of a build's entities, placed where the build puts them.
 */
public final class BuildEntities {

    /**
     * One kept entity: its index in the schematic's entity list, the local fake, its placed position and its source data.
     */
    public record Target(int index, Entity entity, Vec3 pos, EntityData source) {

        /** The anchor block: the attached block for hanging entities, else the entity's own block. */
        public BlockPos blockPos() {
            return entity instanceof BlockAttachedEntity attached ? attached.getPos() : entity.blockPosition();
        }
    }

    /**
     * Translate in place under one placement, or rebuild when geometry changed.
     */
    private static final class Cached {
        final Schematic schematic;
        final Placement.Rotation rotation;
        final boolean flipped;
        /**
         * Not final, because a pure origin move updates these in place instead of reloading.
         */
        int ox, oy, oz;
        final List<Target> targets;

        Cached(Schematic schematic, Placement.Rotation rotation, boolean flipped, int ox, int oy, int oz, List<Target> targets) {
            this.schematic = schematic;
            this.rotation = rotation;
            this.flipped = flipped;
            this.ox = ox;
            this.oy = oy;
            this.oz = oz;
            this.targets = targets;
        }
    }

    /**
     * Per build id.
     */
    private static final Map<Integer, Cached> CACHE = new ConcurrentHashMap<>();

    /**
     * Negative ids counting down, so the fakes never share an id with a real entity or with each other.
     */
    private static final AtomicInteger FAKE_ID = new AtomicInteger(-1_000_000);

    private BuildEntities() {
    }

    /**
     * The build's entities, cached per build. A moved origin shifts them in place; a new schematic, rotation or
     * flip reloads them.
     */
    public static List<Target> of(LoadedSchematic loaded) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing is cached in this case, so the next call with a level present loads fresh.
        if (mc.level == null || loaded.schematic().entities().isEmpty()) return List.of();
        Placement p = loaded.placement();
        Cached c = CACHE.get(loaded.id());
        // The schematic is compared by identity, so an equal but distinct Schematic object still
        // reloads.
        if (c == null || c.schematic != loaded.schematic() || c.rotation != p.rotation || c.flipped != p.flipped) {
            c = new Cached(loaded.schematic(), p.rotation, p.flipped, p.originX, p.originY, p.originZ, load(loaded, mc));
            CACHE.put(loaded.id(), c);
        } else if (c.ox != p.originX || c.oy != p.originY || c.oz != p.originZ) {
            // Integer deltas are enough here: rotation and flip are unchanged, so every entity
            // shifts by the same amount.
            move(c, p.originX - c.ox, p.originY - c.oy, p.originZ - c.oz);
            c.ox = p.originX;
            c.oy = p.originY;
            c.oz = p.originZ;
        }
        // This is the cached list itself; a later origin move replaces its entries.
        return c.targets;
    }

    /**
     * Drops a build's cached entities.
     */
    public static void forget(int buildId) {
        CACHE.remove(buildId);
    }

    /**
     * Drops every cached build; callers rebuild on demand.
     */
    public static void clear() {
        CACHE.clear();
    }

    /**
     * Keeps only the cached builds whose ids are in {@code live}.
     */
    public static void retain(Set<Integer> live) {
        CACHE.keySet().retainAll(live);
    }

    private static List<Target> load(LoadedSchematic loaded, Minecraft mc) {
        Schematic schem = loaded.schematic();
        Placement p = loaded.placement();
        Mirror mirror = PlacementTransform.vanillaMirror(p.flipped);
        Rotation rotation = PlacementTransform.vanillaRotation(p.rotation);

        List<Target> out = new ArrayList<>();
        List<EntityData> all = schem.entities();
        for (int i = 0; i < all.size(); i++) {
            EntityData ed = all.get(i);
            try {
                Entity e = create(ed, mc.level);
                // Skipped entities leave gaps, but Target.index still points at the entity's place
                // in the schematic list.
                if (e == null) continue;
                // Only x and z are remapped by rotation and flip; y is used unchanged.
                double[] fp = EntityTransform.footprint(p.rotation, p.flipped, schem.width(), schem.length(), ed.x(), ed.z());
                Vec3 pos = new Vec3(p.originX + fp[0], p.originY + ed.y(), p.originZ + fp[1]);
                place(e, pos, ed, mirror, rotation, p.rotation, p.flipped);
                out.add(new Target(i, e, pos, ed));
            } catch (Throwable t) {
                // one entity that fails to load shouldn't drop the rest
                Buildprint.LOGGER.debug("entity load skipped", t);
            }
        }
        return out;
    }

    /**
     * One entity at its schematic position, with no placement offset, rotation or mirror applied.
     */
    public static Entity local(EntityData ed, Level level) {
        Entity e = create(ed, level);
        if (e != null) place(e, new Vec3(ed.x(), ed.y(), ed.z()), ed, Mirror.NONE, Rotation.NONE, Placement.Rotation.NONE, false);
        return e;
    }

    /**
     * Loads a fake entity from its data; null for unregistered types and entities that aren't build pieces.
     */
    private static Entity create(EntityData ed, Level level) {
        if (!isRegistered(ed.nbt())) return null;
        // Loads from a copy positioned at schematic coordinates; place() then moves it to the
        // build position.
        Entity e = EntityLoad.load(atSchematicPos(ed), level, EntitySpawnReason.LOAD, true);
        if (e == null || !isBuildRelevant(e)) return null;
        // The fake id is assigned only after load and the relevance filter, so rejected entities
        // use no id.
        e.setId(FAKE_ID.getAndDecrement());
        return e;
    }

    /**
     * A copy of the entity's nbt with its position set to the schematic position; the shared nbt is never changed.
     */
    private static CompoundTag atSchematicPos(EntityData ed) {
        CompoundTag tag = ed.nbt().copy();
        ListTag pos = new ListTag();
        pos.add(DoubleTag.valueOf(ed.x()));
        pos.add(DoubleTag.valueOf(ed.y()));
        pos.add(DoubleTag.valueOf(ed.z()));
        tag.put("Pos", pos);
        // Floor rather than an int cast, so x = -0.5 gives block -1 instead of 0.
        tag.putIntArray("block_pos", new int[]{(int) Math.floor(ed.x()), (int) Math.floor(ed.y()), (int) Math.floor(ed.z())});
        return tag;
    }

    private static void place(Entity e, Vec3 pos, EntityData ed, Mirror mirror, Rotation rotation,
                              Placement.Rotation turn, boolean flipped) {
        float yaw = EntityTransform.yaw(turn, flipped, ed.yaw());
        if (e instanceof HangingEntity h) {
            h.mirror(mirror);
            h.rotate(rotation);
            // Hanging entities take the yaw their own mirror and rotate produce, not the computed
            // yaw.
            yaw = h.getYRot();
        }
        e.setYRot(yaw);
        e.setXRot(ed.pitch());
        e.setPos(pos.x, pos.y, pos.z);
        if (e instanceof LivingEntity le) {
            // The current and previous body and head yaws are all set, so a living entity doesn't
            // swing round on its first rendered frame.
            le.yBodyRot = yaw;
            le.yBodyRotO = yaw;
            le.yHeadRot = yaw;
            le.yHeadRotO = yaw;
        }
        // no interpolation slide from the entity's create-time position
        e.setOldPosAndRot();
    }

    private static void move(Cached c, int dx, int dy, int dz) {
        for (int i = 0; i < c.targets.size(); i++) {
            Target t = c.targets.get(i);
            Vec3 pos = t.pos().add(dx, dy, dz);
            t.entity().setPos(pos.x, pos.y, pos.z);
            // Resets the previous position so the move jumps instead of interpolating across the
            // gap.
            t.entity().setOldPosAndRot();
            c.targets.set(i, new Target(t.index(), t.entity(), pos, t.source()));
        }
    }

    /**
     * Only static build pieces: no mobs, projectiles, dropped items, experience orbs, primed TNT or falling blocks.
     */
    public static boolean isBuildRelevant(Entity entity) {
        return !(entity instanceof Mob) && !(entity instanceof Projectile)
                && !(entity instanceof ItemEntity) && !(entity instanceof ExperienceOrb)
                && !(entity instanceof PrimedTnt) && !(entity instanceof FallingBlockEntity);
    }

    private static boolean isRegistered(CompoundTag nbt) {
        // An id that fails to parse or names no registered type rejects the entity before any load
        // is attempted.
        Identifier id = Identifier.tryParse(Nbt.getString(nbt, "id").orElse(""));
        return id != null && BuiltInRegistries.ENTITY_TYPE.containsKey(id);
    }
}
