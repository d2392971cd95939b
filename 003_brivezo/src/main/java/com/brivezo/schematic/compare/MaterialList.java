package com.brivezo.schematic.compare;

import com.brivezo.schematic.MaterialFocus;
import com.brivezo.schematic.model.Schematic;
import com.brivezo.schematic.model.SchematicBlocks;
import com.brivezo.schematic.model.VanillaStandIns;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

// totals and per-block required/held/owed, plus the extra (misplaced) tally
public final class MaterialList {
	private final Map<String, Integer> required;
	private final Map<String, Integer> placed;
	private final Map<String, Integer> owed;
	private final Map<String, Integer> extras;   // wrong-block placements: blocks you placed that shouldn't be there
	private Map<String, Integer> extrasDone = Map.of(); // done count per extra material
	private Map<String, int[]> containerItems = Map.of(); // planned slots inside schematic containers: [needed, done]
	private Map<String, int[]> entityItems = Map.of();    // planned entities: [needed, done]
	// per required material: how many of its cells hold a wrong block, and how many
	// hold the right block in the wrong state
	private Map<String, Integer> wrongBlockBy = Map.of();
	private Map<String, Integer> wrongStateBy = Map.of();
	/* Which block ids each row stands for, built while folding blocks into materials.
	 * An empty map means every row stands for its own id.
	 */
	private Map<String, Set<String>> sources = Map.of();
	private final long requiredTotal;
	private final long placedTotal;
	private final long missing;
	private final long wrongBlock;
	private final long wrongState;
	private final long extra;
	private final long unknown;   // required cells not scanned

	MaterialList(Map<String, Integer> required, Map<String, Integer> placed, Map<String, Integer> owed,
				 long requiredTotal, long placedTotal, long missing, long wrongBlock, long wrongState, long extra, long unknown) {
		this(required, placed, owed, requiredTotal, placedTotal, missing, wrongBlock, wrongState, extra, unknown, Map.of());
	}

	MaterialList(Map<String, Integer> required, Map<String, Integer> placed, Map<String, Integer> owed,
				 long requiredTotal, long placedTotal, long missing, long wrongBlock, long wrongState, long extra, long unknown,
				 Map<String, Integer> extras) {
		// Sources are gathered only from the required map. If no id is folded, sources stays empty
		// and each row stands for itself.
		Map<String, Set<String>> from = new HashMap<>();
		this.required = asMaterials(required, from);
		if (!from.isEmpty()) this.sources = from;
		// placed, owed and extras are folded the same way but record no sources.
		this.placed = asMaterials(placed);
		this.owed = asMaterials(owed);
		this.extras = asMaterials(extras);
		this.requiredTotal = requiredTotal;
		this.placedTotal = placedTotal;
		this.missing = missing;
		this.wrongBlock = wrongBlock;
		this.wrongState = wrongState;
		this.extra = extra;
		this.unknown = unknown;
	}

	/**
	 * Builds a list from a server report: the totals and the per-material owed counts come from the report,
	 * the required and extras rows from `local`. A material's placed count is its local requirement less what
	 * the report still owes for it.
	 */
	public static MaterialList fromReport(MaterialList local, Map<String, Integer> owed,
			long requiredTotal, long placedTotal, long missing, long wrongBlock, long wrongState, long extra) {
		// A null map counts as empty, and null, zero or negative counts are dropped so they make
		// no rows.
		Map<String, Integer> reportedOwed = new HashMap<>(asMaterials(owed == null ? Map.of() : owed));
		reportedOwed.entrySet().removeIf(reported -> reported.getValue() == null || reported.getValue() <= 0);
		Map<String, Integer> placed = new HashMap<>();
		for (Map.Entry<String, Integer> entry : local.required.entrySet()) {
			int stillOwed = reportedOwed.getOrDefault(entry.getKey(), 0);
			// For example, 64 required with 10 still owed gives 54 placed; an owed count above the
			// requirement clamps placed to 0.
			placed.put(entry.getKey(), Math.max(0, entry.getValue() - stillOwed));
		}
		// unknown is 0, so a list built from a report always reads as fully scanned.
		return new MaterialList(new HashMap<>(local.required), placed, reportedOwed,
				requiredTotal, placedTotal, missing, wrongBlock, wrongState, extra, 0, new HashMap<>(local.extras))
				.withSources(local.sources);
	}

