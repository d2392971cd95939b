package com.brivezo.client.assist;

import com.brivezo.Buildprint;
import com.brivezo.DebugFlags;
import com.brivezo.client.policy.PolicyFeature;
import com.brivezo.client.policy.PolicyRules;
import com.brivezo.client.render.ModelSymmetry;
import com.brivezo.config.ConfigManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.HangingSignItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.StandingAndWallBlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CeilingHangingSignBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Finds the click (support face, hit point and optional look) whose vanilla placement result comes
 * closest to a desired block state.
 *
 * <p>{@code block.getStateForPlacement(..)} and {@code canSurvive(..)} are the ground truth: each
 * candidate click is evaluated through the same calls vanilla uses to place the block.
 */
final class PlacementSolver {
    private PlacementSolver() {}

    /**
     * What {@link PlaceExecutor} must do to place {@code desired}: fire {@code hit}, after writing
     * {@code yaw}/{@code pitch} into the player if {@code needRotate}. {@code hinted} means the
     * result relies on {@link PlaceHints}.
     */
    record Solution(BlockHitResult hit, float yaw, float pitch, boolean needRotate, boolean hinted) {}

    /** Directions from the target to its possible supports, in the order they are tried. */
    private static final Direction[] SUPPORT_ORDER = {
            Direction.DOWN, Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST, Direction.UP
    };

    /** Properties whose mismatch counts as a wrong placement rather than a minor difference. */
    private static final Set<String> HEAVY = Set.of(
            "facing", "axis", "half", "type", "face", "hanging", "orientation",
            "rotation", "attachment", "tilt", "vertical_direction", "hinge", "part");

    /**
     * probe rejects any score of 1000 or more, so a single heavy mismatch rejects a click. Light
     * differences plus the 3 interaction and 1 rotation costs must stay below this.
     */
    private static final int HEAVY_PENALTY = 1000;

    /** An aim to try, whether it needs a rotation, and its cost in the score. */
    private record Look(float yaw, float pitch, boolean needRotate, int cost) {}

    /** One thing the player can click: a face of a support block, or {@code target} itself. */
    private record Candidate(BlockPos support, Direction face, boolean selfClick) {}

    /**
     * Picks the click that places {@code desired} and the aim, if any, it needs. The player's
     * rotation and sneak state are restored before returning. {@code null} means no acceptable
     * click was found.
     */
    static Solution solve(Minecraft mc, BlockPos target, BlockState desired, ItemStack stack) {
        return solve(mc, target, desired, stack, false);
    }

    /**
     * {@code faceOnly} restricts the search to the player's current look for blocks with a
     * {@code FACING} or {@code ORIENTATION} property.
     */
    static Solution solve(Minecraft mc, BlockPos target, BlockState desired, ItemStack stack, boolean faceOnly) {
        LocalPlayer player = mc.player;
        Level level = mc.level;
        if (player == null || level == null) {
            return null;
        }
        // Placement results are compared with this block, which can differ from
        // desired.getBlock().
        Block block = PlaceExecutor.placedAs(desired.getBlock());
        // probe writes rotation and sneak into the live player because BlockPlaceContext reads
        // them from it; these originals are put back in the finally block.
        float origYaw = player.getYRot();
        float origPitch = player.getXRot();
        boolean realSneak = player.isShiftKeyDown();
        boolean hints = PlaceHints.available(mc, desired);
        // Hanging signs choose wall or ceiling variant by look, so they keep the look sweep even with hints.
        boolean variantByLook = stack.getItem() instanceof HangingSignItem;
        // The current look always comes first. faceOnly or hints drop the rotation sweep only for
        // FACING or ORIENTATION blocks, as candidateLooks decides.
        List<PlacementSolver.Look> looks = candidateLooks(origYaw, origPitch, desired, faceOnly || (hints && !variantByLook));
        try {
            // Self-clicks are tried only when no real support gave an acceptable result.
            Solution best = probe(mc, player, block, desired, stack, looks, realSupports(level, target), target, hints);
            if (best != null) {
                return best;
            }
            player.setShiftKeyDown(realSneak);
            if (ConfigManager.get().assistAngelPlacement && PolicyRules.allows(PolicyFeature.ANGEL_PLACEMENT)) {
                return probe(mc, player, block, desired, stack, looks, selfClicks(target), target, hints);
            }
            // Without angel placement, clicking the target itself is only tried when it is a liquid click.
            if (!PlaceTargeter.liquidClick(level, target)) {
                return null;
            }
            return probe(mc, player, block, desired, stack, looks, selfClicks(target), target, hints);
        } finally {
            player.setYRot(origYaw);
            player.setXRot(origPitch);
            player.setShiftKeyDown(realSneak);
        }
    }

