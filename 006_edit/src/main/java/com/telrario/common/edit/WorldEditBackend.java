package com.telrario.common.edit;

import com.telrario.common.TelraRioCommon;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Places blocks through the server's WorldEdit with {@code /pos1}, {@code /pos2} and {@code /set}.
 * Where the server looks like FAWE and the plan sets no air, the build is instead uploaded as a
 * Sponge schematic, loaded with {@code /schem load url:} and pasted with {@code /paste -o -a};
 * if that route fails, the build falls back to plain WorldEdit.
 */
final class WorldEditBackend implements EditBackend {
	final CommandQueue queue = new CommandQueue("WorldEdit");
	/** Schematic loads and pastes for FAWE; once it is blocked, FAWE's paste is off here. */
	final CommandQueue faweQueue = new CommandQueue("FAWE schematic paste", 300);
	/**
	 * Set from the FAWE queue's blocked reason; while non-null, mayBeFawe is false, so every plan
	 * goes the plain way until reset.
	 */
	private String faweOff;
	/** FAWE jobs still in progress; they remove themselves when they finish or fall back. */
	private final List<FaweJob> faweJobs = new ArrayList<>();
	/** FAWE has been confirmed on this server. */
	private boolean faweSeen;
	/** The server's WorldEdit was judged not to be FAWE. */
	private boolean plainWorldEdit;
	/** WorldEdit refused to set a block with a block entity; such blocks then go as {@code /fill}. */
	private boolean blockEntitiesRefused;

	WorldEditBackend() {
		faweQueue.onBlocked(() -> {
			faweOff = faweQueue.blockedReason();
			/* A refusal of WorldEdit itself shuts the plain route too; anything else only hits FAWE. */
			if (refusesWorldEdit(faweOff)) queue.refuse(faweOff);
			else TelraRioCommon.LOGGER.warn("TelraRio edit: FAWE paste didn't work here ({}); using plain WorldEdit", faweOff);
			// Copied first because routeClosed can remove the job from faweJobs through goPlain or
			// its fail branch, which would break iteration over the live list.
			for (FaweJob j : List.copyOf(faweJobs)) j.routeClosed();
		});
	}

	@Override
	public String id() {
		return "worldedit";
	}

	@Override
	public Component name() {
		return Component.translatable("telrario_edit.method.worldedit");
	}

	@Override
	public boolean available(Minecraft mc) {
		return queue.blockedReason() == null && ServerCommands.has(mc, "/set")
				&& ServerCommands.has(mc, "/pos1") && ServerCommands.has(mc, "/pos2");
	}

	/** Whether the server is FAWE: already seen so, or it has commands only FAWE has. */
	boolean fawe(Minecraft mc) {
		// mayBeFawe comes first, so a closed FAWE route or a plain-WorldEdit verdict outweighs an
		// earlier faweSeen.
		return mayBeFawe(mc) && (faweSeen || faweCommands(mc));
	}

	/** Whether the server's commands allow a FAWE schematic paste, as far as they say. */
	private boolean mayBeFawe(Minecraft mc) {
		return faweOff == null && !plainWorldEdit
				&& (ServerCommands.has(mc, "/schem") || ServerCommands.has(mc, "/schematic") || ServerCommands.has(mc, "schem"))
				&& ServerCommands.has(mc, "/paste");
	}

	private static boolean faweCommands(Minecraft mc) {
		return ServerCommands.has(mc, "/lazycopy") || ServerCommands.has(mc, "/fixlighting")
				|| ServerCommands.has(mc, "/removelighting") || ServerCommands.has(mc, "fawe");
	}

	/** FAWE proved itself on this server. */
	void sawFawe() {
		if (faweSeen) return;
		faweSeen = true;
		TelraRioCommon.LOGGER.info("TelraRio edit: the server's WorldEdit is FAWE");
	}

