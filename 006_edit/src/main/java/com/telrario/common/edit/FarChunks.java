package com.telrario.common.edit;

import com.telrario.common.TelraRioCommon;

import io.netty.buffer.Unpooled;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongList;
import it.unimi.dsi.fastutil.longs.LongListIterator;

import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.Strategy;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Block data of chunks the client has not loaded, fetched from the integrated server or, on a
 * multiplayer server, through Axiom's chunk data request.
 *
 * <p>Sections are copied out rather than held.</p>
 */
public final class FarChunks {

	/** How long a fetched chunk is kept before it is asked for again. */
	private static final long KEEP = 8_000_000_000L;
	/**
	 * At most this many requests wait for an answer at once; any further chunk asked for queues in
	 * WANTED until a slot frees.
	 */
	private static final int IN_FLIGHT = 48;

	/** How long an unanswered or refused request waits before the chunk is asked for again. */
	private static final long RETRY = 10_000_000_000L;

	/** A copy of a chunk's block sections. */
	public static final class Chunk {
		/** The lowest section it covers; section y lives at {@code sections[y - minSectionY]}. */
		private final int minSectionY;
		private final PalettedContainer<BlockState>[] sections;
		/**
		 * Age is counted from when the copy was made, not from when it was asked for.
		 */
		private final long at = System.nanoTime();
		/** Heightmaps, worked out from the blocks the first time they are asked for. */
		private int[] surface;
		private int[] canopy;

		Chunk(int minSectionY, PalettedContainer<BlockState>[] sections) {
			this.minSectionY = minSectionY;
			this.sections = sections;
		}

		public BlockState state(int x, int y, int z) {
			// The arithmetic shift floors negative heights. For example, y = -10 gives section -1,
			// and with minSectionY -4 that is index 3.
			int index = (y >> 4) - minSectionY;
			// Anything below, above or inside an all-air section reads as air.
			if (index < 0 || index >= sections.length || sections[index] == null) return Blocks.AIR.defaultBlockState();
			return sections[index].get(x & 15, y & 15, z & 15);
		}

		public int height(Heightmap.Types type, int x, int z) {
			// Each map is worked out once and kept for the life of this copy.
			int[] map = type == Heightmap.Types.MOTION_BLOCKING ? canopy : surface;
			if (map == null) {
				map = heights(type);
				if (type == Heightmap.Types.MOTION_BLOCKING) canopy = map;
				else surface = map;
			}
			// The low four bits are x and the next four are z, the same layout heights() fills.
			// For example, x 3 and z 2 give 35.
			return map[(z & 15) << 4 | x & 15];
		}

		/**
		 * For each column, one above the topmost block the heightmap type counts, scanning down from
		 * the top section; the bottom of the chunk if there is none.
		 */
		private int[] heights(Heightmap.Types type) {
			Predicate<BlockState> counts = type.isOpaque();
			int[] out = new int[256];
			int bottom = minSectionY << 4;
			for (int c = 0; c < 256; c++) {
				int x = c & 15, z = c >> 4;
				// This stays the chunk's bottom, minSectionY * 16, when no block in the column
				// counts.
				int y = bottom;
				scan:
				for (int i = sections.length - 1; i >= 0; i--) {
					if (sections[i] == null) continue;
					for (int dy = 15; dy >= 0; dy--) {
						if (counts.test(sections[i].get(x, dy, z))) {
							// The + binds before <<. For example, with minSectionY -4, i 5 and dy
							// 3, the section is 1, so 16 + 3 + 1 = 20.
							y = (minSectionY + i << 4) + dy + 1;
							break scan;
						}
					}
				}
				out[c] = y;
			}
			return out;
		}

		boolean stale() {
			// Compared as a difference of nanoTime values, which stays right across their wrap.
			return System.nanoTime() - at > KEEP;
		}
	}

	private static final Long2ObjectOpenHashMap<Chunk> CHUNKS = new Long2ObjectOpenHashMap<>();
	private static final Long2LongOpenHashMap ASKED = new Long2LongOpenHashMap();
	private static final LongLinkedOpenHashSet WANTED = new LongLinkedOpenHashSet();
	private static final Long2LongOpenHashMap REFUSED = new Long2LongOpenHashMap();