    /**
     * Walks {@code candidates} × hit points × {@code looks}, scoring each resulting state against
     * {@code desired} and stopping at the first perfect match. Results with a heavy mismatch are
     * rejected.
     */
    private static Solution probe(Minecraft mc, LocalPlayer player, Block block, BlockState desired,
            ItemStack stack, List<PlacementSolver.Look> looks, List<PlacementSolver.Candidate> candidates, BlockPos target, boolean hints) {
        Level level = mc.level;
        boolean realSneak = player.isShiftKeyDown();
        Solution best = null;
        int bestScore = Integer.MAX_VALUE;
        for (PlacementSolver.Candidate cand : candidates) {
            Direction clickedFace = cand.face();
            if (!faceAllowed(stack, desired, clickedFace)) {
                continue;
            }
            BlockPos support = cand.support();
            if (!PrintReach.canClick(player, support)) {
                continue;
            }
            // Supports that consume a right-click need sneaking and are slightly penalised.
            boolean interactive = !cand.selfClick()
                    && Interactions.consumesUse(level, support, level.getBlockState(support));
            int interactPenalty = interactive ? 3 : 0;
            // Sneaking makes the click place rather than use the support; a real sneak is kept on
            // for every candidate.
            player.setShiftKeyDown(realSneak || interactive);
            for (Vec3 hitVec : faceHitPoints(support, clickedFace)) {
                BlockHitResult hit = new BlockHitResult(hitVec, clickedFace, support, false);
                for (Look look : looks) {
                    player.setYRot(look.yaw());
                    player.setXRot(look.pitch());
                    // Built after the rotation is set, because the context captures the player's
                    // look and sneak at this point.
                    BlockPlaceContext ctx = new BlockPlaceContext(player, InteractionHand.MAIN_HAND, stack, hit);
                    // Clicks that resolve to a different position than target are dropped, as are
                    // clicks the context refuses.
                    if (!ctx.canPlace() || !ctx.getClickedPos().equals(target)) {
                        continue;
                    }
                    BlockState got = stack.getItem() instanceof HangingSignItem
                            ? hangingSignFor(block, ctx)
                            : stateFor(block, ctx);
                    // A different block, such as the standing variant when the wall one is wanted,
                    // is never accepted.
                    if (got == null || got.getBlock() != block) {
                        continue;
                    }
                    boolean hinted = false;
                    if (hints) {
                        BlockState hintedState = PlaceHints.apply(got, desired);
                        // A hinted state that cannot survive is discarded and the unhinted state
                        // is scored instead.
                        if (hintedState.canSurvive(level, target)) {
                            // Also marked hinted when hints leave the state unchanged but desired
                            // sets one, since the placement still depends on them.
                            hinted = hintedState != got || PlaceHints.setsAny(desired);
                            got = hintedState;
                        }
                    }
                    // One light difference on an interactive support with a rotated look scores 1
                    // + 3 + 1 = 5.
                    int score = mismatch(got, desired) + interactPenalty + look.cost();
                    // Strictly less, so on ties the first tried wins: current look, then centre
                    // hit point, then SUPPORT_ORDER.
                    if (score < bestScore) {
                        bestScore = score;
                        best = new Solution(hit, look.yaw(), look.pitch(), look.needRotate(), hinted);
                        // Zero is reached only by an exact match with no rotation and no
                        // interactive support.
                        if (bestScore == 0) {
                            return best;
                        }
                    }
                }
            }
        }
        return bestScore < HEAVY_PENALTY ? best : null;
    }

