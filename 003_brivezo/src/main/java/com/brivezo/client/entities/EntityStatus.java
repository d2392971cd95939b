package com.brivezo.client.entities;

import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.SchematicManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.BlockAttachedEntity;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.decoration.painting.Painting;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * Per-schematic verdict for every {@link BuildEntities} target: does the build entity already exist
 * in the world, and does it match the ghost.
 *
 * <p>Re-checked every few ticks for targets within 64 blocks of the player, each with one small
 * {@code getEntities} box.</p>
 */
public final class EntityStatus {

    /**
     * UNKNOWN covers targets not checked yet, or whose target list was rebuilt since the last
     * check; counts() tallies it apart from the other three.
     */
    public enum Verdict { UNKNOWN, CORRECT, MISSING, WRONG }

    /** One target checked against the world. {@code real} is the matching or differing entity (null when missing). */
    public record Checked(BuildEntities.Target target, Verdict verdict, Entity real) {}

    /** How far around the player a schematic's build entities are checked. */
    private static final double RANGE = 64.0;
    /** Re-check cadence in ticks. */
    private static final int EVERY_TICKS = 5;

    /**
     * checked[i] belongs to targets.get(i); both are always stored together, so the array length
     * equals the list size.
     */
    private record State(List<BuildEntities.Target> targets, Checked[] checked) {}

    /** Latest verdicts by schematic id. */
    private static final Map<Integer, State> STATES = new ConcurrentHashMap<>();
    /**
     * Once the counter wraps past Integer.MAX_VALUE, the modulo test still fires every fifth tick,
     * only with its phase shifted once.
     */
    private static int ticks;

    private EntityStatus() {}

    /** Per-tick driver. */
    public static void tick(Minecraft mc) {
        // Without a world or player every verdict and target is dropped, so nothing carries over
        // into the next world.
        if (mc.level == null || mc.player == null) {
            if (!STATES.isEmpty()) STATES.clear();
            BuildEntities.clear();
            return;
        }
        // Checks run on ticks 5, 10, 15 and so on; calls in between return right after counting.
        if (++ticks % EVERY_TICKS != 0) return;
        // Every id still alive. Check the ones in this dimension, prune the rest.
        Set<Integer> live = new HashSet<>();
        String dim = mc.level.dimension().identifier().toString();
        for (LoadedSchematic loaded : SchematicManager.all()) {
            live.add(loaded.id());
            // A schematic with no dimension is checked in whichever dimension the player is in.
            if (loaded.dimension() != null && !loaded.dimension().equals(dim)) continue;
            refresh(mc, loaded);
        }
        // Schematics in other dimensions are still live here, so they keep their last verdicts
        // until they are unloaded.
        STATES.keySet().retainAll(live);
        BuildEntities.retain(live);
    }

    /**
     * The last checked state for {@code loaded}, aligned to its current {@link BuildEntities} — never
     * null. A schematic that has not been checked yet reports UNKNOWN for every entity.
     */
    public static List<Checked> of(LoadedSchematic loaded) {
        List<BuildEntities.Target> targets = BuildEntities.of(loaded);
        if (targets.isEmpty()) return List.of();
        // Verdicts are reused only when BuildEntities returns the very same list instance; an
        // equal but new list counts as rebuilt.
        State s = STATES.get(loaded.id());
        if (s == null || s.targets() != targets) {
            // Targets rebuilt since the last check — every verdict resets to unknown and the next
            // refresh fills them in. A stale array matched by index would lie about different entities.
            List<Checked> unknown = new ArrayList<>(targets.size());
            for (BuildEntities.Target t : targets) unknown.add(new Checked(t, Verdict.UNKNOWN, null));
            return unknown;
        }
        Checked[] checked = s.checked();
        List<Checked> res = new ArrayList<>(checked.length);
        // Same list instance means checked.length equals targets.size(), so get(i) stays in
        // bounds.
        for (int i = 0; i < checked.length; i++) {
            BuildEntities.Target t = targets.get(i);
            // A verdict for a different target instance is not reused.
            res.add(checked[i].target() == t ? checked[i] : new Checked(t, Verdict.UNKNOWN, null));
        }
        return res;
    }

