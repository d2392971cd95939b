package com.brivezo.client.assist;

import com.brivezo.DebugFlags;
import com.brivezo.config.ConfigManager;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FlowerPotBlock;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The adjust paths of the assist: turning the block already in place into the desired state, or
 * applying a finishing item.
 */
final class AssistAdjust {

	private AssistAdjust() {}

	/**
	 * True when {@code placed} can become {@code desired} without breaking it - a Create finish, a
	 * transform that lands on desired, a plant filling the pot, a cauldron fill, the missing
	 * bone-meal growth, or the generic adjuster.
	 */
	static boolean canAdjust(BlockState placed, BlockState desired) {
		return canAdjust(placed, desired, null);
	}

	/**
	 * As canAdjust(placed, desired), with {@code pos} naming the cell for the Create checks; a
	 * desired belt is adjustable only when it can be finished there.
	 */
	static boolean canAdjust(BlockState placed, BlockState desired, BlockPos pos) {
		Minecraft mc = Minecraft.getInstance();
		// A desired belt never reaches the generic checks. pos is null when called through the
		// two-argument overload.
		if (CreateBuilds.isBelt(desired)) return CreateBuilds.canFinishAt(mc, pos, placed, desired);
		if (CreateBuilds.canFinishAt(mc, pos, placed, desired)) return true;
		if (transform(Minecraft.getInstance(), placed, desired) != null) return true;
		if (fillsPot(placed, desired)) return true;
		if (CauldronFill.can(Minecraft.getInstance(), placed, desired)) return true;
		// Growth needed but no bone meal available makes the cell not adjustable; the generic
		// adjuster is not consulted.
		if (BoneMealSupport.mealsInPlace(placed, desired) > 0)
			return mc.player != null && BoneMealSupport.canGetBoneMeal(mc.player);
		return DebugFlags.useVanillaFastPaths()
				? BlockAdjuster.canAdjust(placed, desired)
				: GenericAdjuster.canAdjust(placed, desired);
	}

	/** The adjust router: transform, finishing item, then the generic swap guarded by item ownership. */
	static void adjust(Minecraft mc, BlockPos pos, BlockState desired) {
		if (mc.level != null) {
			// Belts and finishable Create cells are handled only by CreateBuilds.
			if (CreateBuilds.isBelt(desired) || CreateBuilds.canFinishAt(mc, pos, mc.level.getBlockState(pos), desired)) {
				// Re-checked so a desired belt that cannot be finished here is left untouched
				// rather than handed to the generic swap.
				if (CreateBuilds.canFinishAt(mc, pos, mc.level.getBlockState(pos), desired)) CreateBuilds.finish(mc, pos, desired);
				return;
			}
			BlockAdjuster.Transform tr = transform(mc, mc.level.getBlockState(pos), desired);
			// No return after a transform: each later check reads the cell again, so a finishing
			// item or the generic swap may still follow.
			if (tr != null) { BlockAdjuster.applyTransform(mc, pos, tr); }
			if (fillsPot(mc.level.getBlockState(pos), desired)) { BlockAdjuster.applyItem(mc, pos, potPlant(desired)); return; }
			// Sign text finish, when sign writing is enabled.
			if (mc.level.getBlockState(pos).getBlock() instanceof SignBlock
					&& ConfigManager.get().assistWriteSigns) {
				PlaceTargeter.Target tgt = PlaceTargeter.buildableAt(mc, pos);
				if (SignFinish.wants(mc, pos, tgt)) { SignFinish.step(mc, pos, tgt); return; }
			}
			if (CauldronFill.can(mc, mc.level.getBlockState(pos), desired)) { CauldronFill.apply(mc, pos, desired); return; }
			// A block that grows in place toward the desired state gets bone meal.
			if (BoneMealSupport.mealsInPlace(mc.level.getBlockState(pos), desired) > 0) { BoneMealSupport.afterPlace(mc, pos, desired); return; }
			// When the adjust needs an item, bail unless it can be equipped.
			Item need = StackClicks.item(mc.level.getBlockState(pos), desired);
			if (need != null && (mc.player == null || !PlaceExecutor.equip(mc, mc.player, need))) { return; }
		}
		// Also reached when mc.level is null, skipping every cell-specific route above.
		if (DebugFlags.useVanillaFastPaths()) BlockAdjuster.adjust(mc, pos, desired); else GenericAdjuster.adjust(mc, pos, desired);
		// A grown variant may still need bone meal on top of the adjusted block.
		BoneMealSupport.afterPlace(mc, pos, desired);
	}

	/** The plant a potted desired state needs in the pot, or null. */
	static Item potPlant(BlockState desired) {
		if (desired != null && desired.getBlock() instanceof FlowerPotBlock pot
				&& pot.getPotted() != Blocks.AIR) {
			Item plant = pot.getPotted().asItem();
			// A potted block whose plant has no item yields null, so fillsPot is false for it.
			return plant == Items.AIR ? null : plant;
		}
		return null;
	}

	/** True when an empty pot is placed and the player can get the plant to fill it. */
	static boolean fillsPot(BlockState placed, BlockState desired) {
		Minecraft mc = Minecraft.getInstance();
		Item plant = potPlant(desired);
		return plant != null && placed.is(Blocks.FLOWER_POT) && mc.player != null && BlockAdjuster.canGetItem(mc.player, plant);
	}

	/** A blockstate transform from {@code placed} toward {@code desired}, or null without a player. */
	private static BlockAdjuster.Transform transform(Minecraft mc, BlockState placed, BlockState desired) {
		return mc.player == null ? null : BlockAdjuster.transformFor(mc.player, placed, desired);
	}
}
