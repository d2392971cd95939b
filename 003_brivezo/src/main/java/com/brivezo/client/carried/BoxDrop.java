package com.brivezo.client.carried;

import com.brivezo.client.BuildprintClient;
import com.brivezo.client.assist.AimedBreak;
import com.brivezo.client.assist.CarriedClicks;
import com.brivezo.client.assist.DestroyAssist;
import com.brivezo.client.assist.HotbarSlots;
import com.brivezo.client.policy.PolicyFeature;
import com.brivezo.client.policy.PolicyRules;
import com.brivezo.compat.SwingCompat;
import com.brivezo.config.ConfigManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CactusBlock;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.EndGatewayBlock;
import net.minecraft.world.level.block.EndPortalBlock;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The client steps of a shulker-box drop: placing the box, opening it, breaking it and walking
 * to the dropped item. The where comes from {@link BoxSpot}; this class touches the game
 * (block placement, use, attack, movement).
 */
final class BoxDrop {
    static final int SETTLE_TICKS = 3;
    static final int BREAK_TICKS = 160;
    static final int PICKUP_TICKS = 100;
    private static final double STEADY_SPEED = 0.08;
    static final int COLLECT_AFTER = 14;
    /** How far from the box a dropped box item is looked for. */
    private static final double COLLECT_RANGE = 4.0;
    /** Horizontal push per tick while walking to the dropped item. */
    private static final double STEP = 0.10;

    /** Where a box was put down, with the inventory state from before the placement. */
    record Placed(BlockPos pos, Direction face, Item box, int boxesBefore, int swappedFrom, int swappedInto, int held) {}

    private BoxDrop() {}

    /** Whether the walker may put a box down right now at all. */
    static boolean allowed(Minecraft mc) {
        LocalPlayer p = mc.player;
        if (p == null || mc.level == null || !ConfigManager.get().placeBoxesToEmpty) return false;
        return steady(p) && p.mayBuild() && !p.isSpectator();
    }

    /** On the ground and moving like it. */
    static boolean steady(LocalPlayer p) {
        Vec3 v = p.getDeltaMovement();
        // Horizontal speed must stay under 0.08 blocks per tick, compared squared to avoid a root.
        // For example, 0.06 and 0.05 give 0.0036 + 0.0025 = 0.0061, which is below 0.0064.
        return p.onGround()
                && !p.isFallFlying()
                && !p.getAbilities().flying
                && !p.isPassenger()
                && !p.isInWater()
                && !p.isInLava()
                && v.x * v.x + v.z * v.z < 0.08 * 0.08;
    }

    /** Puts the box from {@code slot} down if a safe place exists, or returns {@code null}. */
    static Placed place(Minecraft mc, LocalPlayer player, int slot) {
        ClientLevel level = mc.level;
        if (level == null) return null;
        // Mid-air placement needs both the config switch and the policy to allow it.
        boolean midAir = ConfigManager.get().assistAngelPlacement
                && PolicyRules.allows(PolicyFeature.ANGEL_PLACEMENT);
        AABB b = player.getBoundingBox();
        BlockPos feet = player.blockPosition();
        // The feet block and bounding box let BoxSpot reject cells the body overlaps and scan
        // around the feet.
        BoxSpot.Spot spot = BoxSpot.choose(world(level),
                new BoxSpot.Body(feet.getX(), feet.getY(), feet.getZ(),
                        b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ), midAir);
        if (spot == null) return null;

        Inventory inv = player.getInventory();
        Item box = inv.getItem(slot).getItem();
        // This count is taken before placing so that backInInventory can tell when the box has
        // come back.
        int before = count(inv, box);
        int held = inv.getSelectedSlot();

        int into = HotbarSlots.hold(mc, player, slot);
        // A negative slot means the box could not be brought into hand, and nothing is placed.
        if (into < 0) return null;

        // Slots 0-8 are the hotbar. Only a box taken from slots 9 and up counts as swapped in.
        int swappedFrom = slot < 9 ? -1 : slot;
        Direction face = direction(spot.face());
        BlockPos click = new BlockPos(spot.clickX(), spot.clickY(), spot.clickZ());
        // A supported click hits the clicked block's face, half a block from its centre towards
        // the target. A mid-air click hits the centre of the empty target cell itself.
        Vec3 at = spot.midAir() ? Vec3.atCenterOf(click) : Vec3.atCenterOf(click).relative(face, 0.5);
        CarriedClicks.place(mc, player, new BlockHitResult(at, face, click, false));
        // The position stored is the box's own cell, not the clicked block.
        return new Placed(new BlockPos(spot.x(), spot.y(), spot.z()), face, box, before, swappedFrom, into, held);
    }

