package com.brivezo.client.assist;

import com.brivezo.client.integration.TweakerooBridge;
import com.brivezo.client.net.InventoryClicks;
import com.brivezo.compat.SwingCompat;
import com.brivezo.config.BuildprintConfig;
import com.brivezo.config.ConfigManager;
import com.telrario.common.compat.McVersion;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.CandleCakeBlock;
import net.minecraft.world.level.block.ComparatorBlock;
import net.minecraft.world.level.block.CopperGolemStatueBlock;
import net.minecraft.world.level.block.DaylightDetectorBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.RepeaterBlock;
import net.minecraft.world.level.block.SeaPickleBlock;
import net.minecraft.world.level.block.SegmentableBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Brings a placed block's adjustable properties to those of the desired state. Kinds:
 * <ul>
 *   <li><b>Right-click cycling</b> — repeaters/comparators, candles, sea pickles, snow layers,
 *       segmentable blocks, slabs, levers, doors/trapdoors/gates, note block tuning,
 *       daylight detector inversion, copper golem statue poses.</li>
 *   <li><b>Water items</b> — seating a desired waterlogged flag with a water bucket.</li>
 *   <li><b>Tool transforms</b> — lighting, extinguishing, and shaping a block with an
 *       axe/shovel/hoe.</li>
 * </ul>
 * Item-based assists are driven through {@link #withTool}, which selects the item from the
 * hotbar or an inventory slot and restores the slot afterward.
 */
final class BlockAdjuster {

    /** Per-block click pacing for note blocks and daylight detectors. */
    private static final NoteTuning NOTES = new NoteTuning();

    private BlockAdjuster() {
    }

    /** Reset the clocks so state does not leak across worlds. */
    static void onLeave() {
        // Pacing is keyed by packed positions, which mean different blocks in another world.
        NOTES.clear();
    }

    /** True when {@code placed} is the same block as {@code desired} but with an adjustable
     *  property set differently, or when the desired state needs waterlogging. */
    static boolean canAdjust(BlockState placed, BlockState desired) {
        // Different blocks are never adjusted, only re-placed.
        if (placed.getBlock() != desired.getBlock()) {
            return false;
        }
        // Checked before the per-type rules, so a block still needing water is adjustable even
        // when every other property already matches.
        if (needsWaterlog(placed, desired)) {
            return true;
        }
        if (desired.getBlock() instanceof RepeaterBlock) {
            return !desired.getValue(RepeaterBlock.DELAY).equals(placed.getValue(RepeaterBlock.DELAY));
        }
        if (desired.getBlock() instanceof ComparatorBlock) {
            return desired.getValue(ComparatorBlock.MODE) != placed.getValue(ComparatorBlock.MODE);
        }
        if (desired.getBlock() instanceof DaylightDetectorBlock) {
            return desired.getValue(DaylightDetectorBlock.INVERTED)
                    != placed.getValue(DaylightDetectorBlock.INVERTED);
        }
        if (desired.getBlock() instanceof NoteBlock) {
            return !desired.getValue(NoteBlock.NOTE).equals(placed.getValue(NoteBlock.NOTE));
        }
        if (desired.getBlock() instanceof CandleBlock) {
            // Candles can only be added and only lit, so fewer or unlit desired candles do not
            // count as adjustable.
            return desired.getValue(CandleBlock.CANDLES) > placed.getValue(CandleBlock.CANDLES)
                    || desired.getValue(CandleBlock.LIT) && !placed.getValue(CandleBlock.LIT);
        }
        if (desired.getBlock() instanceof CandleCakeBlock) {
            return desired.getValue(CandleCakeBlock.LIT) && !placed.getValue(CandleCakeBlock.LIT);
        }
        if (desired.getBlock() instanceof SeaPickleBlock) {
            return desired.getValue(SeaPickleBlock.PICKLES) > placed.getValue(SeaPickleBlock.PICKLES);
        }
        if (desired.getBlock() instanceof SnowLayerBlock) {
            return desired.getValue(SnowLayerBlock.LAYERS) > placed.getValue(SnowLayerBlock.LAYERS);
        }
        // Segments: each right-click adds one, same facing only.
        if (desired.getBlock() instanceof SegmentableBlock seg) {
            return segmentFacingMatches(placed, desired)
                    && desired.getValue(seg.getSegmentAmountProperty())
                    > placed.getValue(seg.getSegmentAmountProperty());
        }
        if (desired.getBlock() instanceof SlabBlock) {
            // Only completing a double slab is possible. A bottom/top mismatch is not adjustable.
            return desired.getValue(SlabBlock.TYPE) == SlabType.DOUBLE
                    && placed.getValue(SlabBlock.TYPE) != SlabType.DOUBLE;
        }
        if (desired.getBlock() instanceof LeverBlock) {
            return toggles(placed, desired, BlockStateProperties.POWERED) > 0;
        }
        // Doors: only the lower half is clicked.
        if (desired.getBlock() instanceof DoorBlock) {
            // The upper door half never counts; its lower half carries the click.
            if (isDoorUpperHalf(placed)) return false;
            return toggles(placed, desired, BlockStateProperties.OPEN) > 0;
        }
        if (desired.getBlock() instanceof TrapDoorBlock || desired.getBlock() instanceof FenceGateBlock) {
            return toggles(placed, desired, BlockStateProperties.OPEN) > 0;
        }
        if (desired.getBlock() instanceof CampfireBlock) {
            // Campfires count in both directions: lighting with flint and steel, or putting out
            // with a shovel.
            return desired.getValue(CampfireBlock.LIT) != placed.getValue(CampfireBlock.LIT);
        }
        if (desired.getBlock() instanceof CopperGolemStatueBlock) {
            return desired.getValue(CopperGolemStatueBlock.POSE) != placed.getValue(CopperGolemStatueBlock.POSE);
        }
        return false;
    }

    /** Brings {@code pos} from its placed state to {@code desired}: cycling first, then
     *  lighting or extinguishing, then water. Tool assists gate on their own config toggles. */
    static void adjust(Minecraft mc, BlockPos pos, BlockState desired) {
        if (mc.player == null || mc.level == null || mc.gameMode == null) return;
        // This snapshot drives every step below. The tool and water checks use it, not the state
        // after the clicks above.
        BlockState placed = mc.level.getBlockState(pos);
        if (placed.getBlock() != desired.getBlock()) return;

        if (desired.getBlock() instanceof RepeaterBlock) {
            int target = desired.getValue(RepeaterBlock.DELAY);
            int current = placed.getValue(RepeaterBlock.DELAY);
            // Delay runs 1 to 4 and each click adds one, wrapping 4 to 1. For current 3 and target
            // 1, floorMod(-2, 4) gives 2 clicks (3 to 4 to 1).
            cycle(mc, pos, Math.floorMod(target - current, 4)); // 1-4 wrap
        } else if (desired.getBlock() instanceof ComparatorBlock) {
            // Comparator mode has two values, so one click always reaches the other.
            cycle(mc, pos, desired.getValue(ComparatorBlock.MODE) != placed.getValue(ComparatorBlock.MODE) ? 1 : 0);
        } else if (desired.getBlock() instanceof DaylightDetectorBlock) {
            boolean isInverted = placed.getValue(DaylightDetectorBlock.INVERTED);
            int now = PlayerClock.now(mc.player);
            // Each click flips the inversion, so one click sets the desired mode; pacing
            // keeps a repeated adjust from flipping it back before the update arrives.
            if (NOTES.mayClick(pos.asLong(), isInverted ? 1 : 0, now)
                    && desired.getValue(DaylightDetectorBlock.INVERTED) != isInverted) {
                cycle(mc, pos, 1);
                NOTES.clicked(pos.asLong(), isInverted ? 1 : 0, now);
            }
        } else if (desired.getBlock() instanceof NoteBlock) {
            // Each click raises the pitch one step; clicks are paced so a repeated adjust
            // does not click again before the previous clicks are reflected.
            int pitch = placed.getValue(NoteBlock.NOTE);
            int now = PlayerClock.now(mc.player);
            if (NOTES.mayClick(pos.asLong(), pitch, now)) {
                int steps = NoteTuning.steps(pitch, desired.getValue(NoteBlock.NOTE));
                if (steps > 0) {
                    cycle(mc, pos, steps);
                    NOTES.clicked(pos.asLong(), pitch, now);
                }
            }
        } else if (desired.getBlock() instanceof CandleBlock) {
            // One click per missing candle; lighting is handled separately below.
            int currentCount = placed.getValue(CandleBlock.CANDLES);
            int desiredCount = desired.getValue(CandleBlock.CANDLES);
            // A desired count at or below the placed one gives zero or negative clicks, which
            // cycle ignores.
            cycle(mc, pos, desiredCount - currentCount);
        } else if (desired.getBlock() instanceof SeaPickleBlock) {
            int currentPickles = placed.getValue(SeaPickleBlock.PICKLES);
            int desiredPickles = desired.getValue(SeaPickleBlock.PICKLES);
            cycle(mc, pos, desiredPickles - currentPickles);
        } else if (desired.getBlock() instanceof SnowLayerBlock) {
            // One click per missing layer; none when nothing is missing.
            int cur = placed.getValue(SnowLayerBlock.LAYERS);
            int tgt = desired.getValue(SnowLayerBlock.LAYERS);
            cycle(mc, pos, tgt - cur);
        } else if (desired.getBlock() instanceof SegmentableBlock seg && segmentFacingMatches(placed, desired)) {
            IntegerProperty prop = seg.getSegmentAmountProperty();
            int current = placed.getValue(prop);
            int target = desired.getValue(prop);
            cycle(mc, pos, target - current);
        } else if (desired.getBlock() instanceof SlabBlock && desired.getValue(SlabBlock.TYPE) == SlabType.DOUBLE) {
            // Clicking the open face of an existing slab half places the other half,
            // completing the double slab.
            SlabType type = placed.getValue(SlabBlock.TYPE);
            if (type == SlabType.BOTTOM) {
                interact(mc, pos, Direction.UP);
            } else if (type == SlabType.TOP) {
                interact(mc, pos, Direction.DOWN);
            }
        } else if (desired.getBlock() instanceof LeverBlock) {
            cycle(mc, pos, toggles(placed, desired, BlockStateProperties.POWERED));
        } else if (desired.getBlock() instanceof DoorBlock) {
            // Both halves share the open state, so toggling the lower half is enough;
            // the upper half is never clicked.
            if (!isDoorUpperHalf(placed)) {
                cycle(mc, pos, toggles(placed, desired, BlockStateProperties.OPEN));
            }
        } else if (desired.getBlock() instanceof TrapDoorBlock || desired.getBlock() instanceof FenceGateBlock) {
            cycle(mc, pos, toggles(placed, desired, BlockStateProperties.OPEN));
        } else if (desired.getBlock() instanceof CopperGolemStatueBlock) {
            cycle(mc, pos, cyclePoseSteps(placed, desired));
        }

        // A lit campfire that should be unlit is put out with a shovel; anything that
        // should be lit and isn't gets flint and steel.
        if (desired.getBlock() instanceof CampfireBlock && !desired.getValue(CampfireBlock.LIT)
                && placed.getValue(CampfireBlock.LIT) && ConfigManager.get().assistUseShovel) {
            applyTool(mc, pos, ToolKind.SHOVEL);
        } else if (wantsLighting(placed, desired) && ConfigManager.get().assistUseFlintAndSteel) {
            applyTool(mc, pos, ToolKind.FLINT_AND_STEEL);
        }
        // Runs after cycling and lighting, independent of them.
        if (needsWaterlog(placed, desired) && ConfigManager.get().assistUseWaterBucket) {
            waterlog(mc, pos);
        }
    }

    /** True when {@code desired} is waterlogged while {@code placed} isn't. */
    private static boolean needsWaterlog(BlockState placed, BlockState desired) {
        return desired.hasProperty(BlockStateProperties.WATERLOGGED)
                && desired.getValue(BlockStateProperties.WATERLOGGED)
                && placed.hasProperty(BlockStateProperties.WATERLOGGED)
                && !placed.getValue(BlockStateProperties.WATERLOGGED);
    }

    /** Player tick before which no waterlogging is attempted — set after a failed attempt. */
    private static int waterlogPausedUntilTick = Integer.MIN_VALUE;

    /** Waterlogs the block at {@code pos} with a water bucket when a ray from the eye hits
     *  it directly; a failed attempt picks up stray water and pauses further attempts. */
    private static void waterlog(Minecraft mc, BlockPos pos) {
        LocalPlayer player = mc.player;
        if (PlayerClock.now(player) < waterlogPausedUntilTick) return;
        BlockState wanted = PlaceTargeter.desiredAt(mc, pos);
        if (wanted == null || !LiquidPlacer.mayWaterlog(mc, pos, wanted)) return;
        Vec3 eye = player.getEyePosition();
        Vec3 dir = Vec3.atCenterOf(pos).subtract(eye);
        // The ray runs from the eye through the block centre to one block past reach. The clip
        // must hit pos itself, so a block in between, or a target beyond that length, stops the
        // attempt.
        Vec3 end = eye.add(dir.normalize().scale(TweakerooBridge.blockReach(player) + 1.0));
        BlockHitResult clip = mc.level.clip(new ClipContext(
                eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        if (clip.getType() != HitResult.Type.BLOCK || !clip.getBlockPos().equals(pos)) return;
        // The face the ray hits is where water would spill if the waterlogging fails.
        Direction spillFace = clip.getDirection();
        float prevYaw = player.getYRot();
        float prevPitch = player.getXRot();
        withTool(mc, it -> it == Items.WATER_BUCKET, Items.WATER_BUCKET, () -> {
            // useItem raycasts along the view, so aim at the block first.
            face(player, pos);
            SwingCompat.afterClick(player, InteractionHand.MAIN_HAND,
                    mc.gameMode.useItem(player, InteractionHand.MAIN_HAND));
            BlockState after = mc.level.getBlockState(pos);
            boolean waterlogged = after.hasProperty(BlockStateProperties.WATERLOGGED)
                    && after.getValue(BlockStateProperties.WATERLOGGED);
            if (!waterlogged) {
                recoverStrayWater(mc, pos, spillFace);
                waterlogPausedUntilTick = PlayerClock.now(player) + 40;
            }
        });
        // Restore the player's view.
        player.setYRot(prevYaw);
        player.setXRot(prevPitch);
        LookPackets.sendRot(player, prevYaw, prevPitch);
    }

    /** After a failed waterlog with an empty bucket in hand, scoops a water source at
     *  {@code pos} or its neighbour on {@code spillFace}, stopping once the bucket is full. */
    private static void recoverStrayWater(Minecraft mc, BlockPos pos, Direction spillFace) {
        LocalPlayer player = mc.player;
        // Scooping only makes sense with an empty bucket in hand. If the bucket was never emptied,
        // nothing was spilled.
        if (player.getInventory().getSelectedItem().getItem() != Items.BUCKET) return;
        // The block itself is checked first, then the neighbour on the face the ray hit.
        for (BlockPos water : new BlockPos[]{pos, pos.relative(spillFace)}) {
            FluidState fs = mc.level.getBlockState(water).getFluidState();
            if (fs.getType() != Fluids.WATER || !fs.isSource()) continue;
            face(player, water);
            SwingCompat.afterClick(player, InteractionHand.MAIN_HAND,
                    mc.gameMode.useItem(player, InteractionHand.MAIN_HAND));
            // A full bucket cannot scoop again, so the second position is not tried.
            if (player.getInventory().getSelectedItem().getItem() == Items.WATER_BUCKET) return;
        }
    }

    /** Turns the view to the block, like a player lining up a placement click. */
    private static void face(LocalPlayer player, BlockPos target) {
        Vec3 dir = Vec3.atCenterOf(target).subtract(player.getEyePosition());
        double horiz = Math.sqrt(dir.x * dir.x + dir.z * dir.z);
        // Yaw 0 faces +Z, hence atan2(-x, z). A target due +X gives atan2(-1, 0) = -90 degrees.
        float yaw = (float) Math.toDegrees(Math.atan2(-dir.x, dir.z));
        // Positive pitch looks down, so a target below the eye (dy < 0) gives a positive pitch.
        float pitch = (float) Math.toDegrees(-Math.atan2(dir.y, horiz));
        player.setYRot(yaw);
        player.setXRot(pitch);
        LookPackets.sendRot(player, yaw, pitch);
    }

    /** True when the desired candle, candle cake or campfire is lit and the placed one isn't. */
    private static boolean wantsLighting(BlockState placed, BlockState desired) {
        Block block = desired.getBlock();
        if (block instanceof CandleBlock) {
            return desired.getValue(CandleBlock.LIT) && !placed.getValue(CandleBlock.LIT);
        }
        if (block instanceof CandleCakeBlock) {
            return desired.getValue(CandleCakeBlock.LIT) && !placed.getValue(CandleCakeBlock.LIT);
        }
        if (block instanceof CampfireBlock) {
            return desired.getValue(CampfireBlock.LIT) && !placed.getValue(CampfireBlock.LIT);
        }
        return false;
    }

    /** True when the desired state has no horizontal facing, or when the placed state has
     *  the same facing; segments are only added when this holds. */
    private static boolean segmentFacingMatches(BlockState placed, BlockState desired) {
        // Blocks without a horizontal facing always match.
        if (!desired.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) return true;
        return placed.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                && desired.getValue(BlockStateProperties.HORIZONTAL_FACING)
                == placed.getValue(BlockStateProperties.HORIZONTAL_FACING);
    }

    /** True when the placed block is the upper half of a door. */
    private static boolean isDoorUpperHalf(BlockState placed) {
        return placed.hasProperty(DoorBlock.HALF) && placed.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER;
    }

    /** Clicks (0 or 1) to match a boolean property, or 0 when either state lacks it. */
    private static int toggles(BlockState placed, BlockState desired, BooleanProperty prop) {
        if (!placed.hasProperty(prop) || !desired.hasProperty(prop)) return 0;
        return placed.getValue(prop).equals(desired.getValue(prop)) ? 0 : 1;
    }

    /** Clicks {@code pos} {@code times} times; nothing when {@code times} is not positive. */
    private static void cycle(Minecraft mc, BlockPos pos, int times) {
        // Zero or negative counts click nothing.
        for (int i = 0; i < Math.max(0, times); i++) {
            interact(mc, pos);
        }
    }

    /** Clicks to step a copper golem statue from the placed pose to the desired one,
     *  wrapping forward through the possible values; 0 when a pose is unknown. */
    private static int cyclePoseSteps(BlockState placed, BlockState desired) {
        List<CopperGolemStatueBlock.Pose> values =
                new ArrayList<>(CopperGolemStatueBlock.POSE.getPossibleValues());
        int fi = values.indexOf(placed.getValue(CopperGolemStatueBlock.POSE));
        int ti = values.indexOf(desired.getValue(CopperGolemStatueBlock.POSE));
        // Clicks step forward through the possible poses and wrap at the end. With 4 poses, going
        // from index 3 to index 1 is floorMod(-2, 4) = 2 clicks.
        return fi < 0 || ti < 0 ? 0 : Math.floorMod(ti - fi, values.size());
    }

    /** The source blocks a desired block can be made from, and the tool that does it. */
    record ToolStep(List<Block> sources, ToolKind tool) {}

    /** Surfaces a shovel turns into dirt path. */
    private static final List<Block> PATH_SOURCES = List.of(
            Blocks.DIRT, Blocks.GRASS_BLOCK, Blocks.ROOTED_DIRT,
            Blocks.COARSE_DIRT, Blocks.PODZOL, Blocks.MYCELIUM);

    /** Surfaces a hoe turns into farmland. */
    private static final List<Block> TILL_SOURCES = List.of(
            Blocks.DIRT, Blocks.GRASS_BLOCK, Blocks.ROOTED_DIRT, Blocks.COARSE_DIRT);

    /** Hoe clicks each source takes to become farmland. */
    private static final Map<Block, Integer> TILL_PASSES = Map.of(
            Blocks.DIRT, 1, Blocks.GRASS_BLOCK, 1, Blocks.DIRT_PATH, 1,
            Blocks.COARSE_DIRT, 2, Blocks.ROOTED_DIRT, 2);

    /** Stripped-to-base map, built lazily: inverted from the axe's strippables table where
     *  available, otherwise from the "stripped_" registry name prefix. */
    private static volatile Map<Block, Block> strippedToBase;

    /** The tool step for {@code desired}, or null when no assist applies, its config toggle
     *  is off, or the tool can't be obtained. */
    static ToolStep toolStepFor(Player player, Block desired) {
        BuildprintConfig cfg = ConfigManager.get();
        Block strip = strippableSource(desired);
        if (strip != null) {
            // Stripping is checked before path and farmland, so a strippable target never falls
            // through to them.
            return cfg.assistUseAxe && canGetTool(player, ToolKind.AXE)
                    ? new ToolStep(List.of(strip), ToolKind.AXE) : null;
        }
        if (desired == Blocks.DIRT_PATH) {
            return cfg.assistUseShovel && canGetTool(player, ToolKind.SHOVEL)
                    ? new ToolStep(PATH_SOURCES, ToolKind.SHOVEL) : null;
        }
        if (desired == Blocks.FARMLAND) {
            return cfg.assistUseHoe && canGetTool(player, ToolKind.HOE)
                    ? new ToolStep(TILL_SOURCES, ToolKind.HOE) : null;
        }
        return null;
    }

    /** The clicks it takes to turn {@code source} into {@code desired}. */
    static int toolPasses(Block source, Block desired) {
        // Coarse and rooted dirt take 2 hoe clicks. Any other source, and every non-farmland
        // target, counts as 1.
        return desired == Blocks.FARMLAND ? TILL_PASSES.getOrDefault(source, 1) : 1;
    }

    /** A transformation of an existing block with a held tool, with the clicks it takes. */
    record Transform(ToolKind tool, int passes) {}

    /** The held-tool transform that turns {@code placed} into {@code desired} — tilling,
     *  path making or stripping — or null when none applies, its config toggle is off, or
     *  the tool can't be obtained. */
    static Transform transformFor(Player player, BlockState placed, BlockState desired) {
        BuildprintConfig cfg = ConfigManager.get();
        Block from = placed.getBlock();
        Block to = desired.getBlock();
        // Identical blocks need no transform. Property differences are left to canAdjust and
        // adjust.
        if (from == to) return null;
        // TILL_PASSES also lists DIRT_PATH, which TILL_SOURCES lacks. A placed path can be tilled
        // here, but toolStepFor never offers path as a farmland source.
        if (to == Blocks.FARMLAND && TILL_PASSES.containsKey(from)) {
            return cfg.assistUseHoe && canGetTool(player, ToolKind.HOE)
                    ? new Transform(ToolKind.HOE, TILL_PASSES.get(from)) : null;
        }
        if (to == Blocks.DIRT_PATH && PATH_SOURCES.contains(from)) {
            return cfg.assistUseShovel && canGetTool(player, ToolKind.SHOVEL)
                    ? new Transform(ToolKind.SHOVEL, 1) : null;
        }
        // from is a real block, so a null result from the map never matches.
        if (strippableSource(to) == from) {
            return cfg.assistUseAxe && canGetTool(player, ToolKind.AXE)
                    ? new Transform(ToolKind.AXE, 1) : null;
        }
        return null;
    }

    /** Clicks {@code pos} with the transform's tool {@code passes} times. */
    static void applyTransform(Minecraft mc, BlockPos pos, Transform transform) {
        applyTool(mc, pos, transform.tool(), transform.passes());
    }

    /** Selects a tool of this type and uses it on {@code pos}, once. */
    static void applyTool(Minecraft mc, BlockPos pos, ToolKind type) {
        applyTool(mc, pos, type, 1);
    }

    /** Selects a tool of this type and uses it on {@code pos} {@code passes} times (at least
     *  once); a no-op without the tool in reach. In creative the default tool is used when
     *  none is held. */
    static void applyTool(Minecraft mc, BlockPos pos, ToolKind type, int passes) {
        withTool(mc, type::matches, type.defaultTool(), () -> {
            // At least one click even when passes is 0 or negative.
            for (int i = 0; i < Math.max(1, passes); i++) interact(mc, pos);
        });
    }

    /** Selects {@code item} and uses it on {@code pos}. */
    static void applyItem(Minecraft mc, BlockPos pos, Item item) {
        withTool(mc, it -> it == item, item, () -> interact(mc, pos));
    }

    /** Selects {@code item} and clicks each of {@code clicks}. */
    static void applyItemAt(Minecraft mc, Item item, List<BlockPos> clicks) {
        withTool(mc, it -> it == item, item, () -> clicks.forEach(p -> interact(mc, p)));
    }

    /** Runs {@code use} with a matching item selected, then restores the hotbar: a
     *  hotbar hit just reselects, a creative player gets the fallback in the selected slot
     *  for the action, and an inventory hit is swapped into the hotbar and back. */
    private static void withTool(Minecraft mc, Predicate<Item> matches, Item fallback, Runnable use) {
        LocalPlayer player = mc.player;
        Inventory inv = player.getInventory();
        int sel = inv.getSelectedSlot();
        // Hotbar hits win over the creative shortcut, and the creative shortcut wins over the main
        // inventory. A creative player with the tool only in the inventory gets the fallback
        // instead of a swap. canGet checks in the same order.
        for (int s = 0; s < 9; s++) {
            if (matches.test(inv.getItem(s).getItem()) && HotbarSlots.usable(inv, s)) {
                inv.setSelectedSlot(s);
                use.run();
                inv.setSelectedSlot(sel);
                return;
            }
        }
        // Creative shortcut: put the fallback in the selected slot for the action, then
        // restore the slot's original stack.
        if (player.isCreative() && fallback != null) {
            // The copy is what goes back into the slot after use, so whatever the action does to
            // the live slot stack does not reach the restored item.
            ItemStack original = inv.getItem(sel).copy();
            ItemStack tool = new ItemStack(fallback);
            inv.setItem(sel, tool);
            // The creative-add packet takes menu slot numbers, where hotbar slot 0 is 36 and slot
            // 8 is 44; the server gets the tool before use runs and the original stack once use
            // returns.
            mc.gameMode.handleCreativeModeItemAdd(tool, 36 + sel);
            use.run();
            inv.setItem(sel, original);
            mc.gameMode.handleCreativeModeItemAdd(original, 36 + sel);
            return;
        }
        // Slots 9 to 35 are the main inventory, above the 9 hotbar slots.
        for (int i = 9; i < 36; i++) {
            if (matches.test(inv.getItem(i).getItem()) && HotbarSlots.usable(inv, i)) {
                int into = HotbarSlots.forStack(player, i);
                // With no hotbar slot to swap into, or inventory clicks not ready, use is never
                // run.
                if (into < 0) return;
                if (!InventoryClicks.ready(player)) return;
                InventoryClicks.swap(mc, player, i, into);
                HotbarSlots.select(inv, into);
                use.run();
                // The same swap again puts both stacks back where they were.
                InventoryClicks.swap(mc, player, i, into); // restore
                // Back to the slot the player was on.
                HotbarSlots.select(inv, sel);
                return;
            }
        }
    }

    /** True when a matching item is in the hotbar or the main inventory, or when the player
     *  is in creative and {@code fabricable} is set. */
    private static boolean canGet(Player player, Predicate<Item> matches, boolean fabricable) {
        Inventory inv = player.getInventory();
        for (int s = 0; s < 9; s++) {
            if (matches.test(inv.getItem(s).getItem()) && HotbarSlots.usable(inv, s)) return true;
        }
        // Kept in the same place as the creative branch in withTool, so canGet answers true
        // exactly where withTool would act.
        if (player.isCreative() && fabricable) return true;
        for (int i = 9; i < 36; i++) {
            if (matches.test(inv.getItem(i).getItem()) && HotbarSlots.usable(inv, i)) return true;
        }
        return false;
    }

    /** True when a tool of this type is obtainable: hotbar, inventory, or creative with a
     *  default tool. */
    static boolean canGetTool(Player player, ToolKind type) {
        // A tool kind with no default tool is not obtainable by creative alone.
        return canGet(player, type::matches, type.defaultTool() != null);
    }

    /** True when {@code item} is in the hotbar or inventory, or the player is in creative. */
    static boolean canGetItem(Player player, Item item) {
        // Creative always counts, since the item itself serves as the fallback.
        return canGet(player, it -> it == item, true);
    }

    /**
     * Returns the unstripped block for a stripped one, or null when none is known. The map is
     * built on first use.
     */
    static Block strippableSource(Block stripped) {
        // Read the volatile field once. Two threads may both build the map; each stores a complete
        // map, and later calls use whichever was stored.
        Map<Block, Block> map = strippedToBase;
        if (map == null) {
            map = buildStrippedToBase();
            strippedToBase = map;
        }
        return map.get(stripped);
    }

    private static Map<Block, Block> buildStrippedToBase() {
        Map<Block, Block> out = new IdentityHashMap<>();
        // When IS_26_3_PLUS is set, reflection is skipped and only the prefix rule builds the map.
        if (!McVersion.IS_26_3_PLUS) {
            try {
                Class<?> axeItem = Class.forName("net.minecraft.world.item.AxeItem");
                Field field = axeItem.getDeclaredField("STRIPPABLES");
                field.setAccessible(true);
                @SuppressWarnings("unchecked")
                Map<Block, Block> baseToStripped = (Map<Block, Block>) field.get(null);
                for (Map.Entry<Block, Block> e : baseToStripped.entrySet()) {
                    // Inverts base-to-stripped. If two bases strip to the same block, the first
                    // one iterated is kept.
                    out.putIfAbsent(e.getValue(), e.getKey());
                }
                // On success, the table alone is used and the prefix rule is not applied on top.
                return out;
            } catch (ReflectiveOperationException | ClassCastException e) {
                // fall through to the prefix rule
            }
        }
        for (Block block : BuiltInRegistries.BLOCK) {
            Identifier id = BuiltInRegistries.BLOCK.getKey(block);
            String path = id.getPath();
            // For example, minecraft:stripped_oak_log maps to minecraft:oak_log in the same
            // namespace.
            if (!path.startsWith("stripped_")) continue;
            Identifier baseId = Identifier.fromNamespaceAndPath(
                    id.getNamespace(), path.substring("stripped_".length()));
            Block base = BuiltInRegistries.BLOCK.getOptional(baseId).orElse(null);
            // Names with no matching block are skipped, and air is excluded so no stripped block
            // maps to air.
            if (base != null && base != Blocks.AIR) out.putIfAbsent(block, base);
        }
        return out;
    }

    /** Right-clicks the top face of {@code pos}. */
    static void interact(Minecraft mc, BlockPos pos) {
        interact(mc, pos, Direction.UP);
    }

    /** Right-clicks {@code face} of {@code pos} with the main hand, without sneaking. */
    static void interact(Minecraft mc, BlockPos pos, Direction face) {
        // Hit point at the centre of the clicked face. For UP that is the middle of the block's
        // top, one full block above its base.
        Vec3 loc = Vec3.atCenterOf(pos).add(
                face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5);
        // Sneaking would make the click use the held item instead of the block's own interaction.
        Sneak.without(mc.player, () -> SwingCompat.afterClick(mc.player, InteractionHand.MAIN_HAND,
                mc.gameMode.useItemOn(mc.player, InteractionHand.MAIN_HAND, new BlockHitResult(loc, face, pos, false))));
    }
}