	/** The dimension the cached chunks belong to. */
	private static String dimension;

	private FarChunks() {}

	/**
	 * Whether there is anywhere to ask: the single player server, or an Axiom server that lets this
	 * client request chunk data.
	 */
	public static boolean canRead(Minecraft mc) {
		if (mc.level == null) return false;
		if (mc.hasSingleplayerServer() && mc.getSingleplayerServer() != null) return true;
		return AxiomProtocol.active() && EditNet.canSend(AxiomProtocol.REQUEST_CHUNK_DATA);
	}

	/**
	 * The chunk if a fresh copy of it is held. Null if the client has it loaded, if there is no
	 * level, or if it has not arrived yet, in which case it is asked for.
	 */
	public static Chunk get(Minecraft mc, int cx, int cz) {
		if (mc.level == null || mc.level.getChunkSource().hasChunk(cx, cz)) return null; // loaded on the client
		// This must run before the lookup so a copy from the previous dimension is never returned.
		sameDimension(mc);

		long key = ChunkPos.pack(cx, cz);
		Chunk c = CHUNKS.get(key);
		if (c != null && !c.stale()) return c;
		if (c != null) CHUNKS.remove(key);

		ask(mc, key);
		return null;
	}

	/** Whether it has been asked about and not yet answered. */
	public static boolean waiting(int cx, int cz) {
		long key = ChunkPos.pack(cx, cz);
		return ASKED.containsKey(key) || WANTED.contains(key);
	}

	/** Ask for a chunk ahead of time, ignoring the answer. */
	public static void want(Minecraft mc, int cx, int cz) {
		get(mc, cx, cz);
	}

	/** Forget one chunk, so it is asked for again. */
	public static void forget(int cx, int cz) {
		long key = ChunkPos.pack(cx, cz);
		CHUNKS.remove(key);
		ASKED.remove(key);
	}

	/**
	 * Drops the copy of a chunk being written to and marks it as asked so that it is not asked for
	 * again for about a second.
	 */
	static void writing(long key) {
		CHUNKS.remove(key);
		// The time is set back so that ask()'s RETRY check expires one second from now: now - 10 s
		// + 1 s.
		ASKED.put(key, System.nanoTime() - RETRY + 1_000_000_000L);
	}

	static void reset() {
		CHUNKS.clear();
		ASKED.clear();
		REFUSED.clear();
		WANTED.clear();
		dimension = null;
	}

	/** Clears everything held when the player's dimension has changed. */
	private static void sameDimension(Minecraft mc) {
		// This is kept as a string so arrived() can compare it against the dimension a server task
		// captured.
		String now = mc.level.dimension().identifier().toString();
		if (!now.equals(dimension)) {
			CHUNKS.clear();
			ASKED.clear();
			REFUSED.clear();
			WANTED.clear();
			REQUESTS.clear();
			PARTS.clear();
			dimension = now;
		}
	}

	private static void ask(Minecraft mc, long key) {
		long now = System.nanoTime();
		// Both a refusal and an unanswered request hold the chunk off for RETRY. After that the
		// entry is dropped and the chunk is asked again.
		if (REFUSED.containsKey(key)) {
			if (now - REFUSED.get(key) < RETRY) return;
			REFUSED.remove(key);
		}
		if (ASKED.containsKey(key)) {
			if (now - ASKED.get(key) < RETRY) return;
			ASKED.remove(key);
		}
		if (ASKED.size() >= IN_FLIGHT) {
			// Requests left unanswered past RETRY no longer hold a slot.
			ASKED.long2LongEntrySet().removeIf(e -> now - e.getLongValue() >= RETRY);
			pump(mc);
		}
		// WANTED is a linked set, so a chunk queues once and leaves in the order it came.
		if (ASKED.size() >= IN_FLIGHT) {
			WANTED.add(key);
			return;
		}
		send(mc, key, now);
	}

