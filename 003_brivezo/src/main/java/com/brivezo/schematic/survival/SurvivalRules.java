package com.brivezo.schematic.survival;

import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.compare.DiffCache;
import com.brivezo.schematic.compare.DiffService;
import com.brivezo.schematic.compare.SchematicDiff;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.BambooStalkBlock;
import net.minecraft.world.level.block.BasePressurePlateBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.BeehiveBlock;
import net.minecraft.world.level.block.BigDripleafBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BubbleColumnBlock;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.CactusBlock;
import net.minecraft.world.level.block.CaveVinesBlock;
import net.minecraft.world.level.block.CaveVinesPlantBlock;
import net.minecraft.world.level.block.ChorusFlowerBlock;
import net.minecraft.world.level.block.CocoaBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.DaylightDetectorBlock;
import net.minecraft.world.level.block.DetectorRailBlock;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.FarmlandBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.FireBlock;
import net.minecraft.world.level.block.FrostedIceBlock;
import net.minecraft.world.level.block.GrowingPlantHeadBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.LightningRodBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.NetherWartBlock;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.NyliumBlock;
import net.minecraft.world.level.block.ObserverBlock;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.ScaffoldingBlock;
import net.minecraft.world.level.block.SculkSensorBlock;
import net.minecraft.world.level.block.SculkShriekerBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.SpreadingSnowyBlock;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.SugarCaneBlock;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.TargetBlock;
import net.minecraft.world.level.block.TrialSpawnerBlock;
import net.minecraft.world.level.block.TripWireBlock;
import net.minecraft.world.level.block.TurtleEggBlock;
import net.minecraft.world.level.block.VaultBlock;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.lighting.LightEngine;

/** The "survival sanity" toggle (config {@code survivalSanity}) and
 * the survival tables: per-{@link Block} the {@link BlockState}
 * properties tolerated when comparing, and the decay rules for blocks
 * that revert to dirt or netherrack when covered.
 *
 * <p>{@link #version()} changes whenever the toggle flips. */
public final class SurvivalRules {
    private SurvivalRules() {}

    /**
     * Volatile, so a read of version() on another thread sees the latest count; callers can
     * compare it with an earlier value to notice that the rules changed.
     */
    private static volatile long version = 0;

    /** Incremented each time the rules change. */
    public static long version() { return version; }

    public static boolean enabled() { return ConfigManager.get().survivalSanity; }
    /** Updates the config and re-derives every loaded schematic for the
     * new rule set, only when the value changes. */
    public static void setEnabled(boolean on) {
        // Setting the current value again is a no-op, so the version stays the same and no
        // schematic is re-derived or re-scanned.
        if (ConfigManager.get().survivalSanity == on) return;
        ConfigManager.get().survivalSanity = on;
        rulesChanged();
    }

    private static void rulesChanged() {
        // Bumped before any schematic is resubmitted, so the version already reflects the new
        // rules while the loop below runs.
        version++;
        for (LoadedSchematic loaded : SchematicManager.all()) {
            SurvivalPreprocessor.submit(loaded);
            // A rule flip must re-judge the already-placed build, so drop
            // the verdicts and start a fresh scan against the world.
            SchematicDiff diff = DiffCache.get(loaded);
            // The diff's own placement version is passed back, so only the verdicts are dropped
            // and the placement counts as unchanged.
            diff.reset(diff.placementVersion());
            DiffService.refreshLoaded(loaded);
        }
    }

    // ---- Tolerated properties ----

    /** Growth, aging and hatching stages: never part of build identity. */
    private static final Set<String> GROWTH =
            Set.of("age", "stage", "berries", "hatch");
    /** Leaf persistence flags and trunk distance. */
    private static final Set<String> LEAVES = Set.of("persistent", "distance");
    /** Scaffolding distance and bottom updates derive from neighbors. */
    private static final Set<String> SCAFFOLDING = Set.of("distance", "bottom");
    /** Fluid depth is runtime fill state. */
    private static final Set<String> LEVEL = Set.of("level");
    /** Furnace activity tracks fuel and input rather than shape. */
    private static final Set<String> LIT = Set.of("lit");
    /** Momentary redstone power state. */
    private static final Set<String> MOMENTARY = Set.of("powered", "power");