	/**
	 * Adds the given row sources to this list's own, in place.
	 */
	MaterialList withDesignSources(Map<String, Set<String>> from) {
		if (from == null || from.isEmpty()) return this;
		// Copied because sources may be an immutable empty map. A row given here replaces any set
		// already held for it.
		Map<String, Set<String>> merged = new HashMap<>(this.sources);
		merged.putAll(from);
		this.sources = merged;
		return this;
	}

	/**
	 * The block ids behind a row; a row with no recorded sources stands for its own id.
	 */
	public Set<String> blocksFor(String rowId) {
		Set<String> sourceBlocks = sources.get(rowId);
		// Returns a copy, so callers can't change the stored set.
		return sourceBlocks == null ? Set.of(rowId) : Set.copyOf(sourceBlocks);
	}

	public static MaterialList fromSchematic(Schematic schematic) {
		Map<String, Integer> required = new HashMap<>();
		long[] cells = {0};
		SchematicBlocks blocks = schematic.blocks();
		blocks.forEachSection((sx, sy, sz, section) -> {
			// This is the same index layout as the layer counts: i 291 is x 3, z 2, y 1. Every
			// cell of a section is read, with no check against the declared size.
			for (int i = 0; i < 4096; i++) {
				int lx = i % 16;
				int lz = (i / 16) % 16;
				int ly = i / 256;
				var ref = section.get(lx, ly, lz);
				if (ref.isAir() || LiquidCells.flowing(ref)) continue;
				// A bubble column is owed as water.
				String id = ref.id().equals("minecraft:bubble_column") ? "minecraft:water" : ref.id();
				int itemCount = ItemsPerCell.of(ref);
				// A block with no item still counts toward the cell total.
				if (itemCount > 0) required.merge(id, itemCount, Integer::sum);
				cells[0]++;
			}
		});
		long totalCells = cells[0];
		// Nothing is placed yet, so everything required is owed.
		Map<String, Integer> owed = new HashMap<>(required);
		// The maps are handed over before the constructor folds them, so whatever the split leaves
		// in them is what the list holds.
		Map<String, Set<String>> sources = BannerDesigns.split(
				schematic,
				BannerDesigns.of(schematic),
				null, null,
				new BannerDesigns.Tallies(
						required,
						new HashMap<>(),
						owed,
						new HashMap<>(),
						new HashMap<>()));
		// Nothing is scanned yet, so every required cell starts as unknown and none as missing.
		return new MaterialList(required, new HashMap<>(), owed,
				totalCells, 0, 0, 0, 0, 0, totalCells).withDesignSources(sources);
	}

	/**
	 * The shorter constructors leave the trailing flags false.
	 */
	public static record Entry(String blockId, int required, int placed, int owed, boolean extra, boolean container, boolean entity) {
		public Entry(String blockId, int required, int placed, int owed, boolean extra, boolean container) {
			this(blockId, required, placed, owed, extra, container, false);
		}
		public Entry(String blockId, int required, int placed, int owed) {
			this(blockId, required, placed, owed, false, false);
		}
		public Entry(String blockId, int required, int placed, int owed, boolean extra) {
			this(blockId, required, placed, owed, extra, false);
		}
	}