	/** Sends queued requests while there is room in flight. */
	private static void pump(Minecraft mc) {
		if (mc.level == null) return;
		long now = System.nanoTime();
		while (ASKED.size() < IN_FLIGHT && !WANTED.isEmpty()) {
			long key = WANTED.removeFirstLong();
			Chunk c = CHUNKS.get(key);
			// The queue may hold keys for a while, so each one is checked again before it is sent.
			if (c != null && !c.stale()) continue;               // came back while it waited
			if (mc.level.getChunkSource().hasChunk(ChunkPos.getX(key), ChunkPos.getZ(key))) continue; // loaded now
			send(mc, key, now);
		}
	}

	private static void send(Minecraft mc, long key, long asked) {
		// The integrated server is read directly, even when Axiom is also active.
		IntegratedServer server = mc.hasSingleplayerServer() ? mc.getSingleplayerServer() : null;
		// Captured on the client thread for use in the server task.
		ResourceKey<Level> dim = mc.level.dimension();

		if (server != null) {
			// Marked before the task is posted so repeated get() calls during the lookup don't
			// send again.
			ASKED.put(key, asked);
			int cx = ChunkPos.getX(key), cz = ChunkPos.getZ(key);
			// Read on the server thread, answered back on the client thread.
			server.execute(() -> {
				ServerLevel level = server.getLevel(dim);
				if (level == null) return;
				LevelChunk chunk = level.getChunk(cx, cz);
				// The copy is made on the server thread, so the client never reads the server's
				// live sections.
				Chunk copy = copy(chunk);
				mc.execute(() -> arrived(dim.identifier().toString(), key, copy));
			});
			return;
		}

		// A multiplayer server is asked through Axiom's chunk data request.
		if (AxiomProtocol.active() && EditNet.canSend(AxiomProtocol.REQUEST_CHUNK_DATA)) {
			ASKED.put(key, asked);
			requestFromAxiom(mc, key);
		}
	}

	private static Chunk copy(LevelChunk chunk) {
		LevelChunkSection[] sections = chunk.getSections();
		@SuppressWarnings("unchecked")
		PalettedContainer<BlockState>[] out = new PalettedContainer[sections.length];
		// Sections holding only air stay null, which state() and heights() read as air.
		for (int i = 0; i < sections.length; i++) if (!sections[i].hasOnlyAir()) out[i] = sections[i].getStates().copy();
		return new Chunk(chunk.getMinSectionY(), out);
	}

	private static void arrived(String dim, long key, Chunk chunk) {
		// The slot is freed even when the answer is thrown away.
		ASKED.remove(key);
		// The player may have changed dimension while the server looked it up.
		if (dim.equals(dimension)) CHUNKS.put(key, chunk);
		pump(Minecraft.getInstance());
	}

	// ------- Axiom -------

	/** Requests awaiting their answer, by id, with the chunks each one covers. */
	private static final Long2ObjectOpenHashMap<LongList> REQUESTS = new Long2ObjectOpenHashMap<>();
	/** The sections of answers still arriving. */
	private static final Long2ObjectOpenHashMap<Long2ObjectOpenHashMap<PalettedContainer<BlockState>>> PARTS = new Long2ObjectOpenHashMap<>();
	private static long nextRequest;

	/** The position that ends a list of positions in an Axiom answer. */
	private static final long END = BlockPos.asLong(-(1 << 25), -(1 << 11), -(1 << 25));

	/** Ask Axiom for every section of one chunk. */
	private static void requestFromAxiom(Minecraft mc, long key) {
		long id = ++nextRequest;
		int cx = ChunkPos.getX(key), cz = ChunkPos.getZ(key);
		int min = mc.level.getMinSectionY(), max = mc.level.getMaxSectionY();

		FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
		buf.writeLong(id);
		buf.writeResourceKey(mc.level.dimension());
		buf.writeBoolean(false);
		buf.writeVarInt(0);
		// This is one position per section from min to max. For example, min -4 and max 19 give
		// 24.
		buf.writeVarInt(max - min + 1);
		for (int sy = min; sy <= max; sy++) buf.writeLong(BlockPos.asLong(cx, sy, cz));

		// Each request covers one chunk; its answer is matched by this id.
		REQUESTS.put(id, LongArrayList.of(key));
		AxiomProtocol.send(AxiomProtocol.REQUEST_CHUNK_DATA, buf);
	}

