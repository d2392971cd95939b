/*
 * Builds a ghost from parallel lists of positions and block states, offset from a given origin.
 * The constructor finds the bounding box of the non-air entries, moves the origin to its minimum
 * corner, and stores states in 16×16×16 arrays keyed by packed section coordinates relative to
 * that corner. forEachSection walks the occupied sections. snapshot hands back a single shared
 * cell view for any occupied section, and that view reads across the whole box. Each instance
 * draws a fresh version number from a static counter.
 */
package com.telrario.common.ghost;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockListGhost implements GhostSource {

	private static final AtomicLong VERSIONS = new AtomicLong();

	private final String id;
	private final BlockPos origin;
	private final int width;
	private final int height;
	private final int length;
	private final GhostStyle style;
	/**
	 * The counter is shared by all instances, so a new ghost never reuses an earlier ghost's
	 * version.
	 */
	private final long version = VERSIONS.incrementAndGet();
	private volatile boolean visible = true;
	private final Map<Long, BlockState[]> sections = new HashMap<>();
	private final Cells cells = new Cells();

	public BlockListGhost(String id, BlockPos origin, List<BlockPos> positions, List<BlockState> states,
			GhostStyle style) {
		if (positions.size() != states.size()) {
			throw new IllegalArgumentException("positions and states differ in size");
		}
		this.id = id;
		this.style = style;
		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		int minZ = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int maxY = Integer.MIN_VALUE;
		int maxZ = Integer.MIN_VALUE;
		for (int i = 0; i < positions.size(); ++i) {
			BlockState state = states.get(i);
			// Null and air entries are skipped, so they neither widen the box nor get stored, and
			// their cells read as null.
			if (state == null || state.isAir()) {
				continue;
			}
			BlockPos pos = positions.get(i);
			minX = Math.min(minX, pos.getX());
			minY = Math.min(minY, pos.getY());
			minZ = Math.min(minZ, pos.getZ());
			maxX = Math.max(maxX, pos.getX());
			maxY = Math.max(maxY, pos.getY());
			maxZ = Math.max(maxZ, pos.getZ());
		}
		// Every entry was null or air, so the ghost keeps the given origin and has zero size and
		// no sections.
		if (minX == Integer.MAX_VALUE) {
			this.origin = origin;
			this.width = 0;
			this.height = 0;
			this.length = 0;
			return;
		}
		// Example: origin (100,64,0) with positions spanning x 2..5, y 0..3 and z -1..1 gives
		// origin (102,64,-1) and size 4×4×3.
		this.origin = origin.offset(minX, minY, minZ);
		this.width = maxX - minX + 1;
		this.height = maxY - minY + 1;
		this.length = maxZ - minZ + 1;
		for (int i = 0; i < positions.size(); ++i) {
			BlockState state = states.get(i);
			if (state == null || state.isAir()) {
				continue;
			}
			BlockPos pos = positions.get(i);
			int x = pos.getX() - minX;
			int y = pos.getY() - minY;
			int z = pos.getZ() - minZ;
			BlockState[] section = sections.computeIfAbsent(key(x >> 4, y >> 4, z >> 4), key -> new BlockState[16 * 16 * 16]);
			// The index packs y, then z, then x, each 0..15, so local (3,1,2) lands at
			// 1*256+2*16+3 = 291. A duplicate position keeps the last state.
			section[(y & 15) << 8 | (z & 15) << 4 | x & 15] = state;
		}
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	@Override
	public String id() {
		return id;
	}

	@Override
	public boolean visible() {
		return visible;
	}

	@Override
	public long version() {
		return version;
	}

	@Override
	public BlockPos origin() {
		return origin;
	}

	@Override
	public int width() {
		return width;
	}

	@Override
	public int height() {
		return height;
	}

	@Override
	public int length() {
		return length;
	}

	@Override
	public GhostStyle style() {
		return style;
	}

	@Override
	public void forEachSection(SectionVisitor visitor) {
		for (long key : sections.keySet()) {
			// Unpacks the three 21-bit fields of the key. Local section coordinates are never
			// negative, so the masks lose nothing.
			visitor.section((int) (key >> 42) & 0x1FFFFF, (int) (key >> 21) & 0x1FFFFF, (int) key & 0x1FFFFF);
		}
	}

	@Override
	public GhostCells snapshot(int sx, int sy, int sz) {
		// Gives null for an empty section. Otherwise it gives the one Cells object, whose state
		// takes coordinates relative to the box, not to the section.
		return sections.containsKey(key(sx, sy, sz)) ? cells : null;
	}

	private static long key(int sx, int sy, int sz) {
		// Puts sx in bits 42-62, sy in bits 21-41 and sz in bits 0-20.
		return (long) (sx & 0x1FFFFF) << 42 | (long) (sy & 0x1FFFFF) << 21 | sz & 0x1FFFFF;
	}

	private final class Cells implements GhostCells {

		@Override
		public int width() {
			return width;
		}

		@Override
		public int height() {
			return height;
		}

		@Override
		public int length() {
			return length;
		}

		@Override
		public BlockState state(int x, int y, int z) {
			// A cell outside the box reads as null, the same as an empty cell.
			if (x < 0 || y < 0 || z < 0 || x >= width || y >= height || z >= length) {
				return null;
			}
			BlockState[] section = sections.get(key(x >> 4, y >> 4, z >> 4));
			return section == null ? null : section[(y & 15) << 8 | (z & 15) << 4 | x & 15];
		}
	}
}
