package com.telrario.common.ghost;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public interface GhostCells {

	BlockState state(int x, int y, int z);

	int width();

	int height();

	int length();

	// Render-only cell conditions the BlockState can't carry. Zero and null mean none.

	default int flags(int x, int y, int z) {
		return 0;
	}

	default CompoundTag blockEntity(int x, int y, int z) {
		return null;
	}

	/**
	 * Bits returned by flags; several can be set at once.
	 */
	int HIDDEN = 1;
	int GROW = 1 << 1;
}