	/**
	 * A message from the server: errors may show that blocks with a block entity are refused,
	 * other messages go to the FAWE jobs waiting for a schematic load.
	 */
	void sawMessage(String text, boolean error) {
		if (text == null) return;
		if (error) {
			// The flag is sticky until reset, so the warning is logged only once. Boxes emitted
			// before it was set already went as /set.
			if (refusesBlockEntities(text) && !blockEntitiesRefused) {
				blockEntitiesRefused = true;
				TelraRioCommon.LOGGER.warn("TelraRio edit: WorldEdit won't set blocks with a block entity here; those go as /fill where allowed, else are left out");
			}
			return;
		}
		// Only non-error messages reach the jobs; an error never marks a load as done.
		for (FaweJob j : faweJobs) j.sawMessage(text);
	}

	/** Why FAWE's paste is off here, or null. */
	String faweOff() {
		return faweOff;
	}

	@Override
	public Component note(Minecraft mc) {
		return CommandQueue.isOperator(mc) ? null : Component.translatable("telrario_edit.note.slow");
	}

	/** Why WorldEdit is refused here, or null. */
	@Override
	public String refusal() {
		return queue.blockedReason();
	}

	@Override
	public EditJob start(Minecraft mc, EditPlan plan, boolean replace) {
		/* The schematic paste is only used for plans that set no air. */
		if (plan.mayUpload() && !hasAir(plan) && mayBeFawe(mc)) {
			/* FAWE isn't confirmed yet: send a command whose reply may show it. */
			boolean ask = !fawe(mc);
			if (ask) queue.add("/sel cuboid");
			// The ClientChanges checks the plan against the world before anything is uploaded, so
			// only cells that differ go into the schematic.
			FaweJob job = new FaweJob(new ClientChanges(plan, replace), plan.blockEntities(), ServerCommands.has(mc, "data"), ask);
			faweJobs.add(job);
			return job.entitiesNotPlaced(plan, "telrario_edit.note.entities_unsupported");
		}
		return new Job(plan, replace, ServerCommands.has(mc, "data")).entitiesNotPlaced(plan, "telrario_edit.note.entities_unsupported");
	}

	/** Whether any cell of the plan would be set to air. */
	private static boolean hasAir(EditPlan plan) {
		// /paste -a skips air, so a plan that sets air can't use the schematic route and stays on
		// plain WorldEdit.
		for (BlockState s : plan.palette()) if (s.isAir()) return true;
		return false;
	}

	/** A failed command saying blocks with a block entity (NBT) aren't allowed. */
	static boolean refusesBlockEntities(String text) {
		// Locale.ROOT keeps the lowercasing independent of the user's locale, so the English
		// phrases still match.
		String t = text.toLowerCase(Locale.ROOT);
		return t.contains("anyblock.default-nbt") || t.contains("anyblock.nbt") || t.contains("not allowed to use nbt");
	}

	/** FAWE said it couldn't read the schematic. */
	static boolean failedSchematicLoad(String text) {
		String t = text.toLowerCase(Locale.ROOT);
		return t.contains("could not be read or it does not exist") || t.contains("unknown protocol");
	}

	/** WorldEdit refused to work at all in the place: region policy, event cancelled, permission. */
	private static boolean refusesWorldEdit(String reason) {
		// A null reason never counts as a refusal, so it only turns off FAWE.
		if (reason == null) return false;
		String r = reason.toLowerCase(Locale.ROOT);
		return r.contains("region") || r.contains("permission") || r.contains("cancelled")
				|| r.contains("not permitted") || r.contains("not allowed");
	}

	@Override
	public void tick(Minecraft mc) {
		faweQueue.tick(mc);
		queue.tick(mc);
	}

	@Override
	public void reset() {
		// Jobs left in faweJobs are dropped without being finished; they no longer get messages or
		// route changes.
		queue.reset();
		faweQueue.reset();
		faweOff = null;
		faweSeen = false;
		plainWorldEdit = false;
		blockEntitiesRefused = false;
		faweJobs.clear();
	}

	/** Whether either queue sent something recently. */
	boolean recentlyActive() {
		return queue.recentlyActive() || faweQueue.recentlyActive();
	}

	long lastSent() {
		return Math.max(queue.lastSent(), faweQueue.lastSent());
	}

	/** The queue that sent last. */
	CommandQueue lastQueue() {
		// A tie goes to the FAWE queue.
		return faweQueue.lastSent() >= queue.lastSent() ? faweQueue : queue;
	}

