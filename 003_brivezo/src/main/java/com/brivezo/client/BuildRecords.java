package com.brivezo.client;

import com.brivezo.client.paste.PasteService;
import com.brivezo.client.render.GatherHud;
import com.brivezo.schematic.BuildRecord;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.SchematicManager;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Decides who a placement belongs to - a printer, a paste or the hand -
 * and records it with the build, and records the time spent actively
 * working on unfinished builds nearby. {@link #byPrinter} is called from
 * outside when a printer asks for a cell; everything else is read from
 * state on the client tick.
 */
public final class BuildRecords {
	private BuildRecords() {
	}

	/** Active time is recorded once a second. */
	private static final int EVERY_TICKS = 20;
	/** A printer's claim on a cell lasts five seconds. A claim is used up
	 * when a placement lands on its cell; expired ones are swept on the
	 * tick. */
	private static final int PRINTER_CLAIM_TICKS = 100;
	private static final Long2IntOpenHashMap PRINTER_CLAIMS = new Long2IntOpenHashMap();
	private static int ticks;

	/** Tells whether the player's own placements look like building. */
	private static final BuildPace PACE = new BuildPace();

	/** The use key held within this long of a placement means the hand
	 * laid it. 20 ticks is ~1s. */
	private static final int USE_TICKS = 20;
	/**
	 * This starts one tick beyond the window, so at tick 0 the gap is 21 and no placement counts
	 * as by hand with the use key until the key is pressed.
	 */
	private static int lastUse = -(USE_TICKS + 1);

	/** Placements within this long after a paste was busy count as the
	 * paste's. */
	private static final int PASTE_TAIL_TICKS = 100;
	private static int pasteUntil = -1;

	/** A minute without moving, turning or placing is idle, and idle time
	 * is not recorded. */
	private static final int IDLE_TICKS = 20 * 60;
	/** Last tick the player moved or turned. */
	private static int lastInput = -IDLE_TICKS;
	/** Last tick a block was placed in a build. */
	private static int lastBlock = -IDLE_TICKS;

	private static double lastX, lastY, lastZ;
	private static float lastYaw, lastPitch;

	/** A printer asked for this cell's block. The request is not the
	 * placement: it may never come. */
	public static void byPrinter(BlockPos pos) {
		// The stored value is the last tick the claim holds. A later claim on the same cell
		// replaces the earlier one.
		if (pos != null) PRINTER_CLAIMS.put(pos.asLong(), ticks + PRINTER_CLAIM_TICKS);
	}

	/** A block was placed in this build; records it with its source. */
	public static void placed(LoadedSchematic loaded, BlockPos pos, BlockState state) {
		// -1 when no printer claimed the cell.
		long key = pos.asLong();
		int claim = PRINTER_CLAIMS.getOrDefault(key, -1);
		BuildRecord.Source source;
		// A cell with no claim gives -1, which is always below ticks, since ticks never goes below
		// 0.
		if (claim >= ticks) {
			// The claim is used up, so a second placement on the same cell is not credited to the
			// printer.
			PRINTER_CLAIMS.remove(key);
			source = BuildRecord.Source.PRINTER;
		} else if (pasteUntil >= ticks) {
			source = BuildRecord.Source.PASTE;
		} else {
			source = BuildRecord.Source.HAND;
		}

		// Every source counts as activity, so a printer or paste running alone also keeps the time
		// from being idle.
		lastBlock = ticks;

		// Only printer placements and hand placements with the use key
		// recently held feed the pace.
		boolean aware = source == BuildRecord.Source.PRINTER
				|| (source == BuildRecord.Source.HAND && ticks - lastUse <= USE_TICKS);
		if (aware && PACE.placed(System.nanoTime())) {
			GatherHud.PANEL.busy();
		}

		loaded.record().placed(source,
				BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString(),
				System.currentTimeMillis());
	}

	public static void tick(Minecraft mc) {
		// Ticks advance even without a world, so claim and tail expiry keep moving.
		ticks++;
		if (mc.player == null || mc.level == null) return;

		if (PasteService.busy()) pasteUntil = ticks + PASTE_TAIL_TICKS;
		if (mc.options.keyUse.isDown()) lastUse = ticks;

		// Any movement or turn counts as input.
		LocalPlayer me = mc.player;
		if (me.getX() != lastX || me.getY() != lastY || me.getZ() != lastZ
				|| me.getYRot() != lastYaw || me.getXRot() != lastPitch) {
			lastInput = ticks;
			lastX = me.getX();
			lastY = me.getY();
			lastZ = me.getZ();
			lastYaw = me.getYRot();
			lastPitch = me.getXRot();
		}

		if (ticks % EVERY_TICKS != 0) return;
		// Claims that never saw a placement are dropped here once past their last tick.
		PRINTER_CLAIMS.values().removeIf(until -> until < ticks);

		// Idle time is not recorded.
		if (ticks - Math.max(lastInput, lastBlock) > IDLE_TICKS) return;
		String dim = mc.level.dimension().identifier().toString();
		long now = System.currentTimeMillis();
		for (LoadedSchematic loaded : SchematicManager.snapshot()) {
			if (!loaded.isVisible()) continue;
			if (loaded.dimension() != null && !loaded.dimension().equals(dim)) continue;
			if (!BuildCompletion.near(mc, loaded)) continue;

			// Only builds left to do.
			if (BuildCompletion.done(loaded) == BuildCompletion.Done.NO) {
				// One second per sample, matching EVERY_TICKS at 20 ticks a second.
				loaded.record().active(now, 1000L);
			}
		}
	}

	/** Forgets printer claims, the pace and the paste tail when leaving a
	 * world. */
	public static void onLeave() {
		PRINTER_CLAIMS.clear();
		PACE.reset();
		pasteUntil = -1;
	}
}