    /** Property names tolerated for {@code block}'s species: state
     * diffs confined to these never make it "wrong". Empty when the
     * toggle is off. */
    public static Set<String> tolerated(Block block) {
        // With the toggle off, every property difference counts against the build.
        if (!enabled()) return Set.of();
        // The first matching branch wins, so a block class that fits two groups gets only the
        // earlier set.
        if (block instanceof CropBlock || block instanceof StemBlock
                || block instanceof SaplingBlock
                || block instanceof SweetBerryBushBlock
                || block instanceof CocoaBlock || block instanceof NetherWartBlock
                || block instanceof CactusBlock || block instanceof SugarCaneBlock
                || block instanceof BambooStalkBlock
                || block instanceof GrowingPlantHeadBlock
                || block instanceof ChorusFlowerBlock
                || block instanceof CaveVinesBlock || block instanceof CaveVinesPlantBlock
                || block instanceof TurtleEggBlock || block instanceof FireBlock
                || block instanceof FrostedIceBlock) {
            return GROWTH;
        }
        if (block instanceof LeavesBlock) return LEAVES;
        if (block instanceof ScaffoldingBlock) return SCAFFOLDING;
        if (block instanceof ButtonBlock || block instanceof BasePressurePlateBlock
                || block instanceof DetectorRailBlock || block instanceof ObserverBlock
                || block instanceof LightningRodBlock || block instanceof TargetBlock
                || block instanceof DaylightDetectorBlock) {
            return MOMENTARY;
        }
        if (block instanceof AbstractFurnaceBlock) return LIT;
        // Piston extension is a live mechanical transition.
        if (block instanceof PistonBaseBlock) return Set.of("extended");
        // A dispenser is the same block before and after it fires.
        if (block instanceof DispenserBlock) return Set.of("triggered");
        if (block instanceof TripWireBlock) return Set.of("powered", "disarmed");
        // A bed toggles occupancy; that is not a build mistake.
        if (block instanceof BedBlock || block.defaultBlockState().hasProperty(BlockStateProperties.BED_PART)) {
            return Set.of("occupied");
        }
        if (block instanceof BigDripleafBlock) return Set.of("tilt");
        if (block instanceof BeehiveBlock) return Set.of("honey_level");
        if (block instanceof BubbleColumnBlock) return Set.of("drag");
        if (block instanceof SculkSensorBlock) return Set.of("sculk_sensor_phase", "power", "powered");
        if (block instanceof SculkShriekerBlock) return Set.of("shrieking", "can_summon");
        if (block instanceof VaultBlock) return Set.of("vault_state", "ominous");
        if (block instanceof TrialSpawnerBlock) return Set.of("trial_spawner_state", "ominous");
        if (block instanceof LiquidBlock) return LEVEL;
        // The instrument follows the block underneath, not the note block itself.
        if (block instanceof NoteBlock) return Set.of("instrument");
        return Set.of();
    }

    // ---- Decay / growth ----

    /** Blocks that revert to a base block ({@link #substituteFor}) when
     * covered. */
    public static boolean decays(Block block) {
        // Keep this in step with substituteFor and coveredBy: every block listed here needs a base
        // block and a cover rule.
        return block instanceof SpreadingSnowyBlock || block instanceof NyliumBlock
                || block instanceof FarmlandBlock || block == Blocks.DIRT_PATH;
    }

    /** What {@code block} reverts to: nylium → netherrack,
     * everything else → dirt. */
    public static Block substituteFor(Block block) {
        // Gives dirt for any block that is neither nylium nor decaying, so check decays() first.
        return block instanceof NyliumBlock ? Blocks.NETHERRACK : Blocks.DIRT;
    }

    /** A decay base block (dirt or netherrack). */
    static boolean isBase(Block block) {
        return block == Blocks.DIRT || block == Blocks.NETHERRACK;
    }