    /** Verdict tallies for one schematic. */
    public record Counts(int total, int correct, int missing, int wrong, int unknown) {
        public static final Counts NONE = new Counts(0, 0, 0, 0, 0);

        /** Missing plus wrong — what still needs a player. */
        public int todo() { return missing + wrong; }
    }

    /** Counts for one schematic — {@link Counts#NONE} when it holds no build entities. */
    public static Counts counts(LoadedSchematic loaded) {
        List<Checked> all = of(loaded);
        if (all.isEmpty()) return Counts.NONE;
        int correct = 0;
        int missing = 0;
        int wrong = 0;
        int unknown = 0;
        for (Checked c : all) {
            switch (c.verdict()) {
                case CORRECT -> correct++;
                case MISSING -> missing++;
                case WRONG -> wrong++;
                default -> unknown++;
            }
        }
        return new Counts(all.size(), correct, missing, wrong, unknown);
    }

    /**
     * Re-check one schematic. Targets out of range or in unloaded chunks keep their previous verdict
     * instead of flickering to UNKNOWN.
     */
    public static void refresh(Minecraft mc, LoadedSchematic loaded) {
        List<BuildEntities.Target> targets = BuildEntities.of(loaded);
        if (targets.isEmpty()) {
            // A schematic with no build entities keeps no stored state.
            STATES.remove(loaded.id());
            return;
        }
        State s = STATES.get(loaded.id());
        // The stored array is cloned, never written in place, so readers of STATES see either the
        // old verdicts or the new ones whole.
        Checked[] checked = s != null && s.targets() == targets
            ? s.checked().clone() : new Checked[targets.size()];
        for (int i = 0; i < targets.size(); i++) {
            BuildEntities.Target t = targets.get(i);
            Checked prev = checked[i];
            // Squared distances are compared: 64 blocks is 4096.
            if (mc.player.position().distanceToSqr(t.pos()) > RANGE * RANGE
                    || !mc.level.isLoaded(t.blockPos())) {
                // Keep whatever was last known; targets not yet checked start UNKNOWN.
                checked[i] = prev != null && prev.target() == t ? prev : new Checked(t, Verdict.UNKNOWN, null);
                continue;
            }
            checked[i] = check(mc.level, t);
        }
        // The whole State is replaced, pairing the new array with the exact list it was built
        // from.
        STATES.put(loaded.id(), new State(targets, checked));
    }

    /** Verdict for one target against the current world. */
    public static Checked check(Level level, BuildEntities.Target t) {
        Entity ghost = t.entity();
        // Candidates are entities within one block of the target point on each axis.
        AABB near = new AABB(t.pos(), t.pos()).inflate(1.0);
        Entity other = null; // an attached entity at the same spot that does not match the spec

        // Players never count as build entities.
        for (Entity real : level.getEntities((Entity) null, near, e -> !(e instanceof Player))) {
            // Attached entities match by block position and facing. Free entities match by type
            // within 0.25 blocks, which is 0.0625 squared.
            if (ghost instanceof BlockAttachedEntity g && real instanceof BlockAttachedEntity r) {
                if (!g.getPos().equals(r.getPos())) continue;
                // A hanging entity facing another way is treated as a different entity, not as a
                // wrong one.
                if (g instanceof HangingEntity gh && r instanceof HangingEntity rh
                        && gh.getDirection() != rh.getDirection()) continue;
                if (sameAs(g, r)) return new Checked(t, Verdict.CORRECT, real);
                // A later matching entity still wins over this one, because CORRECT returns
                // immediately.
                other = real;
            } else if (!(ghost instanceof BlockAttachedEntity) && real.getType() == ghost.getType()
                    && real.position().distanceToSqr(t.pos()) < 0.25 * 0.25) {
                // Free entities only need the right type close enough to the target.
                return new Checked(t, Verdict.CORRECT, real);
            }
        }
        // Only attached entities can be WRONG; a free entity of the wrong type or position leaves
        // the target MISSING.
        return other != null ? new Checked(t, Verdict.WRONG, other) : new Checked(t, Verdict.MISSING, null);
    }