    /** Blocks whose placement already threw, so each is only logged once. */
    private static final Set<Block> THREW = ConcurrentHashMap.newKeySet();

    /**
     * Mirrors a hanging sign item's wall/ceiling choice: walks the nearest looking directions,
     * skipping DOWN, and returns the ceiling variant for UP or the wall variant otherwise, whichever
     * first can survive at the clicked position.
     */
    private static BlockState hangingSignFor(Block block, BlockPlaceContext ctx) {
        Identifier id = BuiltInRegistries.BLOCK.getKey(block);
        String path = id.getPath();
        // Works from either variant: "oak_wall_hanging_sign" and "oak_hanging_sign" both give
        // ceiling "oak_hanging_sign" and wall "oak_wall_hanging_sign".
        String ceilingPath = path.replace("_wall_hanging_sign", "_hanging_sign");
        Block ceiling = BuiltInRegistries.BLOCK.getValue(Identifier.fromNamespaceAndPath(id.getNamespace(), ceilingPath));
        Block wall = BuiltInRegistries.BLOCK.getValue(Identifier.fromNamespaceAndPath(id.getNamespace(),
                ceilingPath.replace("_hanging_sign", "_wall_hanging_sign")));
        // Computed once and reused for every horizontal looking direction.
        BlockState wallState = stateFor(wall, ctx);
        for (Direction direction : ctx.getNearestLookingDirections()) {
            if (direction != Direction.DOWN) {
                BlockState candidate = direction == Direction.UP ? stateFor(ceiling, ctx) : wallState;
                if (candidate != null && candidate.canSurvive(ctx.getLevel(), ctx.getClickedPos())) {
                    return candidate;
                }
            }
        }
        // No surviving variant; probe skips this click.
        return null;
    }

    /**
     * Asks the block how this click would place it. A throw means this click yields nothing; it is
     * logged once per block and the other clicks are still tried.
     */
    private static BlockState stateFor(Block block, BlockPlaceContext ctx) {
        try {
            return block.getStateForPlacement(ctx);
        } catch (RuntimeException e) {
            if (THREW.add(block)) {
                Buildprint.LOGGER.warn("{} failed when asked how one click would place it; BuildPrint tries the other clicks",
                        BuiltInRegistries.BLOCK.getKey(block), e);
            }
            return null;
        }
    }

    /** Clickable faces of non-air, non-replaceable, non-pending blocks around `target`. */
    private static List<PlacementSolver.Candidate> realSupports(Level level, BlockPos target) {
        List<PlacementSolver.Candidate> res = new ArrayList<>(SUPPORT_ORDER.length);
        for (Direction toSupport : SUPPORT_ORDER) {
            BlockPos support = target.relative(toSupport);
            BlockState supportState = level.getBlockState(support);
            // Air, replaceable blocks and positions PendingBlocks reports cannot serve as
            // something to click.
            if (supportState.isAir() || supportState.canBeReplaced() || PendingBlocks.isPending(level, support)) {
                continue;
            }
            // The face turned toward target is clicked: a support below is clicked on its UP face.
            res.add(new PlacementSolver.Candidate(support, toSupport.getOpposite(), false));
        }
        return res;
    }

    /** Clicks on the faces of `target` itself. */
    private static List<PlacementSolver.Candidate> selfClicks(BlockPos target) {
        List<PlacementSolver.Candidate> res = new java.util.ArrayList<>(SUPPORT_ORDER.length);
        for (Direction toSupport : SUPPORT_ORDER) {
            // Every face of target itself; probe keeps these only when the click resolves to
            // target.
            res.add(new PlacementSolver.Candidate(target, toSupport.getOpposite(), true));
        }
        return res;
    }