	/** Attaches the local wrong-block tallies so owedEntries() can produce extras rows. */
	public MaterialList withExtras(Map<String, Integer> extras) {
		var copy = new MaterialList(required, placed, owed, requiredTotal, placedTotal, missing, wrongBlock, wrongState, extra, unknown,
				extras == null ? Map.of() : extras);
		// The constructor rebuilds sources only from required, which is already folded here. So
		// the existing sources are carried over by hand.
		copy.sources = sources;
		copy.extrasDone = extrasDone;
		copy.containerItems = containerItems; copy.entityItems = entityItems;
		copy.wrongBlockBy = wrongBlockBy; copy.wrongStateBy = wrongStateBy; return copy;
	}

	/** withExtras that also carries the per-material done counts, so the extras rows reflect progress. */
	public MaterialList withExtras(Map<String, Integer> extras, Map<String, Integer> done) {
		var copy = withExtras(extras);
		// Done counts are folded like the extras so their keys match.
		copy.extrasDone = done == null ? Map.of() : asMaterials(done);
		return copy;
	}

	public MaterialList withoutBlocks(Set<String> ids) {
		// Ids are row ids. Only the rows and per-row wrong counts drop; the totals and extras stay
		// as they were.
		if (ids == null || ids.isEmpty()) return this;
		var required = new HashMap<>(this.required);
		var placed = new HashMap<>(this.placed);
		var owed = new HashMap<>(this.owed);
		required.keySet().removeAll(ids);
		placed.keySet().removeAll(ids);
		owed.keySet().removeAll(ids);
		var copy = new MaterialList(required, placed, owed,
				requiredTotal, placedTotal, missing, wrongBlock, wrongState, extra, unknown, extras);
		copy.sources = sources; copy.extrasDone = extrasDone; copy.containerItems = containerItems;
		copy.entityItems = entityItems;
		var keptWrongBlock = new HashMap<>(wrongBlockBy);
		var keptWrongState = new HashMap<>(wrongStateBy);
		keptWrongBlock.keySet().removeAll(ids);
		keptWrongState.keySet().removeAll(ids);
		copy.wrongBlockBy = keptWrongBlock;
		copy.wrongStateBy = keptWrongState;
		return copy;
	}

	// wrong counts keyed by the targeted block; folded the same way the lists are
	MaterialList withWrongByBlock(Map<String, Integer> wrongBlock, Map<String, Integer> wrongState) {
		var copy = withExtras(extras);
		copy.wrongBlockBy = asMaterials(wrongBlock);
		copy.wrongStateBy = asMaterials(wrongState);
		return copy;
	}

	// whole-percent progress for display; never rounds up to 100 before the real total says so,
	// and an empty requirement is full rather than 0
	public static int percent(long placed, long required) {
		// For example, 199 of 200 is 99.5, which rounds to 100 but is held at 99. Placed at or
		// above required, or no requirement, gives 100.
		if (required <= 0 || placed >= required) return 100;
		return (int) Math.min(99, Math.round(placed * 100.0 / required));
	}

