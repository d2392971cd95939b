package com.brivezo.client;

import com.brivezo.client.contents.ItemsToFill;
import com.brivezo.client.entities.EntityStatus;
import com.brivezo.schematic.BuildRecord;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.compare.DiffCache;
import com.brivezo.schematic.compare.DiffScanner;
import com.brivezo.schematic.compare.SchematicDiff;
import com.brivezo.schematic.persistence.PlacementPersistence;
import com.brivezo.sync.SyncManager;
import com.telrario.common.feedback.Line;
import com.telrario.common.feedback.Tone;

import java.time.ZoneId;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.block.Block;

/**
 * Detects that a loaded schematic has been built and says so. Called from
 * the client tick; samples every {@value #EVERY_TICKS} ticks against the
 * diff cache.
 *
 * A build that was already complete when first seen is not announced:
 * "complete" has to mean "newly complete".
 */
public final class BuildCompletion {
	private BuildCompletion() {
	}

	/** Recheck once a second rather than every tick. */
	private static final int EVERY_TICKS = 20;
	/** How close to a build's box you have to be before hearing that it
	 * finished. */
	private static final int NEAR = 24;
	private static int ticks;

	/** What we last saw, per build. The placement version is part of it:
	 * moving or turning a build starts a new baseline. */
	private record Seen(int placement, boolean done, boolean said) {
	}

	private static final Map<Integer, Seen> SEEN = new HashMap<>();

	public static void tick(Minecraft mc) {
		// The counter advances before the player and level checks, so sampling keeps its
		// one-second cadence through loading screens.
		if (++ticks % EVERY_TICKS != 0 || mc.player == null || mc.level == null) return;
		String dim = mc.level.dimension().identifier().toString();

		Set<Integer> live = new HashSet<>();
		for (LoadedSchematic loaded : SchematicManager.snapshot()) {
			live.add(loaded.id());
			if (!loaded.isVisible()) continue;
			if (loaded.dimension() != null && !loaded.dimension().equals(dim)) continue;

			Done verdict = done(loaded);
			// An undecided sample leaves SEEN alone. It neither sets a baseline nor counts as an
			// edge.
			if (verdict == null) continue;
			boolean done = verdict != Done.NO;
			int placement = loaded.placement().version();
			Seen seen = SEEN.get(loaded.id());

			if (seen == null || seen.placement() != placement) {
				// The baseline. A build finished when we were not here must
				// not speak, and neither must a build that is merely found
				// and is not finished.
				SEEN.put(loaded.id(), new Seen(placement, done, false));
				continue;
			}
			// The event fires on every edge from not done to done, even far away or after an
			// announcement. Only the spoken announcement is limited to once.
			if (done && !seen.done()) BuildEvents.finished(loaded);

			// Speak once, on the edge to done, and only to players near the build.
			boolean say = done && !seen.done() && !seen.said() && near(mc, loaded);
			if (say) announce(loaded, verdict);
			// Once said, it stays said until the placement version changes, so breaking and
			// rebuilding does not announce again.
			SEEN.put(loaded.id(), new Seen(placement, done, seen.said() || say));
		}
		// Forget builds that were unloaded, or the next one with the same
		// id would inherit their history.
		SEEN.keySet().retainAll(live);
	}

	/** How a build stands against the world: {@code NO} is not finished,
	 * {@code EXACT} matches the schematic, {@code CHANGED} is complete but
	 * with differing or extra blocks. */
	enum Done {NO, CHANGED, EXACT}

	/**
	 * How a build stands, or null when it can't be told at the moment. In
	 * singleplayer, containers that still have to be opened hold the
	 * answer back rather than guess it.
	 */
	static Done done(LoadedSchematic loaded) {
		SchematicDiff diff = DiffCache.get(loaded);
		EntityStatus.Counts ents = EntityStatus.counts(loaded);
		Done verdict = verdict(diff.requiredTotal(), diff.placedTotal(), diff.missingTotal(),
				diff.wrongBlockTotal(), diff.wrongStateTotal(), diff.extraCount(), ents);

		// Items outrank completion: a full shell is not a finished build
		// while containers still have to be filled.
		ClientLevel level = Minecraft.getInstance().level;
		if (verdict != null && verdict != Done.NO && level != null) {
			ItemsToFill.Counts items = ItemsToFill.count(loaded, level);
			// In singleplayer, unopened containers give null, so nothing is decided. Otherwise the
			// verdict goes ahead on the fill count alone.
			if (items.toOpen() > 0 && Minecraft.getInstance().hasSingleplayerServer()) return null;
			verdict = withItems(verdict, items.toFill());
		}
		return verdict;
	}

	/** Shell complete means done unless items are still owed. */
	static Done withItems(Done verdict, int toFill) {
		// Null stays null. Any item still owed turns EXACT or CHANGED into NO.
		return verdict != null && toFill > 0 ? Done.NO : verdict;
	}