    /** Skips clicked faces that cannot produce the desired variant of the block. */
    private static boolean faceAllowed(ItemStack stack, BlockState desired, Direction clickedFace) {
        if (DebugFlags.useVanillaFastPaths()
                && desired.getBlock() instanceof LanternBlock
                && desired.hasProperty(LanternBlock.HANGING)) {
            // A hanging lantern only from the underside of a block above, a standing one only from
            // a top face.
            return desired.getValue(LanternBlock.HANGING) ? clickedFace == Direction.DOWN : clickedFace == Direction.UP;
        }
        // Hanging signs choose their variant by look, so any face is allowed.
        if (stack.getItem() instanceof HangingSignItem) {
            return true;
        }
        // Standing variant only from the top; wall variant from the face matching its facing, or any horizontal face.
        if (stack.getItem() instanceof StandingAndWallBlockItem wallItem) {
            // The item's own block is the standing variant, placed only on a top face.
            if (desired.getBlock() == wallItem.getBlock()) {
                return clickedFace == Direction.UP;
            }
            if (desired.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
                // The wall variant faces the clicked face, so only that face can give the wanted
                // facing.
                return clickedFace == desired.getValue(BlockStateProperties.HORIZONTAL_FACING);
            }
            return clickedFace.getAxis().isHorizontal();
        }
        return true;
    }

    /**
     * The aims to try, the player's current one (free) first. With auto-rotate allowed, the four
     * cardinal yaws, straight up and straight down follow, plus 16 yaw steps for rotation-16 blocks
     * and the vertical aims on each cardinal yaw for orientation blocks.
     */
    private static List<PlacementSolver.Look> candidateLooks(float yaw, float pitch, BlockState desired, boolean faceOnly) {
        // Seven covers the current aim plus the six fixed ones; rotation and orientation aims grow
        // the list.
        List<PlacementSolver.Look> looks = new ArrayList<>(7);
        looks.add(new PlacementSolver.Look(yaw, pitch, false, 0));
        if (faceOnly
                && (desired.hasProperty(BlockStateProperties.FACING)
                || desired.hasProperty(BlockStateProperties.ORIENTATION))) {
            return looks;
        }
        // Without auto-rotate only the player's own aim is tried, and every result has needRotate
        // false.
        if (!ConfigManager.get().assistAutoRotate || !PolicyRules.allows(PolicyFeature.AUTO_ROTATE)) {
            return looks;
        }
        looks.add(new PlacementSolver.Look(0f, 0f, true, 1));
        looks.add(new PlacementSolver.Look(90f, 0f, true, 1));
        looks.add(new PlacementSolver.Look(180f, 0f, true, 1));
        looks.add(new PlacementSolver.Look(-90f, 0f, true, 1));
        // Pitch -90 looks straight up and 90 straight down, on the player's current yaw.
        looks.add(new PlacementSolver.Look(yaw, -90f, true, 1));
        looks.add(new PlacementSolver.Look(yaw, 90f, true, 1));
        // Rotation-16 blocks: every 22.5 degree yaw step; ceiling hanging signs also with an upward pitch.
        if (desired.hasProperty(BlockStateProperties.ROTATION_16)) {
            for (int seg = 0; seg < 16; seg++) {
                // seg 4 gives yaw 90, seg 8 gives 180.
                looks.add(new PlacementSolver.Look(seg * 22.5f, 0f, true, 1));
                if (desired.getBlock() instanceof CeilingHangingSignBlock) {
                    // At pitch -60 the upward part of the look (about 0.87) outweighs the
                    // horizontal part (0.5), so UP is the nearest looking direction and the
                    // ceiling variant is chosen.
                    looks.add(new PlacementSolver.Look(seg * 22.5f, -60f, true, 1));
                }
            }
        }
        // Orientation combines a vertical and a horizontal direction: try up and down on each cardinal yaw.
        if (desired.hasProperty(BlockStateProperties.ORIENTATION)) {
            for (float angle : new float[]{0f, 90f, 180f, -90f}) {
                looks.add(new PlacementSolver.Look(angle, -90f, true, 1));
                looks.add(new PlacementSolver.Look(angle, 90f, true, 1));
            }
        }
        return looks;
    }

