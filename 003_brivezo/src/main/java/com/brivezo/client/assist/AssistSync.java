package com.brivezo.client.assist;

import com.brivezo.schematic.compare.DiffService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

/**
 * Settle-then-verify: re-diffs a cell a few ticks after a place or adjust click, giving the server
 * a moment to answer.
 *
 * <p>Scheduled on PlayerClock.
 */
public final class AssistSync {
	private AssistSync() {}

	/** Ticks after a click before the cell is re-diffed. */
	private static final int DELAY_TICKS = 3;

	/**
	 * due is a PlayerClock tick, not wall time.
	 */
	private record Pending(BlockPos pos, int due) {}
	private static final List<Pending> PENDING = new ArrayList<>();

	/** Schedules the cell for a re-diff once the delay has passed. */
	public static void schedule(Minecraft mc, BlockPos pos) {
		if (mc.player == null || mc.level == null) return;
		synchronized (PENDING) {
			PENDING.add(new Pending(pos.immutable(), PlayerClock.now(mc.player) + DELAY_TICKS));
		}
	}

	/** Client-tick driver: re-diffs the cells whose delay elapsed. */
	public static void tick(Minecraft mc) {
		if (mc.player == null || mc.level == null) return;
		int now = PlayerClock.now(mc.player);
		List<Pending> due = null;
		synchronized (PENDING) {
			if (PENDING.isEmpty()) return;
			Iterator<Pending> it = PENDING.iterator();
			// Due entries are taken out under the lock and diffed outside it, so schedule never
			// waits on a diff. now - due >= 0 stays correct if the clock wraps past
			// Integer.MAX_VALUE.
			while (it.hasNext()) { Pending p = it.next(); if (now - p.due() >= 0) { (due == null ? (due = new ArrayList<>()) : due).add(p); it.remove(); } }
		}
		if (due == null) return;
		for (Pending p : due) {
			// Each entry is already removed, so a failing diff is not retried; swallowing it lets
			// the other cells run.
			try { DiffService.onBlockChanged(mc.level, p.pos()); } catch (Throwable ignored) {}
		}
	}
}