	/** A {@code /pos1 A} + {@code /pos2 B} + {@code /set <state>} job, for builds and undos. */
	private final class Job extends CommandEditJob {
		/** Whether the {@code data} command exists here. */
		private final boolean data;
		/** The corners last sent, so unchanged ones aren't sent again. */
		private String pos1;
		/**
		 * Both corners start null, so the first box always sends /pos1 and /pos2.
		 */
		private String pos2;

		Job(EditPlan plan, boolean replace, boolean data) {
			super(WorldEditBackend.this.queue, plan, replace);
			this.data = data;
		}

		Job(long[] pos, BlockState[] states, int size) {
			super(WorldEditBackend.this.queue, pos, states, size);
			data = false;
		}

		Job(long[] pos, BlockState[] states, BlockState[] before, int size, Map<Long, CompoundTag> blockEntities, boolean data) {
			super(WorldEditBackend.this.queue, pos, states, before, size, blockEntities);
			this.data = data;
		}

		@Override
		protected void begin() {
			/* Clear the selection and make it a cuboid. */
			queue.add("/sel");
			queue.add("/sel cuboid");
		}

		@Override
		protected void emit(Boxes.Box b, CompoundTag be) {
			if (blockEntitiesRefused && b.state().hasBlockEntity()) {
				/* WorldEdit refuses these blocks here: use /fill instead. */
				if (!ServerCommands.has(Minecraft.getInstance(), "fill")) {
					/* Without /fill the block is left out. */
					note = Component.translatable("telrario_edit.note.no_block_entities").getString();
					return;
				}
				queue.add("fill " + b.x0() + " " + b.y0() + " " + b.z0()
						+ " " + b.x1() + " " + b.y1() + " " + b.z1() + " " + StateStrings.of(b.state()),
						checkFor(b), b.volume());
			} else {
				String p1 = b.x0() + "," + b.y0() + "," + b.z0();
				String p2 = b.x1() + "," + b.y1() + "," + b.z1();
				// Boxes that share a corner with the previous one skip resending it, which saves a
				// command per shared corner.
				if (!p1.equals(pos1)) queue.add("/pos1 " + p1);
				if (!p2.equals(pos2)) queue.add("/pos2 " + p2);
				pos1 = p1;
				pos2 = p2;
				queue.add("/set " + StateStrings.of(b.state()), checkFor(b), b.volume());
			}
			if (be != null && !be.isEmpty()) {
				if (data) DataCommands.queue(queue, b.x0(), b.y0(), b.z0(), be, this);
				else note = Component.translatable("telrario_edit.note.no_data").getString();
			}
		}

		@Override
		protected int maxVolume() {
			// 262144 is 64 × 64 × 64 blocks.
			return 262144;
		}

		@Override
		protected EditJob undo(long[] pos, BlockState[] before, int size) {
			// The undo job only restores block states; it carries no block entities and no data
			// commands.
			return new Job(pos, before, size);
		}
	}

	/**
	 * A build pasted through FAWE: the cells are checked against the world, uploaded as a Sponge
	 * schematic, loaded with {@code /schem load url:} and pasted with {@code /paste -o -a}; block
	 * entities follow as data commands. If FAWE can't be used, the build continues as a plain
	 * WorldEdit {@link Job}.
	 */
	private final class FaweJob extends EditJob {
		/** Nanoseconds per tick spent checking cells. */
		private static final long CHECK_BUDGET = 4_000_000;
		/** Ticks to wait for FAWE to show itself before going the plain way. */
		private static final int ASK_TICKS = 40;
		/** Ticks to wait for FAWE to say the schematic loaded. */
		private static final int LOAD_TICKS = 600;