    /** Hit points on a face: the centre first, then the four quadrant centres. */
    private static List<Vec3> faceHitPoints(BlockPos support, Direction clickedFace) {
        List<Vec3> res = new ArrayList<>(5);
        // Centre first so it wins ties; the quadrant points at 0.25 and 0.75 reach both halves of
        // the face for blocks whose half depends on the hit point.
        res.add(facePoint(support, clickedFace, 0.5, 0.5));
        for (double u : new double[]{0.25, 0.75}) {
            for (double v : new double[]{0.25, 0.75}) {
                res.add(facePoint(support, clickedFace, u, v));
            }
        }
        return res;
    }

    private static Vec3 facePoint(BlockPos support, Direction clickedFace, double u, double v) {
        double x = support.getX();
        double y = support.getY();
        double z = support.getZ();
        Direction.Axis axis = clickedFace.getAxis();
        // Positive faces lie on the far side: the EAST face of x = 10 is at x = 11.0, the WEST
        // face at x = 10.0.
        double fixed = clickedFace.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1.0 : 0.0;
        return switch (axis) {
            case X -> new Vec3(x + fixed, y + u, z + v);
            case Y -> new Vec3(x + u, y + fixed, z + v);
            case Z -> new Vec3(x + u, y + v, z + fixed);
        };
    }

    /**
     * Distance between the state a click would leave and the one asked for: {@link #HEAVY_PENALTY}
     * per differing {@link #HEAVY} property, 1 per other difference. 0 means an exact match.
     */
    private static int mismatch(BlockState got, BlockState desired) {
        int score = 0;
        boolean fast = DebugFlags.useVanillaFastPaths();
        for (Property<?> prop : desired.getProperties()) {
            // Properties the result lacks are skipped entirely and add nothing to the score.
            if (!got.hasProperty(prop) || got.getValue(prop).equals(desired.getValue(prop))) {
                continue;
            }
            // A desired double slab only counts as a light mismatch.
            if (fast && prop == SlabBlock.TYPE && desired.getValue(SlabBlock.TYPE) == SlabType.DOUBLE) {
                score += 1;
                continue;
            }
            // For a desired double chest only a single result counts, and only lightly.
            if (fast && prop == BlockStateProperties.CHEST_TYPE
                    && desired.getValue(BlockStateProperties.CHEST_TYPE) != ChestType.SINGLE) {
                // A desired LEFT with a RIGHT result adds 0; only a SINGLE result adds 1.
                score += got.getValue(BlockStateProperties.CHEST_TYPE) == ChestType.SINGLE ? 1 : 0;
                continue;
            }
            // A fence gate facing the opposite way only counts as a light mismatch.
            if (fast && prop == BlockStateProperties.HORIZONTAL_FACING
                    && desired.getBlock() instanceof FenceGateBlock
                    && got.getValue(BlockStateProperties.HORIZONTAL_FACING) == desired.getValue(BlockStateProperties.HORIZONTAL_FACING).getOpposite()) {
                score += 1;
                continue;
            }
            score += HEAVY.contains(prop.getName()) ? HEAVY_PENALTY : 1;
        }
        // A heavy mismatch that looks the same as the desired state only counts lightly.
        if (!fast && score >= HEAVY_PENALTY && ModelSymmetry.visuallyEqual(got, desired)) {
            return 1;
        }
        return score;
    }
}