    /** Whether a shulker box stands where the box was put down. */
    static boolean isBox(Minecraft mc, Placed p) {
        return mc.level != null && mc.level.getBlockState(p.pos()).getBlock() instanceof ShulkerBoxBlock;
    }

    /** Opens the box we put down by using it on its placed face. */
    static void open(Minecraft mc, LocalPlayer player, Placed p) {
        // The box is used on the face recorded at placement, at the centre of that face.
        CarriedClicks.use(mc, player,
                new BlockHitResult(Vec3.atCenterOf(p.pos()).relative(p.face(), 0.5), p.face(), p.pos(), false));
    }

    /**
     * Brings the fastest tool for the box into the hand and starts breaking it.
     *
     * @return the inventory slot the tool was swapped in from when it was outside the hotbar,
     *         or -1 otherwise
     */
    static int startBreaking(Minecraft mc, LocalPlayer player, Placed p) {
        // This assumes mc.level is non-null, as it was when the box was placed.
        BlockState state = mc.level.getBlockState(p.pos());
        Inventory inv = player.getInventory();
        int tool = DestroyAssist.fastestTool(mc, inv, state);
        int swapped = -1;
        // A tool already in the hotbar is only selected. Only a tool brought in from slot 9 or up
        // is reported.
        if (tool >= 0 && HotbarSlots.hold(mc, player, tool) >= 0 && tool >= 9) {
            swapped = tool;
        }
        AimedBreak.start(mc, p.pos(), p.face());
        SwingCompat.swing(player, InteractionHand.MAIN_HAND);
        return swapped;
    }

    /** Keeps the break going, swinging for every hit. */
    static void keepBreaking(Minecraft mc, LocalPlayer player, Placed p) {
        // Swinging happens only on ticks where keep reports a hit.
        if (AimedBreak.keep(mc, p.pos(), p.face())) {
            SwingCompat.swing(player, InteractionHand.MAIN_HAND);
        }
    }

    /** Nudges the player towards the nearest dropped box item, without stepping off an edge. */
    static void collect(Minecraft mc, LocalPlayer player, Placed p) {
        if (mc.level == null || !player.onGround()) return;
        ItemEntity nearest = null;
        // Items must lie within 4 blocks of the box, by the search area, and within 4 blocks of
        // the player, by this squared bound of 16.
        double best = COLLECT_RANGE * COLLECT_RANGE;
        AABB around = new AABB(p.pos()).inflate(COLLECT_RANGE);
        for (ItemEntity e : mc.level.getEntitiesOfClass(ItemEntity.class, around,
                i -> i.getItem().getItem() == p.box())) {
            double d = e.distanceToSqr(player);
            if (d < best) {
                best = d;
                nearest = e;
            }
        }
        // Items more than a block above or below are left, since walking flat cannot reach them.
        if (nearest == null || Math.abs(nearest.getY() - player.getY()) > 1.0) return;
        Vec3 to = new Vec3(nearest.getX() - player.getX(), 0.0, nearest.getZ() - player.getZ());
        // Pushing stops within 0.2 blocks horizontally, because 0.2 squared is 0.04.
        if (to.lengthSqr() < 0.04) return;
        Vec3 dir = to.normalize();
        // This probes the block half a block below the feet, 0.6 blocks ahead in the walking
        // direction.
        BlockPos ahead = BlockPos.containing(player.getX() + dir.x * 0.6, player.getY() - 0.5,
                player.getZ() + dir.z * 0.6);
        // No floor ahead: stay put rather than walk off.
        if (mc.level.getBlockState(ahead).getCollisionShape(mc.level, ahead).isEmpty()) return;
        // The push adds to the current motion rather than replacing it.
        player.setDeltaMovement(player.getDeltaMovement().add(dir.x * STEP, 0.0, dir.z * STEP));
    }