    /** Does the placed {@code real} match the {@code ghost} spec? */
    static boolean sameAs(Entity ghost, Entity real) {
        if (ghost.getType() != real.getType()) return false;
        if (ghost instanceof ItemFrame g && real instanceof ItemFrame r) {
            // Invisibility is compared even when the frame should stay empty.
            if (g.isInvisible() != r.isInvisible()) return false;
            if (g.getItem().isEmpty()) return true; // the schematic wants no particular item
            // Rotation matters only when an item is wanted.
            return frameItemFits(g.getItem(), r.getItem()) && g.getRotation() == r.getRotation();
        }
        if (ghost instanceof Painting g && real instanceof Painting r) {
            return g.getVariant().equals(r.getVariant());
        }
        if (ghost instanceof ArmorStand g && real instanceof ArmorStand r) {
            return sameStand(g, r);
        }
        // Generic fallback for entity types without their own rule.
        ItemStack ghostPick = ghost.getPickResult();
        ItemStack realPick = real.getPickResult();
        // If either side has no pick item, the type check alone decides.
        return ghostPick == null || realPick == null || ItemStack.isSameItemSameComponents(ghostPick, realPick);
    }

    /** The four armor slots. */
    public static final EquipmentSlot[] ARMOR = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    /** Stand-vs-stand compare: shape and pose, facing, then armor and hand items. */
    static boolean sameStand(ArmorStand g, ArmorStand r) {
        if (!sameShape(g, r)) return false;
        if (!EntityRules.sameFacing(g.getYRot(), r.getYRot())) return false;
        // Only the armor and hand slots are compared; any other slot is ignored.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            boolean ours = slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR
                || slot.getType() == EquipmentSlot.Type.HAND;
            if (!ours) continue;
            ItemStack want = g.getItemBySlot(slot);
            ItemStack have = r.getItemBySlot(slot);
            if (want.isEmpty() != have.isEmpty()) return false; // a slot filled where it should be empty (or the reverse)
            if (!want.isEmpty() && !frameItemFits(want, have)) return false;
        }
        return true;
    }

    /** Whether two stands share size, arm and base-plate flags, visibility and every pose. */
    public static boolean sameShape(ArmorStand g, ArmorStand r) {
        // Poses compare with equals, so every angle must match exactly.
        return g.isSmall() == r.isSmall()
            && g.showArms() == r.showArms()
            && g.showBasePlate() == r.showBasePlate()
            && g.isInvisible() == r.isInvisible()
            && g.getHeadPose().equals(r.getHeadPose())
            && g.getBodyPose().equals(r.getBodyPose())
            && g.getLeftArmPose().equals(r.getLeftArmPose())
            && g.getRightArmPose().equals(r.getRightArmPose())
            && g.getLeftLegPose().equals(r.getLeftLegPose())
            && g.getRightLegPose().equals(r.getRightLegPose());
    }

    /**
     * Would {@code have} satisfy the spec {@code wanted}? Same item required; when the spec carries
     * component changes, the components must match too, otherwise the item alone is enough.
     */
    public static boolean frameItemFits(ItemStack wanted, ItemStack have) {
        // An empty spec never fits; callers handle emptiness before calling.
        if (wanted.isEmpty() || !have.is(wanted.getItem())) return false;
        var patch = wanted.getComponentsPatch();
        // A spec without component changes accepts any components, so a renamed item of the same
        // kind fits.
        if (patch.isEmpty()) return true;
        return ItemStack.isSameItemSameComponents(wanted, have);
    }
}
