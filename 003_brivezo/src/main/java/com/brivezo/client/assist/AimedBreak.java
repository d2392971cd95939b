package com.brivezo.client.assist;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Aims a break at a specific face: while driving MultiPlayerGameMode#startDestroyBlock or
 * continueDestroyBlock, the crosshair (mc.hitResult) is temporarily pointed at that exact block
 * and face.
 */
public final class AimedBreak {

	private AimedBreak() {}

	/** Starts a break of {@code pos} from {@code face}, restoring the crosshair. */
	public static boolean start(Minecraft mc, BlockPos pos, Direction face) {
		HitResult prev = mc.hitResult;
		// The crosshair points at this exact cell and face for the call only; the finally restores
		// the previous hit result even when the call throws.
		mc.hitResult = new BlockHitResult(Vec3.atCenterOf(pos), face, pos.immutable(), false);
		try {
			return mc.gameMode.startDestroyBlock(pos, face);
		} finally {
			mc.hitResult = prev;
		}
	}

	/** Keeps an in-progress break going from {@code face}, restoring the crosshair. */
	public static boolean keep(Minecraft mc, BlockPos pos, Direction face) {
		HitResult prev = mc.hitResult;
		// Same temporary swap as start, so continued progress sees the same cell and face.
		mc.hitResult = new BlockHitResult(Vec3.atCenterOf(pos), face, pos.immutable(), false);
		try {
			return mc.gameMode.continueDestroyBlock(pos, face);
		} finally {
			mc.hitResult = prev;
		}
	}
}
