/*
 * Turns a placed cauldron into the wanted one step by step. Block states become CauldronPlan
 * states, the items on hand become a Carried snapshot, and the planned action picks which item to
 * equip and use on the cauldron's top. can checks that a step exists; apply takes that step and
 * then schedules a resync, so the next call sees the result and plans the following step.
 */
package com.brivezo.client.assist;

import com.brivezo.compat.SwingCompat;

import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.block.AbstractCauldronBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Works a cauldron up and down one step at a time as the build needs. */
final class CauldronFill {
    private CauldronFill() {}

    /** True when both states are cauldrons and the carried items allow a next step. */
    static boolean can(Minecraft mc, BlockState placed, BlockState desired) {
        if (mc.player == null) return false;
        if (!(placed.getBlock() instanceof AbstractCauldronBlock)
                || !(desired.getBlock() instanceof AbstractCauldronBlock)) return false;
        return CauldronPlan.next(state(placed), state(desired), carried(mc.player)) != null;
    }

    /** Takes one step toward the desired state and schedules a resync of the position. */
    static void apply(Minecraft mc, BlockPos pos, BlockState desired) {
        LocalPlayer player = mc.player;
        // The current state is read from the level rather than passed in, so each call plans from
        // what is there now.
        if (player == null || mc.level == null || mc.gameMode == null) return;
        CauldronPlan.Act act = CauldronPlan.next(state(mc.level.getBlockState(pos)), state(desired),
                carried(player));
        if (act == null) return;
        Predicate<ItemStack> fits = fits(act);
        // No step is taken when nothing fitting could be equipped; equip also receives a fresh
        // stack of the action's item.
        if (!HeldMatch.equip(mc, player, fits, creative(act))) return;
        // Aims at the centre of the top face, which is the block centre plus half a block up.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos).add(0, 0.5, 0),
                Direction.UP, pos, false);
        // Sneaking is dropped for the click, since sneaking with an item in hand would skip the
        // cauldron's own use.
        Sneak.without(player, () -> SwingCompat.afterClick(player, InteractionHand.MAIN_HAND,
                mc.gameMode.useItemOn(player, InteractionHand.MAIN_HAND, hit)));
        // Runs after every click, whatever its result, once an item has been equipped.
        AssistSync.schedule(mc, pos);
    }

    /**
     * Water and powder snow keep their level of 1-3, and lava is always full, so it counts as 3.
     * Every other state, a plain cauldron included, maps to EMPTY.
     */
    static CauldronPlan.State state(BlockState s) {
        if (s.is(Blocks.WATER_CAULDRON))
            return new CauldronPlan.State(CauldronPlan.Kind.WATER, s.getValue(LayeredCauldronBlock.LEVEL));
        if (s.is(Blocks.POWDER_SNOW_CAULDRON))
            return new CauldronPlan.State(CauldronPlan.Kind.SNOW, s.getValue(LayeredCauldronBlock.LEVEL));
        if (s.is(Blocks.LAVA_CAULDRON)) return new CauldronPlan.State(CauldronPlan.Kind.LAVA, 3);
        return CauldronPlan.State.EMPTY;
    }

    /**
     * Records only whether each item is on hand, not how many; the plan gets just these six flags.
     */
    private static CauldronPlan.Carried carried(LocalPlayer p) {
        return new CauldronPlan.Carried(
                HeldMatch.has(p, s -> s.is(Items.WATER_BUCKET)),
                HeldMatch.has(p, CauldronFill::waterBottle),
                HeldMatch.has(p, s -> s.is(Items.GLASS_BOTTLE)),
                HeldMatch.has(p, s -> s.is(Items.BUCKET)),
                HeldMatch.has(p, s -> s.is(Items.LAVA_BUCKET)),
                HeldMatch.has(p, s -> s.is(Items.POWDER_SNOW_BUCKET)));
    }

    /**
     * Only a potion whose contents are the water potion counts; other potions, and potions without
     * contents, do not.
     */
    private static boolean waterBottle(ItemStack s) {
        if (!s.is(Items.POTION)) return false;
        PotionContents c = s.get(DataComponents.POTION_CONTENTS);
        return c != null && c.is(water());
    }

    private static Holder<Potion> water() {
        // Throws when the registry has no water potion.
        return BuiltInRegistries.POTION.get(Identifier.withDefaultNamespace("water")).orElseThrow();
    }

    /**
     * Each action's test is the same one carried() uses for that item.
     */
    private static Predicate<ItemStack> fits(CauldronPlan.Act act) {
        return switch (act) {
            case WATER_BUCKET -> s -> s.is(Items.WATER_BUCKET);
            case WATER_BOTTLE -> CauldronFill::waterBottle;
            case GLASS_BOTTLE -> s -> s.is(Items.GLASS_BOTTLE);
            case EMPTY_BUCKET -> s -> s.is(Items.BUCKET);
            case LAVA_BUCKET -> s -> s.is(Items.LAVA_BUCKET);
            case SNOW_BUCKET -> s -> s.is(Items.POWDER_SNOW_BUCKET);
        };
    }

    /**
     * A new stack of the action's item; for the bottle, this is a potion holding water.
     */
    private static ItemStack creative(CauldronPlan.Act act) {
        return switch (act) {
            case WATER_BUCKET -> new ItemStack(Items.WATER_BUCKET);
            case WATER_BOTTLE -> PotionContents.createItemStack(Items.POTION, water());
            case GLASS_BOTTLE -> new ItemStack(Items.GLASS_BOTTLE);
            case EMPTY_BUCKET -> new ItemStack(Items.BUCKET);
            case LAVA_BUCKET -> new ItemStack(Items.LAVA_BUCKET);
            case SNOW_BUCKET -> new ItemStack(Items.POWDER_SNOW_BUCKET);
        };
    }
}