    /** Whether {@code above} makes {@code self} revert to its base:
     * farmland and dirt paths under a solid block other than a fence gate, nylium under a block
     * that fully dampens light, and other blocks likewise except that a
     * single snow layer never does and a full fluid always does. */
    static boolean coveredBy(Block self, BlockState above) {
        // Air never covers, whatever the block below is.
        if (above.isAir()) return false;
        if (!(self instanceof FarmlandBlock) && self != Blocks.DIRT_PATH) {
            // Nylium gets neither the snow nor the fluid exception; only full dampening counts.
            if (self instanceof NyliumBlock) return dampeningInto(self.defaultBlockState(), above, above.getLightDampening()) >= 15;
            // A single snow layer does not cover the block below it.
            if (above.is(Blocks.SNOW)
                    && above.getValue(SnowLayerBlock.LAYERS) == 1) return false;
            // A full fluid block always covers it.
            if (above.getFluidState().isFull()) return true;
            // 15 is full dampening, so the covering block lets no light through its bottom face.
            return dampeningInto(self.defaultBlockState(), above, above.getLightDampening()) >= 15;
        }
        // Farmland and dirt paths look only at solidity, not at light; a fence gate never covers them.
        return above.isSolid() && !(above.getBlock() instanceof FenceGateBlock);
    }

    /**
     * Resolved once when the class loads; null when the game exposes neither name.
     */
    private static final MethodHandle DAMPENING_INTO = dampeningIntoHandle();

    private static MethodHandle dampeningIntoHandle() {
        MethodType type =
                MethodType.methodType(int.class, BlockState.class, BlockState.class,
                        Direction.class, int.class);
        // The first name that resolves to a public static method with this signature is used.
        for (String name : new String[] {
                "getLightDampeningInto", "getLightBlockInto"
        }) {
            try {
                return MethodHandles.publicLookup()
                        .findStatic(LightEngine.class, name, type);
            } catch (ReflectiveOperationException ignored) {
                // try the next name
            }
        }
        return null;
    }

    /** Light dampening from {@code above} into {@code below} through the
     * top face; the plain {@code dampening} when the lookup failed. */
    private static int dampeningInto(BlockState below, BlockState above, int dampening) {
        // Without the handle the face shapes are ignored and the covering block's plain dampening
        // stands in.
        if (DAMPENING_INTO == null) return dampening;
        try {
            return (int) DAMPENING_INTO.invoke(below, above, Direction.UP, dampening);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
    }

    /** Cover bits for a base block under {@code above}: for netherrack,
     * bit 0 = nylium would revert; for dirt, bit 0 = grass would revert
     * and bit 1 = farmland would revert. */
    static int baseCover(Block base, BlockState above) {
        // Crimson nylium stands in for every nylium, because coveredBy treats all NyliumBlock
        // instances alike.
        if (base == Blocks.NETHERRACK) return coveredBy(Blocks.CRIMSON_NYLIUM, above) ? 1 : 0;
        // Grass stands in for the non-farmland decaying blocks and farmland for the farmland
        // group. For example, solid opaque stone above dirt gives 1 | 2 = 3.
        return (coveredBy(Blocks.GRASS_BLOCK, above) ? 1 : 0)
                | (coveredBy(Blocks.FARMLAND, above) ? 2 : 0);
    }

    /** Whether {@code world} would have reverted to {@code base} under
     * the given {@link #baseCover} bits: farmland and dirt paths consult
     * bit 1, every other decaying block bit 0. */
    public static boolean becomesBase(Block world, Block base, int cover) {
        // For example, farmland with cover 1 stays as is, while cover 3 makes it count as dirt;
        // nylium paired with dirt as base is always false.
        if (cover == 0 || !decays(world) || substituteFor(world) != base) return false;
        return world instanceof FarmlandBlock || world == Blocks.DIRT_PATH ? (cover & 2) != 0 : (cover & 1) != 0;
    }
}
