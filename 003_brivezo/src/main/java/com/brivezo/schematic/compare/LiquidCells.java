package com.brivezo.schematic.compare;

import com.brivezo.schematic.model.BlockStateRef;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BubbleColumnBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

// how a build's liquid cells compare against the world. flowing liquid is
// created by the game, so it is not in the required materials list.
//
// needs the loaded block registry (it reads a fluid's default state).
public final class LiquidCells {
	private LiquidCells() {}

	// a level other than 0 is a flow step
	public static boolean flowing(BlockStateRef ref) {
		String level = ref.properties().get("level");
		// The level is checked first, so ids without a flow level never reach the registry lookup.
		return level != null && !level.equals("0") && liquidId(ref.id());
	}

	// a level of 0, or no level at all, is a source
	public static boolean source(BlockStateRef ref) {
		String level = ref.properties().get("level");
		return (level == null || level.equals("0")) && liquidId(ref.id());
	}

	// water and lava are known by id; other namespaced ids are looked up in the
	// block registry, other minecraft ids are not liquids
	public static boolean liquidId(String id) {
		// Unnamespaced water and lava count too.
		if (id.equals("minecraft:water") || id.equals("minecraft:lava")
				|| id.equals("water") || id.equals("lava")) {
			return true;
		}
		// Only namespaced ids outside minecraft reach the registry; bare ids other than water and
		// lava are never liquids.
		if (!id.startsWith("minecraft:") && id.indexOf(':') >= 0) {
			return fluid(id) != null;
		}
		return false;
	}

	// memoized per id; Optional because ConcurrentHashMap rejects null values
	private static final Map<String, Optional<Fluid>> BY_ID = new ConcurrentHashMap<>();
	// block id of a bubble column
	static final String BUBBLE_COLUMN = "minecraft:bubble_column";

	// the fluid of a liquid block, or null when the id is not a liquid block at all
	public static Fluid fluid(String id) {
		// A failed or non-liquid lookup is memoized as empty too, so the registry is asked once
		// per id.
		return BY_ID.computeIfAbsent(id, blockId -> {
			try {
				Identifier identifier = Identifier.tryParse(blockId);
				Block block = identifier == null ? null
						: BuiltInRegistries.BLOCK.getOptional(identifier).orElse(null);
				// Only a LiquidBlock yields a fluid; any other block gives null, even one with a
				// fluid state.
				return Optional.ofNullable(block instanceof LiquidBlock
						? block.defaultBlockState().getFluidState().getType()
						: null);
			} catch (RuntimeException | LinkageError e) {
				// reading a block's default state can fail in more ways than a
				// RuntimeException; such an id counts as no liquid
				return Optional.empty();
			}
		}).orElse(null);
	}

	static CellStatus verdict(BlockStateRef source, BlockState world) {
		// Checked before the level, so a bubble column is judged even without a level property.
		if (BUBBLE_COLUMN.equals(source.id())) {
			return bubble(world.isAir(), world.getBlock() instanceof BubbleColumnBlock,
					world.getBlock() instanceof LiquidBlock
							&& world.getFluidState().isSource()
							&& world.getFluidState().getType().isSame(Fluids.WATER));
		}
		String level = source.properties().get("level");
		// Null means the liquid rules don't decide this cell: it has no level, or its id is no
		// liquid.
		if (level == null) return null;
		Fluid wanted = fluid(source.id());
		if (wanted == null) return null;
		boolean liquid = world.getBlock() instanceof LiquidBlock;
		boolean same = liquid && world.getFluidState().getType().isSame(wanted);
		if (!level.equals("0")) {
			// a flow step: a source or a block the liquid can't replace is in its way
			boolean inTheWay = !world.isAir() && !liquid && !world.canBeReplaced(wanted);
			// A source of any liquid in a flow cell counts as extra, whether or not it is the
			// wanted one.
			return flow(liquid && world.getFluidState().isSource(), inTheWay);
		}
		// the requirement is a source block
		return judge(false, world.isAir(), same, same && world.getFluidState().isSource());
	}

	// testable on plain values; the caller reads them from the loaded world
	static CellStatus flow(boolean worldSource, boolean inTheWay) {
		return worldSource || inTheWay ? CellStatus.EXTRA : CellStatus.UNKNOWN;
	}

	// also testable on plain values: air is missing, a water source is correct,
	// a bubble column or anything else is left undecided
	static CellStatus bubble(boolean worldAir, boolean worldColumn, boolean worldWaterSource) {
		if (worldAir) {
			return CellStatus.MISSING;
		} else if (worldColumn) {
			return null;
		} else if (worldWaterSource) {
			return CellStatus.CORRECT;
		}
		return null;
	}

	// testable on plain values; a flowing requirement is unknown
	static CellStatus judge(boolean flowing, boolean worldAir, boolean sameLiquid, boolean worldSource) {
		if (flowing) return CellStatus.UNKNOWN;
		if (worldAir) return CellStatus.MISSING;
		// The right liquid that isn't a source still owes the source block.
		if (sameLiquid) return worldSource ? CellStatus.CORRECT : CellStatus.MISSING;
		return null; // another block occupies the cell
	}
}