	// the list narrowed to the rows the focus shows, with the totals recounted from those rows
	public MaterialList focused(MaterialFocus focus) {
		if (focus == null || focus.isAll()) return this;
		var required = new HashMap<String, Integer>();
		var placed = new HashMap<String, Integer>();
		var owed = new HashMap<String, Integer>();
		var wrongBlockBy = new HashMap<String, Integer>();
		var wrongStateBy = new HashMap<String, Integer>();
		long requiredTotalNew = 0;
		long placedTotalNew = 0;
		long owedTotal = 0;
		long wrongBlockTotal = 0;
		long wrongStateTotal = 0;
		for (var entry : this.required.entrySet()) {
			String id = entry.getKey();
			// A row shows when any block it stands for is shown.
			if (!shows(focus, id)) continue;
			required.put(id, entry.getValue());
			requiredTotalNew += entry.getValue();
			int placedHere = this.placed.getOrDefault(id, 0);
			int owedHere = this.owed.getOrDefault(id, 0);
			int wrongBlockHere = this.wrongBlockBy.getOrDefault(id, 0);
			int wrongStateHere = this.wrongStateBy.getOrDefault(id, 0);
			if (placedHere > 0) placed.put(id, placedHere);
			if (owedHere > 0) owed.put(id, owedHere);
			if (wrongBlockHere > 0) wrongBlockBy.put(id, wrongBlockHere);
			if (wrongStateHere > 0) wrongStateBy.put(id, wrongStateHere);
			placedTotalNew += placedHere;
			owedTotal += owedHere;
			wrongBlockTotal += wrongBlockHere;
			wrongStateTotal += wrongStateHere;
		}
		// missing is what is owed less the wrong blocks; whatever the focused rows
		// neither placed, owe nor hold in the wrong state counts as unknown
		long unknownNew = requiredTotalNew - placedTotalNew - owedTotal - wrongStateTotal;
		// For example, required 10, placed 4, owed 5 and wrong state 2 give -1, which clamps to 0.
		// The extra count is kept from the whole list, not recounted.
		var copy = new MaterialList(required, placed, owed,
				requiredTotalNew, placedTotalNew, owedTotal - wrongBlockTotal, wrongBlockTotal, wrongStateTotal,
				extra, Math.max(0, unknownNew), extras)
				.withWrongByBlock(wrongBlockBy, wrongStateBy);
		// Set by hand for the same reason as in withExtras: the folded required yields no sources.
		copy.sources = sources;
		copy.extrasDone = extrasDone; copy.containerItems = containerItems; copy.entityItems = entityItems;
		return copy;
	}

	public MaterialList withContainerItems(Map<String, int[]> items) {
		var copy = withExtras(extras);
		// The map is stored as given, not copied.
		copy.containerItems = items == null ? Map.of() : items;
		return copy;
	}

	// same [needed, done] shape as the container tally, kept in its own map
	public MaterialList withEntityItems(Map<String, int[]> items) {
		var copy = withExtras(extras);
		copy.entityItems = items == null ? Map.of() : items;
		return copy;
	}

	/** Rows with work remaining: targeted materials still short, plus extras to dig out. */
	public List<Entry> owedEntries() {
		List<Entry> rows = new ArrayList<>();
		for (var entry : owed.entrySet()) {
			if (entry.getValue() <= 0) continue;
			String id = entry.getKey();
			rows.add(new Entry(id,
					required.getOrDefault(id, 0),
					placed.getOrDefault(id, 0),
					entry.getValue()));
		}
		for (var entry : extras.entrySet()) {
			if (entry.getValue() <= 0) continue;
			Entry row = buildExtraEntry(entry.getKey(), entry.getValue());
			// An extra that is already fully dug out is left off.
			if (row.owed() > 0) rows.add(row);
		}
		// Most owed first, with ties in block id order.
		rows.sort(Comparator.comparingInt(Entry::owed).reversed().thenComparing(Entry::blockId));
		return rows;
	}

	/** Every row — targeted, extras, container and entity items — regardless of whether work remains. */
	public List<Entry> allEntries() {
		List<Entry> rows = new ArrayList<>();
		// Each group is in id order, and the groups follow as targeted, extras, containers,
		// entities.
		for (var e : new TreeMap<>(required).entrySet()) {
			String id = e.getKey();
			rows.add(new Entry(id, e.getValue(), placed.getOrDefault(id, 0), owed.getOrDefault(id, 0)));
		}
		for (var e : new TreeMap<>(extras).entrySet()) {
			if (e.getValue() > 0) rows.add(buildExtraEntry(e.getKey(), e.getValue()));
		}
		for (var e : new TreeMap<>(containerItems).entrySet()) {
			int wanted = e.getValue()[0];
			// done is capped at wanted, so the owed count never drops below zero.
			int done = Math.min(wanted, e.getValue()[1]);
			if (wanted > 0) rows.add(new Entry(e.getKey(), wanted, done, wanted - done, false, true));
		}
		for (var e : new TreeMap<>(entityItems).entrySet()) {
			int wanted = e.getValue()[0];
			int done = Math.min(wanted, e.getValue()[1]);
			if (wanted > 0) rows.add(new Entry(e.getKey(), wanted, done, wanted - done, false, false, true));
		}
		return rows;
	}