		/**
		 * FaweJob ticks through these stages in order: check cells, pick a route, upload, load,
		 * paste, data commands, finish. Once fallback is set, it only mirrors that job.
		 */
		private final ClientChanges check;
		private final Map<Long, CompoundTag> blockEntities;
		/** Whether the {@code data} command exists here. */
		private final boolean data;
		/** Still waiting to learn whether the server is FAWE. */
		private boolean asking;
		private int askTicks;
		/** Block entities have been queued after the paste. */
		private boolean dataQueued;
		private long[] pos;
		private BlockState[] states;
		private BlockState[] before;
		private int size;
		private CompletableFuture<String> upload;
		/** The key sent to {@code /schem load}, once sent. */
		private String loading;
		private int loadTicks;
		/** Set by {@link #sawMessage} when a message names the key being loaded. */
		private volatile boolean loaded;
		/** FAWE's message for a failed load, if it gave one. */
		private volatile String loadFailed;
		/** The paste has been queued. */
		private boolean pasteQueued;
		/** The plain WorldEdit job that took over, if any. */
		private Job fallback;

		FaweJob(ClientChanges check, Map<Long, CompoundTag> blockEntities, boolean data, boolean ask) {
			this.check = check;
			this.blockEntities = blockEntities;
			this.data = data;
			this.asking = ask;
		}

		@Override
		public void tick(Minecraft mc) {
			if (finished) return;
			if (fallback != null) {
				fallback.tick(mc);
				follow(fallback);
				return;
			}
			if (upload == null) {
				if (mc.level == null) {
					fail("You left the world.");
					return;
				}
				// advance returns false until every cell is checked; each tick spends at most
				// CHECK_BUDGET, which is 4 ms, less than a tenth of a 50 ms tick.
				if (!check.advance(mc.level, System.nanoTime() + CHECK_BUDGET)) return;
				pos = check.pos;
				states = check.target;
				before = check.before;
				size = check.size;
				skipped = check.skipped();
				total = size;
				// No cell differs from the world, so the job finishes without sending any command.
				if (size == 0) {
					finish();
					return;
				}
				// A refused WorldEdit fails the whole job; a closed FAWE route only sends it
				// plain.
				if (queue.blockedReason() != null) {
					fail(queue.blockedReason());
					return;
				}
				if (faweOff != null) {
					goPlain();
					return;
				}
				if (asking && !faweSeen) {
					/* Count ticks only once the queue is empty; no sign of FAWE by then means plain WorldEdit. */
					if (queue.size() > 0 || ++askTicks < ASK_TICKS) return;
					asking = false;
					// Remembered, so later plans skip the schematic route without asking again.
					plainWorldEdit = true;
					TelraRioCommon.LOGGER.info("TelraRio edit: the server's WorldEdit isn't FAWE; pasting the plain way");
					goPlain();
					return;
				}
				asking = false;
				upload = startUpload();
				return;
			}
			if (!pasteQueued) {
				if (!upload.isDone()) return;
				// A failed future and a null key both count as a failed upload.
				String key = upload.isCompletedExceptionally() ? null : upload.getNow(null);
				if (key == null) {
					TelraRioCommon.LOGGER.warn("TelraRio edit: schematic upload failed; using plain WorldEdit for it");
					goPlain();
					return;
				}
				// The first pass after the upload only sends the load; later passes wait for its
				// answer.
				if (loading == null) {
					loading = key;
					faweQueue.add("/schem load url:" + key);
					TelraRioCommon.LOGGER.info("TelraRio edit: {} blocks uploaded for FAWE; loading", size);
					return;
				}
				/* Paste only once FAWE said it loaded this schematic; otherwise block the FAWE queue. */
				if (faweQueue.blockedReason() != null) return;
				if (!loaded) {
					if (faweQueue.size() > 0) return;
					// LOAD_TICKS of 600 is about 30 s. A failure message from FAWE ends the wait
					// at once.
					if (loadFailed == null && ++loadTicks < LOAD_TICKS) return;
					// Blocking the FAWE queue runs the constructor's handler, which moves every
					// waiting FAWE job on through routeClosed.
					faweQueue.refuse(loadFailed != null
							? "FAWE couldn't load the schematic: " + loadFailed
							: "FAWE didn't say it loaded the schematic");
					return;
				}
				// The paste counts as confirmed once the first cell shows its target state.
				faweQueue.add("/paste -o -a", new CommandQueue.Check(BlockPos.of(pos[0]), states[0]), size);
				TelraRioCommon.LOGGER.info("TelraRio edit: FAWE loaded the schematic; pasting, waiting for {} at {}",
						states[0], BlockPos.of(pos[0]).toShortString());
				pasteQueued = true;
				return;
			}
			if (faweQueue.blockedReason() != null) return;
			if (faweQueue.size() == 0 && !faweQueue.proving()) {
				done = total;
				changed = size;
				// Block entities go through the plain queue, and only once, after the paste has
				// cleared the FAWE queue.
				if (!dataQueued) queueData();
				/* Wait for the data commands; a blocked WorldEdit queue becomes the job's note. */
				if (queue.blockedReason() != null) note = queue.blockedReason();
				else if (queue.size() > 0) return;
				finish();
			}
		}