    /** Whether the inventory holds at least as many of the box item as before the placement. */
    static boolean backInInventory(LocalPlayer player, Placed p) {
        // The check uses >= because other pickups may have added more of the same item.
        return count(player.getInventory(), p.box()) >= p.boxesBefore();
    }

    static void leftBehind(Placed p) {
        say("buildprint.carried.box_left", p);
    }

    static void droppedAway(Placed p) {
        say("buildprint.carried.box_dropped", p);
    }

    private static void say(String key, Placed p) {
        BlockPos at = p.pos();
        BuildprintClient.VOICE.warn(key, at.getX(), at.getY(), at.getZ()).send();
    }

    private static int count(Inventory inv, Item box) {
        int n = 0;
        // Only slots 0-35 are counted: the hotbar and main inventory, not armour or offhand.
        for (int i = 0; i < 36; i++) {
            ItemStack s = inv.getItem(i);
            if (s.getItem() == box) n += s.getCount();
        }
        return n;
    }

    private static void select(Inventory inv, int slot) {
        inv.setSelectedSlot(slot);
    }

    private static Direction direction(BoxSpot.Face f) {
        return switch (f) {
            case UP -> Direction.UP;
            case DOWN -> Direction.DOWN;
            case NORTH -> Direction.NORTH;
            case SOUTH -> Direction.SOUTH;
            case WEST -> Direction.WEST;
            case EAST -> Direction.EAST;
        };
    }

    private static BoxSpot.World world(ClientLevel level) {
        // One mutable position is reused by every query, so queries must not run concurrently.
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        return new BoxSpot.World() {
            @Override public boolean empty(int x, int y, int z) {
                BlockState s = level.getBlockState(at.set(x, y, z));
                // A cell counts as empty only if it holds air, no fluid, and lies within build
                // height.
                return s.isAir() && s.getFluidState().isEmpty() && !level.isOutsideBuildHeight(at);
            }

            @Override public boolean open(int x, int y, int z) {
                return level.getBlockState(at.set(x, y, z)).getCollisionShape(level, at).isEmpty();
            }

            @Override public boolean support(int x, int y, int z) {
                BlockState s = level.getBlockState(at.set(x, y, z));
                // Replaceable blocks do not count as support, since placing would replace them
                // rather than click against them.
                return !s.isAir() && !s.canBeReplaced() && !s.getCollisionShape(level, at).isEmpty();
            }

            @Override public boolean danger(int x, int y, int z) {
                at.set(x, y, z);
                // Cells beyond build height count as danger, so the scan refuses near the world
                // limits.
                if (level.isOutsideBuildHeight(at)) return true;
                BlockState s = level.getBlockState(at);
                Block b = s.getBlock();
                // Fluids, fire, cactus, hoppers and portals all refuse the drop. Each of them can
                // destroy, pull in or carry off the dropped item, or hurt the player.
                return !s.getFluidState().isEmpty()
                        || b instanceof BaseFireBlock
                        || b instanceof CampfireBlock
                        || b instanceof CactusBlock
                        || b instanceof HopperBlock
                        || b instanceof NetherPortalBlock
                        || b instanceof EndPortalBlock
                        || b instanceof EndGatewayBlock;
            }
        };
    }
}