	/** The verdict from precomputed counts. */
	static Done verdict(long required, long placed, long missing, long wrongBlock,
	                    long wrongState, long extra, EntityStatus.Counts ents) {
		if (required <= 0) return null; // nothing to build
		// The four counts must cover every required cell before anything is decided. For example,
		// required 100 with placed 60, missing 0, wrongBlock 5 and wrongState 10 sums to 75, which
		// gives null.
		if (placed + missing + wrongBlock + wrongState < required) return null; // not looked yet
		// Missing blocks always answer no; otherwise at least half the
		// shell has to be there.
		if (missing > 0) return Done.NO;
		// Wrong-state cells count toward the half, but wrong-block cells do not. With required
		// 100, placed 40 and wrongState 10, (40+10)*2 = 100 is not below 100, so the check passes.
		if (((placed + wrongState) * 2) < required) return Done.NO;
		// Unknown entities hold the answer back; missing or wrong ones
		// answer no.
		if (ents.unknown() > 0) return null;
		if (ents.missing() > 0 || ents.wrong() > 0) return Done.NO;
		// EXACT needs every required cell placed and no extra blocks. Anything less that got this
		// far is CHANGED.
		boolean exact = placed >= required && extra == 0;
		return exact ? Done.EXACT : Done.CHANGED;
	}

	/** Whether the player is within {@value #NEAR} blocks of the build's
	 * box. */
	public static boolean near(Minecraft mc, LoadedSchematic loaded) {
		DiffScanner.WorldBounds box = DiffScanner.worldBounds(loaded);
		BlockPos p = mc.player.blockPosition();
		// The box bounds are inclusive and widened by NEAR on every axis, height included.
		return p.getX() >= box.minX() - NEAR && p.getX() <= box.maxX() + NEAR
				&& p.getY() >= box.minY() - NEAR && p.getY() <= box.maxY() + NEAR
				&& p.getZ() >= box.minZ() - NEAR && p.getZ() <= box.maxZ() + NEAR;
	}

	/** Say it now without waiting for the sampler. Unlike the sampled
	 * announcement, this plays the sound even for a mostly pasted build. */
	public static void announceNow(LoadedSchematic loaded) {
		Done verdict = done(loaded);
		// A verdict of NO or null is announced as EXACT. Only CHANGED keeps its own wording.
		announce(loaded, verdict == Done.CHANGED ? Done.CHANGED : Done.EXACT, true);
	}

	static void announce(LoadedSchematic loaded, Done verdict) {
		announce(loaded, verdict, false);
	}

	private static void announce(LoadedSchematic loaded, Done verdict, boolean force) {
		BuildRecord record = loaded.record();
		// A build mostly pasted still gets the title and the message, but
		// no sound unless forced.
		boolean quiet = !force && record.mostlyPasted();

		BuildprintClient.VOICE.title(
				Component.translatable("buildprint.complete.title").withStyle(ChatFormatting.GREEN),
				Component.literal(loaded.displayName()));
		if (!quiet) celebrate(loaded);

		// The button actions capture the id, not the object. They act on whatever is loaded under
		// that id when clicked, and do nothing once it is gone.
		int id = loaded.id();
		long differing = differing(loaded);
		MutableComponent message = verdict == Done.EXACT
				? Component.translatable("buildprint.complete.chat", loaded.displayName())
				: differing == 1
				? Component.translatable("buildprint.complete.changed.one", loaded.displayName())
				: Component.translatable("buildprint.complete.changed.many",
				loaded.displayName(), String.format(Locale.ROOT, "%,d", differing));
		for (RecordLine.Part part : RecordLine.parts(record, System.currentTimeMillis(), ZoneId.systemDefault()))
			message.append(" ").append(text(part));
		Line line = BuildprintClient.VOICE.line(Tone.INFO, message);

		if (verdict == Done.EXACT) {
			// An exact build hides itself; the button brings it back.
			loaded.setVisible(false);
			PlacementPersistence.saveCurrent();
			line.button("buildprint.complete.show", "buildprint.complete.show.tip", () -> {
				LoadedSchematic current = SchematicManager.get(id);
				if (current == null) return;
				current.setVisible(true);
				PlacementPersistence.saveCurrent();
			});
		} else {
			line.button("buildprint.complete.hide", "buildprint.complete.hide.tip", () -> {
				LoadedSchematic current = SchematicManager.get(id);
				if (current == null) return;
				current.setVisible(false);
				PlacementPersistence.saveCurrent();
			});
		}
		// Unloading is offered only for builds no sync session owns.
		if (SyncManager.sessionOwning(loaded) == null) {
			line.danger("buildprint.complete.unload", "buildprint.complete.unload.tip", () -> {
				if (SchematicManager.get(id) == null) return;
				SchematicManager.remove(id);
				PlacementPersistence.saveCurrent();
			});
		}
		line.send();
	}

	/** The challenge-complete toast sound. */
	private static void celebrate(LoadedSchematic loaded) {
		Minecraft.getInstance().getSoundManager().play(
				SimpleSoundInstance.forUI(
						SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1f));
	}

	private static MutableComponent text(RecordLine.Part part) {
		Object[] args = new Object[part.args().size()];
		for (int i = 0; i < args.length; i++) {
			Object arg = part.args().get(i);
			// Nested parts are translated recursively, and block arguments become their localised
			// names.
			if (arg instanceof RecordLine.Part p) args[i] = text(p);
			else if (arg instanceof RecordLine.Block b) args[i] = blockName(b.id());
			else args[i] = arg;
		}
		return Component.translatable(part.key(), args);
	}

	private static Component blockName(String id) {
		Identifier key = Identifier.tryParse(id);
		// An id that does not parse is shown as the raw text.
		return key == null ? Component.literal(id) : BuiltInRegistries.BLOCK.getValue(key).getName();
	}

	private static long differing(LoadedSchematic loaded) {
		SchematicDiff diff = DiffCache.get(loaded);
		// With 2 wrong blocks, 1 wrong state and 3 extra, this gives 6, which picks the "many"
		// message with "6".
		return diff.wrongBlockTotal() + diff.wrongStateTotal() + diff.extraCount();
	}
}