		void sawMessage(String text) {
			/* Only a message naming this job's key answers its load. */
			if (loading == null || loaded) return;
			// loaded stays true once set; later messages are ignored.
			if (text.contains(loading)) loaded = true;
			else if (failedSchematicLoad(text)) loadFailed = text;
		}

		/** Queues the block entities as data commands after the paste. */
		private void queueData() {
			dataQueued = true;
			for (int i = 0; i < size; i++) {
				CompoundTag be = blockEntities.get(pos[i]);
				if (be == null || be.isEmpty()) continue;
				// Without the data command, the scan stops at the first block entity with a single
				// note, and the rest are left out.
				if (!data) {
					note = Component.translatable("telrario_edit.note.no_data").getString();
					return;
				}
				BlockPos p = BlockPos.of(pos[i]);
				DataCommands.queue(queue, p.getX(), p.getY(), p.getZ(), be, this);
			}
		}

		private void finish() {
			// Removal stops message delivery and route changes for this job.
			faweJobs.remove(this);
			finished = true;
		}

		/** Writes the cells as a Sponge schematic and starts uploading it; completes with the key to load. */
		private CompletableFuture<String> startUpload() {
			// Keyed by identity so each distinct block state is turned into a string only once.
			Map<BlockState, String> names = new IdentityHashMap<>();
			List<SpongeSchem.Cell> cells = new ArrayList<>(size);
			for (int i = 0; i < size; i++) {
				cells.add(new SpongeSchem.Cell(BlockPos.getX(pos[i]), BlockPos.getY(pos[i]), BlockPos.getZ(pos[i]),
						names.computeIfAbsent(states[i], StateStrings::of)));
			}
			try {
				// The running game's data version goes into the schematic along with the state
				// strings.
				byte[] schem = SpongeSchem.write(cells, SharedConstants.getCurrentVersion().dataVersion().version());
				return FaweUpload.upload(schem);
			} catch (Exception e) {
				return CompletableFuture.failedFuture(e);
			}
		}

		/** The FAWE route closed: fail if WorldEdit is refused, otherwise go plain once the cells are known. */
		void routeClosed() {
			if (finished || fallback != null) return;
			if (queue.blockedReason() != null) {
				faweJobs.remove(this);
				fail(queue.blockedReason());
			} else if (pos != null) {
				goPlain();
			}
		}

		/** Continues the build as a plain WorldEdit job. */
		private void goPlain() {
			faweJobs.remove(this);
			// before and blockEntities are handed on, so the fallback can still place data and
			// make an undo.
			fallback = new Job(pos, states, before, size, blockEntities, data);
		}

		private void follow(Job j) {
			done = j.done();
			changed = j.changed();
			if (j.note() != null) note = j.note();
			if (!j.finished()) return;
			if (j.error() != null) fail(j.error());
			else {
				cancelled = j.cancelled();
				finished = true;
			}
		}

		@Override
		public void cancel() {
			if (finished) return;
			if (fallback != null) {
				fallback.cancel();
				follow(fallback);
				return;
			}
			faweJobs.remove(this);
			/* Drop a pending load and paste. */
			if (loading != null) faweQueue.clear();
			cancelled = true;
			finished = true;
		}

		@Override
		public EditJob undoJob() {
			if (fallback != null) return fallback.undoJob();
			// There is an undo only once the paste was queued and something actually differed.
			return before != null && pasteQueued && size != 0 ? new Job(pos, before, size) : null;
		}
	}
}