	/** Reads one part of an Axiom chunk data answer; takes only the answers asked for. */
	static void onAxiomResponse(AxiomProtocol.Raw payload) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) return;
		// An answer for a dimension the player has left is not taken.
		sameDimension(mc);

		long id = 0;
		try {
			FriendlyByteBuf in = new FriendlyByteBuf(Unpooled.wrappedBuffer(payload.data()));
			id = in.readLong();
			// Answers for unknown ids or ids already dropped are skipped.
			if (!REQUESTS.containsKey(id)) return;                 // not one of ours

			// The block entity list must be empty. Otherwise the whole answer is dropped, and the
			// chunk stays asked until RETRY runs out.
			if (in.readLong() != END) {                            // block entities were not asked for
				TelraRioCommon.LOGGER.debug("TelraRio edit: Axiom sent block entities nobody asked for");
				drop(id);
				return;
			}

			// Sections collect under the id across all parts of one answer.
			Long2ObjectOpenHashMap<PalettedContainer<BlockState>> sections = PARTS.computeIfAbsent(id, k -> new Long2ObjectOpenHashMap<>());
			for (long pos = in.readLong(); pos != END; pos = in.readLong()) {
				if (in.readBoolean()) {
					// When Axiom's id map is the game's own, the level's factory is used.
					// Otherwise ids are resolved through Axiom's map.
					PalettedContainer<BlockState> states = AxiomProtocol.blockIds() == Block.BLOCK_STATE_REGISTRY
						? mc.level.palettedContainerFactory().createForBlockStates()
						: new PalettedContainer<>(Blocks.AIR.defaultBlockState(), Strategy.createForBlockStates(AxiomProtocol.blockIds()));
					states.read(in);                               // the cursor carries across: there is no length
					sections.put(pos, states);
				} else {
					sections.put(pos, null);                       // an empty section
				}
			}

			// REQUESTS and PARTS are left in place for the next part.
			if (!in.readBoolean()) return;                         // more parts still to come

			PARTS.remove(id);
			LongList chunks = REQUESTS.remove(id);
			int min = mc.level.getMinSectionY(), count = mc.level.getSectionsCount();
			for (LongListIterator iterator = chunks.iterator(); iterator.hasNext();) {
				long key = iterator.nextLong();
				int cx = ChunkPos.getX(key), cz = ChunkPos.getZ(key);
				@SuppressWarnings("unchecked")
				PalettedContainer<BlockState>[] column = new PalettedContainer[count];
				boolean any = false;
				for (int i = 0; i < count; i++) {
					long pos = BlockPos.asLong(cx, min + i, cz);
					// A section sent as empty counts as an answer; only a chunk with no section
					// sent at all counts as refused.
					if (sections.containsKey(pos)) {
						any = true;
						column[i] = sections.get(pos);             // null is how air is said
					}
				}
				ASKED.remove(key);
				if (!any) {
					// Nothing came back for this chunk: not asked again until RETRY runs out.
					REFUSED.put(key, System.nanoTime());
					continue;
				}
				CHUNKS.put(key, new Chunk(min, column));
			}
			pump(mc);
		} catch (RuntimeException e) {
			TelraRioCommon.LOGGER.debug("TelraRio edit: an Axiom chunk answer didn't read: {}", e.toString());
			LongList chunks = REQUESTS.get(id);
			if (chunks != null) {
				for (LongListIterator iterator = chunks.iterator(); iterator.hasNext();) {
					long key = iterator.nextLong();
					ASKED.remove(key);
					// Not asked again until RETRY runs out.
					REFUSED.put(key, System.nanoTime());
				}
			}
			drop(id);
			pump(mc);
		}
	}

	private static void drop(long id) {
		PARTS.remove(id);
		REQUESTS.remove(id);
	}
}