	/** Items still to fetch for an entry: its owed count, or for a targeted row what is neither placed
	 * nor in the wrong state, whichever is larger. */
	public int toGet(Entry e) {
		if (e.extra() || e.entity() || e.container()) return e.owed();
		// For example, 20 required, 12 placed, 3 in the wrong state and 2 owed give max(2, 5) = 5.
		return Math.max(e.owed(), e.required() - e.placed() - wrongStateBy.getOrDefault(e.blockId(), 0));
	}

	public int owedFor(String blockId) {
		return owed.getOrDefault(material(blockId), 0);
	}

	public int requiredFor(String blockId) {
		return required.getOrDefault(material(blockId), 0);
	}

	public long requiredTotal() { return requiredTotal; }
	public long placedTotal() { return placedTotal; }
	public long missing() { return missing; }
	public long wrongBlock() { return wrongBlock; }
	public long wrongState() { return wrongState; }
	public long extra() { return extra; }
	public long unknown() { return unknown; }

	public double completion() {
		// No requirement counts as complete. The ratio is not clamped, so reported totals can push
		// it past 1.
		return requiredTotal == 0 ? 1.0 : (double) placedTotal / requiredTotal;
	}

	public boolean fullyScanned() { return unknown == 0; }

	// takes the given sources only when this list has none of its own
	private MaterialList withSources(Map<String, Set<String>> from) {
		// Keeps any sources that refolding produced; otherwise takes the given ones.
		if (sources.isEmpty()) sources = from;
		return this;
	}
	private Entry buildExtraEntry(String id, int needed) {
		// done is clamped to 0..needed, so the row's owed count stays between 0 and needed.
		int doneCount = Math.min(needed, Math.max(0, extrasDone.getOrDefault(id, 0)));
		return new Entry(id, needed, doneCount, needed - doneCount, true);
	}

	private boolean shows(MaterialFocus focus, String id) {
		for (String block : blocksFor(id)) if (focus.shows(block)) return true;
		return false;
	}

	private static String material(String id) {
		String standIn = VanillaStandIns.of(id);
		return CellItems.main(standIn != null ? standIn : id);
	}

	private static Map<String, Integer> asMaterials(Map<String, Integer> counts) {
		return asMaterials(counts, null);
	}

	// folds block counts into item counts; counts with no id to map pass through untouched.
	// when `from` is given, every item records the block ids it came from
	private static Map<String, Integer> asMaterials(Map<String, Integer> counts,
			Map<String, Set<String>> from) {
		boolean anyMapped = false;
		for (String id : counts.keySet()) {
			if (VanillaStandIns.of(id) != null || CellItems.of(id) != null) {
				anyMapped = true;
				break;
			}
		}
		// With no id to map, the same map instance is returned, not a copy, and no sources are
		// recorded.
		if (!anyMapped) return counts;

		Map<String, Integer> result = new HashMap<>();
		counts.forEach((blockId, count) -> {
			String standIn = VanillaStandIns.of(blockId);
			String block = standIn != null ? standIn : blockId;
			Map<String, Integer> parts = CellItems.of(block);
			if (parts == null) {
				result.merge(block, count, Integer::sum);
			} else {
				parts.forEach((part, perBlock) ->
						result.merge(part, count * perBlock, Integer::sum));
			}
			if (from != null) {
				for (String item : parts == null ? Set.of(block) : parts.keySet()) {
					from.computeIfAbsent(item, key -> new HashSet<>()).add(blockId);
				}
			}
		});
		return result;
	}
}
