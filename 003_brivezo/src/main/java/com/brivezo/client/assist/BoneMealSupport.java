package com.brivezo.client.assist;

import com.brivezo.config.ConfigManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Bone meal and planting support for the assist: double plants grown from a smaller plant, blocks
 * whose age advances in place, and crops planted from a seed item.
 */
public final class BoneMealSupport {
	private BoneMealSupport() {}

	/** Grown double plant → the plant it is grown from with bone meal. */
	private static final Map<Block, Block> GROWN_FROM = Map.of(
			Blocks.TALL_GRASS, Blocks.SHORT_GRASS,
			Blocks.LARGE_FERN, Blocks.FERN,
			Blocks.TALL_SEAGRASS, Blocks.SEAGRASS);

	/** Blocks grown in place, by registry key: the state property that advances with bone meal. */
	private static final Map<String, String> GROWN_IN_PLACE = Map.of(
			"minecraft:shelf_mushroom", "age");

	/** Planted crops: the item whose placement plants the block. */
	private static final Map<Block, Item> PLANTED_FROM = Map.ofEntries(
			Map.entry(Blocks.WHEAT, Items.WHEAT_SEEDS),
			Map.entry(Blocks.CARROTS, Items.CARROT),
			Map.entry(Blocks.POTATOES, Items.POTATO),
			Map.entry(Blocks.BEETROOTS, Items.BEETROOT_SEEDS),
			Map.entry(Blocks.TORCHFLOWER_CROP, Items.TORCHFLOWER_SEEDS),
			Map.entry(Blocks.PITCHER_CROP, Items.PITCHER_POD),
			Map.entry(Blocks.MELON_STEM, Items.MELON_SEEDS),
			Map.entry(Blocks.PUMPKIN_STEM, Items.PUMPKIN_SEEDS),
			Map.entry(Blocks.SWEET_BERRY_BUSH, Items.SWEET_BERRIES),
			Map.entry(Blocks.COCOA, Items.COCOA_BEANS),
			Map.entry(Blocks.NETHER_WART, Items.NETHER_WART));

	/**
	 * Items that can place this block: the block's own item, the item of the plant it grows from,
	 * and the seed item of a planted crop.
	 */
	public static List<Item> placementItems(BlockState desired) {
		// The upper half of a grown or planted double plant is not placed on its own.
		if (isGrownUpperHalf(desired)) return List.of();
		List<Item> res = new ArrayList<>(2);
		Item own = desired.getBlock().asItem();
		// Order is own item, then the grown-from plant, then the seed; the list is empty when none
		// exists.
		if (own != Items.AIR) res.add(own);
		Block plant = plantSource(desired);
		if (plant != null && plant.asItem() != Items.AIR) res.add(plant.asItem());
		Item seed = PLANTED_FROM.get(desired.getBlock());
		if (seed != null) res.add(seed);
		return res;
	}

	/** Plant a grown variant is grown from, or null (bone meal disabled, upper half, or not mapped). */
	static Block plantSource(BlockState desired) {
		// A grown variant has a source only while bone meal use is on, since the source can reach
		// it only by growing.
		if (!ConfigManager.get().assistUseBoneMeal || isUpperHalf(desired)) return null;
		return GROWN_FROM.get(desired.getBlock());
	}

	/** Seed item that plants the desired block, or null (not a planted crop / upper half). */
	static Item seedItem(BlockState desired) {
		if (isUpperHalf(desired)) return null;
		return PLANTED_FROM.get(desired.getBlock());
	}

	/** True for the upper half of a grown or planted double plant. */
	static boolean isGrownUpperHalf(BlockState desired) {
		Block b = desired.getBlock();
		// Only mapped plants count; other double-plant upper halves still report their own item in
		// placementItems.
		return isUpperHalf(desired)
				&& (GROWN_FROM.containsKey(b) || PLANTED_FROM.containsKey(b));
	}

	private static boolean isUpperHalf(BlockState st) {
		return st.hasProperty(DoublePlantBlock.HALF)
				&& st.getValue(DoublePlantBlock.HALF) == DoubleBlockHalf.UPPER;
	}

	/** True when the block above can be replaced, so the plant has room to grow. */
	static boolean hasRoomToGrow(Level level, BlockPos pos) {
		// Only the single cell directly above is checked.
		return level.getBlockState(pos.above()).canBeReplaced();
	}

	/**
	 * Applies bone meal after a placement or adjust when the block grows in place toward desired,
	 * or when its source plant sits there with room to grow.
	 */
	static void afterPlace(Minecraft mc, BlockPos pos, BlockState desired) {
		if (mc.player == null || mc.level == null) return;
		if (!ConfigManager.get().assistUseBoneMeal) return;
		// In-place growth takes precedence, and the return keeps this call to one bone meal.
		if (mealsInPlace(mc.level.getBlockState(pos), desired) > 0) {
			BlockAdjuster.applyItem(mc, pos, Items.BONE_MEAL);
			return;
		}
		Block plant = GROWN_FROM.get(desired.getBlock());
		// Applies only when the source plant already sits in the cell, never for the upper half.
		if (plant != null && !isUpperHalf(desired)
				&& mc.level.getBlockState(pos).is(plant) && hasRoomToGrow(mc.level, pos)) {
			BlockAdjuster.applyItem(mc, pos, Items.BONE_MEAL);
		}
	}

	/** Growth steps needed to turn {@code placed} into {@code desired} in place, or 0. */
	static int mealsInPlace(BlockState placed, BlockState desired) {
		// Different blocks give 0, so source-plant growth is never counted here.
		if (placed.getBlock() != desired.getBlock()) return 0;
		String key = BuiltInRegistries.BLOCK.getKey(desired.getBlock()).toString();
		String prop = GROWN_IN_PLACE.get(key);
		if (prop == null) return 0;
		Property<?> p = desired.getBlock().getStateDefinition().getProperty(prop);
		// A missing or non-integer property gives 0.
		if (!(p instanceof IntegerProperty ip)) return 0;
		int steps = desired.getValue(ip) - placed.getValue(ip);
		// Counts only when age is the sole difference and desired is ahead: placed with desired's
		// age must equal desired. Example: placed age 1, desired age 3, otherwise equal, gives 2;
		// placed age 3, desired 1 gives 0.
		return steps > 0 && placed.setValue(ip, desired.getValue(ip)).equals(desired) ? steps : 0;
	}

	/** True when bone meal use is enabled and the player can get bone meal. */
	static boolean canGetBoneMeal(Player player) {
		return ConfigManager.get().assistUseBoneMeal
				&& BlockAdjuster.canGetItem(player, Items.BONE_MEAL);
	}
}
