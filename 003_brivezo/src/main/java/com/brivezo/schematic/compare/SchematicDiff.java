package com.brivezo.schematic.compare;

import com.brivezo.schematic.Placement;
import com.brivezo.schematic.SliceAxis;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.Schematic;
import com.brivezo.schematic.model.SchematicBlocks;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-cell verdict map of a loaded schematic against the world, plus the aggregate
 * tallies — running counters plus per-layer tallies for the sliced list.
 *
 * <p>Verdicts live in <b>schematic-local coordinates</b>, packed per 16³ section as one
 * byte per cell ({@link CellStatus#ordinal()}); a section with no verdicts is simply
 * absent and reads as {@link CellStatus#UNKNOWN}.
 */
public final class SchematicDiff {
  /** {@link CellStatus#ordinal ordinal}-indexed table: {@code byte → status}. */
  private static final CellStatus[] STATUSES = CellStatus.values();

  private final Schematic schematic;
  private final int width, height, length;

  /** Packed {@code sectionKey → byte[4096]} verdicts. */
  private final Map<Long, byte[]> sections = new ConcurrentHashMap<>();

  /** Per-section generation stamp; absent = untouched. */
  private final Map<Long, Long> sectionTouched = new HashMap<>();

  /**
   * Per-section generation of ghost-relevant changes. Separate from {@link #sectionTouched}:
   * it is bumped only when a section's data is put, or when a non-air cell's status flip
   * crosses the {@code UNKNOWN/MISSING ↔ rest} boundary ({@link #ghostSees}).
   */
  private final Map<Long, Long> ghostTouched = new HashMap<>();

  /** Global ghost stamp (0 when nothing was stamped). */
  private long ghostGeneration;

  /** Required (block id → item count) over the schematic's full volume. */
  private final Map<String, Integer> requiredByBlock = new HashMap<>();

  /** Aggregates by <b>block id</b>, in items. */
  private final Map<String, Integer> placedByBlock = new HashMap<>();    // correct
  private final Map<String, Integer> owedByBlock = new HashMap<>();      // missing + wrong block
  /** Of {@link #owedByBlock}, only the <b>wrong-block</b> share. */
  private final Map<String, Integer> wrongBlockByBlock = new HashMap<>();

  /** Items in cells with the right block but the wrong state. */
  private final Map<String, Integer> wrongStateByBlock = new HashMap<>();

  /** Packed ({@code x,y,z}) local keys of every {@code WRONG_STATE}/{@code WRONG_BLOCK}/{@code EXTRA} cell. */
  private final Set<Long> marked = new HashSet<>();
  /** Marked cells per section. */
  private final Map<Long, Integer> markedPerSection = new HashMap<>();
  /** Done (correct or wrong-state) non-air cells per section. */
  private final Map<Long, Integer> donePerSection = new HashMap<>();
  /** Generation of the last change to {@link #marked}. */
  private long markedGeneration;

  /** Per-slice-layer tallies for the three sliced axes. */
  private final LayerTallies[] layers = new LayerTallies[SliceAxis.values().length];

  /**
   * Running totals, in cells. The unknown count is not kept; it is derived in
   * {@link #buildMaterialList} as {@code required - placed - missing - wrongBlock - wrongState}.
   */
  private long requiredTotal, placedTotal, missingTotal, wrongBlockTotal, wrongStateTotal, extraTotal;

  /** Placement version this store was derived under. */
  private int placementVersion;

  /** {@code true} once marked initialised; cleared by {@link #reset}. */
  private boolean initialised;

  /** Changed since the last {@link #clearDirty}. */
  private boolean dirty;

  /** Stamp bumped on every change. */
  private long generation;

  /** Lazily-built {@code BannerDesigns.of} for this schematic. */
  private volatile Map<Long, String> designs;

  public SchematicDiff(Schematic schematic, int placementVersion) {
    this.schematic = schematic;
    this.width = schematic.width();
    this.height = schematic.height();
    this.length = schematic.length();
    this.placementVersion = placementVersion;
    computeRequired();
    this.layers[SliceAxis.X.ordinal()] = new LayerTallies(SliceAxis.X, width);
    this.layers[SliceAxis.Y.ordinal()] = new LayerTallies(SliceAxis.Y, height);
    this.layers[SliceAxis.Z.ordinal()] = new LayerTallies(SliceAxis.Z, length);
    LayerCounts.prepare(schematic);
  }

  /**
   * Decode required counts straight from the schematic's sections. Edge sections, which
   * can hang past the volume, check each cell against the bounds; flowing liquids are
   * not required.
   */
  private void computeRequired() {
    this.requiredByBlock.clear();
    // A one-element array, because the lambdas can only capture effectively final locals.
    long[] total = {0};
    schematic.blocks().forEachSection((sx, sy, sz, section) -> {
      // A section is an edge section when its 16-cell span passes the volume on any axis. For
      // example, with width 20, section sx=1 covers x 16..31, and 16+16=32 > 20.
      boolean edge = (sx << 4) + 16 > width || (sy << 4) + 16 > height || (sz << 4) + 16 > length;
      if (edge) {
        int baseX = sx << 4, baseY = sy << 4, baseZ = sz << 4;
        section.forEachNonAir((lx, ly, lz, ref) -> {
          if (baseX + lx >= width || baseY + ly >= height || baseZ + lz >= length) return;
          if (LiquidCells.flowing(ref)) return;
          addRequired(ref, 1);
          total[0] += 1;
        });
      } else {
        // Interior sections lie wholly inside the volume, so per-state counts can be added without
        // checking each cell.
        section.forEachState((ref, count) -> {
          if (LiquidCells.flowing(ref)) return;
          addRequired(ref, count);
          total[0] += count;
        });
      }
    });
    this.requiredTotal = total[0];
  }

  /** Add the item value of {@code cells} of {@code ref} to the required counts. */
  private void addRequired(BlockStateRef ref, int cells) {
    // Cells worth zero items add no entry, so requiredByBlock holds only positive values.
    int items = cells * ItemsPerCell.of(ref);
    if (items > 0) this.requiredByBlock.merge(ref.id(), items, Integer::sum);
  }

  public Schematic schematic() {
    return this.schematic;
  }

  public int width() { return this.width; }
  public int height() { return this.height; }
  public int length() { return this.length; }

  /**
   * The long cast prevents int overflow. For example, 2000³ = 8,000,000,000, which exceeds int
   * range.
   */
  public long volume() { return (long) this.width * this.height * this.length; }

  public int placementVersion() { return this.placementVersion; }

  /** Monotone stamp bumped on every change. */
  public long generation() { return this.generation; }

  /**
   * @return generation of the last change in the section (0 = untouched)
   */
  public long sectionGeneration(int sectionX, int sectionY, int sectionZ) {
    return this.sectionTouched.getOrDefault(sectionKey(sectionX, sectionY, sectionZ), 0L);
  }

  /** {@link #ghostTouched ghost stamp}; 0 = nothing stamped yet. */
  public long ghostGeneration() { return this.ghostGeneration; }

  public long sectionGhostGeneration(int sectionX, int sectionY, int sectionZ) {
    return this.ghostTouched.getOrDefault(sectionKey(sectionX, sectionY, sectionZ), 0L);
  }

  /**
   * The ghost's edge: a flip matters unless both ends are pending
   * ({@code UNKNOWN} or {@code MISSING}).
   */
  private static boolean ghostSees(CellStatus old, CellStatus now) {
    // For example, MISSING to UNKNOWN is not seen, while MISSING to CORRECT and CORRECT to UNKNOWN
    // are.
    boolean oldPending = old == CellStatus.UNKNOWN || old == CellStatus.MISSING;
    boolean nowPending = now == CellStatus.UNKNOWN || now == CellStatus.MISSING;
    return !oldPending || !nowPending;
  }

  public boolean isInitialised() { return this.initialised; }
  public void markInitialised() { this.initialised = true; }
  public void clearInitialised() { this.initialised = false; }

  /** {@code true} since the last {@link #clearDirty}. */
  public boolean isDirty() { return this.dirty; }

  public void clearDirty() { this.dirty = false; }

  /** Drop all progress (sections, aggregates, tallies) but keep {@code required}. */
  public void reset(int newPlacementVersion) {
    // Required counts and requiredTotal are left as they are, because the schematic itself does
    // not change.
    this.sections.clear();
    this.sectionTouched.clear();
    this.placedByBlock.clear();
    this.owedByBlock.clear();
    this.wrongBlockByBlock.clear();
    this.wrongStateByBlock.clear();
    this.marked.clear();
    this.markedPerSection.clear();
    this.donePerSection.clear();
    this.extraTotal = 0;
    this.wrongStateTotal = 0;
    this.wrongBlockTotal = 0;
    this.missingTotal = 0;
    this.placedTotal = 0;
    // Slots are checked for null because reset is public and runs over the whole array.
    for (LayerTallies t : this.layers) if (t != null) t.clearVerdicts();
    this.placementVersion = newPlacementVersion;
    this.initialised = false;
    this.dirty = true;
    this.generation++;
    // Every verdict vanished, so any ghost view must refresh.
    this.ghostGeneration = this.generation;
    // Every mark just vanished, so the marked set counts as changed.
    this.markedGeneration = this.generation;
  }

  /**
   * Copy section verdicts from {@code from} for every cell whose schematic block is
   * unchanged between the two stores. Ignored unless the dimensions match.
   */
  public void carryFrom(SchematicDiff from) {
    // A null source or any dimension mismatch copies nothing, and current verdicts are kept.
    if (from == null || from.width != this.width || from.height != this.height || from.length != this.length) {
      return;
    }
    SchematicBlocks was = from.schematic.blocks();
    SchematicBlocks now = this.schematic.blocks();
    int size = 16;
    for (Map.Entry<Long, byte[]> e : from.sections.entrySet()) {
      long k = e.getKey();
      // Section coordinates are sign-extended before the shift, so a section at -1 yields base -16
      // rather than a large positive value.
      int bx = signExtend((int) ((k >>> 42) & 0x1FFFFF)) << 4;
      int by = signExtend((int) ((k >>> 21) & 0x1FFFFF)) << 4;
      int bz = signExtend((int) (k & 0x1FFFFF)) << 4;
      byte[] sec = e.getValue();
      for (int i = 0; i < sec.length; i++) {
        // A zero byte is what a freshly allocated section holds; such cells are not copied.
        if (sec[i] == 0) continue;
        // This decoding must match localIndex. For example, i=531 gives x offset 3, z offset 1 and
        // y offset 2.
        int x = bx + i % size, z = bz + (i / size) % size, y = by + i / (size * size);
        // Edge sections can hold bytes past the volume; those cells are skipped.
        if (x >= this.width || y >= this.height || z >= this.length) continue;
        // A verdict is carried only when the schematic block at the cell is equal in both stores.
        // Where the block changed, the old verdict no longer applies and the cell stays UNKNOWN.
        if (was.get(x, y, z).equals(now.get(x, y, z))) {
          // Going through setStatus keeps every tally, mark and stamp in step with the copied
          // byte.
          setStatus(x, y, z, STATUSES[sec[i]]);
        }
      }
    }
  }

  /** @return the cell's verdict, or {@link CellStatus#UNKNOWN UNKNOWN} if never checked. */
  public CellStatus status(int x, int y, int z) {
    byte[] sec = this.sections.get(sectionKey(x >> 4, y >> 4, z >> 4));
    if (sec == null) return CellStatus.UNKNOWN;
    return STATUSES[sec[localIndex(x, y, z)]];
  }

  /** Raw status bytes (ordinal per YZX cell) of the section, or {@code null} if nothing was checked there. */
  byte[] statusSection(int sectionX, int sectionY, int sectionZ) {
    return this.sections.get(sectionKey(sectionX, sectionY, sectionZ));
  }

  /**
   * Record a verdict and update the running tallies. A same-status write is a no-op.
   */
  public void setStatus(int x, int y, int z, CellStatus status) {
    long key = sectionKey(x >> 4, y >> 4, z >> 4);
    byte[] sec = this.sections.get(key);
    if (sec == null) {
      // Writing UNKNOWN into an absent section would change nothing, so no 4096-byte array is
      // allocated.
      if (status == CellStatus.UNKNOWN) return; // clearing nothing is free
      sec = new byte[4096];
      this.sections.put(key, sec);
    }
    int idx = localIndex(x, y, z);
    CellStatus old = STATUSES[sec[idx]];
    // An unchanged status returns before any stamp, so generation, dirty and the tallies move only
    // on a real change.
    if (old == status) return;
    sec[idx] = (byte) status.ordinal();
    this.dirty = true;
    this.generation++;
    this.sectionTouched.put(key, this.generation);
    // The marked set changes only when the status crosses the marked/unmarked boundary. For
    // example, WRONG_STATE to EXTRA keeps the key in the set.
    if (isMarked(old) != isMarked(status)) {
      if (isMarked(status)) {
        this.marked.add(cellKey(x, y, z));
        this.markedPerSection.merge(key, 1, Integer::sum);
      } else {
        this.marked.remove(cellKey(x, y, z));
        // Returning null removes the entry, so markedPerSection holds only positive counts.
        this.markedPerSection.computeIfPresent(key, (k, n) -> n > 1 ? n - 1 : null);
      }
    }
    // Any change involving a marked status stamps the marked generation.
    if (isMarked(old) || isMarked(status)) this.markedGeneration = this.generation;
    // Done counts cover non-air cells only.
    BlockStateRef ref = this.schematic.blocks().get(x, y, z);
    // Air cells never count as done, even when their status is CORRECT.
    if (!ref.isAir() && isDone(old) != isDone(status)) {
      if (isDone(status)) this.donePerSection.merge(key, 1, Integer::sum);
      else this.donePerSection.computeIfPresent(key, (k, n) -> n > 1 ? n - 1 : null);
    }
    // Only flips across the ghost's edge stamp the ghost generation.
    if (!ref.isAir() && ghostSees(old, status)) {
      this.ghostTouched.put(key, this.generation);
      this.ghostGeneration = this.generation;
    }
    // Layer tallies are updated before the air check below, because EXTRA counts apply to air
    // cells as well.
    for (LayerTallies t : this.layers) if (t != null) t.change(t.coord(x, y, z), ref, old, status);
    if (old == CellStatus.EXTRA) this.extraTotal--;
    if (status == CellStatus.EXTRA) this.extraTotal++;
    // Air cells carry no required items, so the per-block aggregates skip them.
    if (ref.isAir()) return;
    int items = ItemsPerCell.of(ref);
    // The old status's share is removed before the new one is added. For example, MISSING to
    // CORRECT with 1 item gives missing -1 and owed -1, then placed +1 on both.
    applyDelta(ref.id(), old, -1, -items);
    applyDelta(ref.id(), status, 1, items);
  }

  /** A cell counts as done when it is {@code CORRECT} or {@code WRONG_STATE}. */
  private static boolean isDone(CellStatus status) {
    return status == CellStatus.CORRECT || status == CellStatus.WRONG_STATE;
  }

  /** Done non-air cells in the section. */
  int doneIn(int sectionX, int sectionY, int sectionZ) {
    return this.donePerSection.getOrDefault(sectionKey(sectionX, sectionY, sectionZ), 0);
  }

  private void applyDelta(String id, CellStatus status, int cells, int items) {
    switch (status) {
      case CORRECT -> {
        this.placedTotal += cells;
        bump(this.placedByBlock, id, items);
      }
      case MISSING -> {
        this.missingTotal += cells;
        bump(this.owedByBlock, id, items);
      }
      case WRONG_BLOCK -> {
        this.wrongBlockTotal += cells;
        bump(this.owedByBlock, id, items);
        bump(this.wrongBlockByBlock, id, items);
      }
      case WRONG_STATE -> {
        this.wrongStateTotal += cells;
        bump(this.wrongStateByBlock, id, items);
      }
      // UNKNOWN and EXTRA affect no per-block aggregate here; EXTRA is counted separately in
      // setStatus.
      default -> { }
    }
  }

  /**
   * Add {@code sign} to {@code map[id]}, dropping the key when it reaches zero or below — so the
   * maps hold only positive entries.
   *
   * @param map  the aggregate map to update
   * @param id   block id the delta applies to
   * @param sign signed delta
   */
  private static void bump(Map<String, Integer> map, String id, int sign) {
    // A zero-item delta must not create an entry.
    if (sign == 0) return;
    int v = map.getOrDefault(id, 0) + sign;
    // Dropping at zero or below keeps only positive entries, so a removal with no prior entry
    // leaves no trace.
    if (v <= 0) map.remove(id);
    else map.put(id, v);
  }

  /** @return total EXTRA cells. */
  public long extraCount() {
    return this.extraTotal;
  }

  /** @return how many items of {@code blockId} the build still owes (missing + wrong block); {@code 0} if none. */
  public int owedFor(String blockId) {
    return this.owedByBlock.getOrDefault(blockId, 0);
  }

  /** @return the item value still owed for one block; negative = over-placed */
  int leftFor(String blockId) {
    // For example, 10 required, 6 placed and 2 wrong state leave 2. A negative result means more
    // of the block was placed than required.
    return requiredFor(blockId)
      - this.placedByBlock.getOrDefault(blockId, 0)
      - this.wrongStateByBlock.getOrDefault(blockId, 0);
  }

  /** @return the item value of {@code blockId} the schematic requires (0 = absent) */
  public int requiredFor(String blockId) {
    return this.requiredByBlock.getOrDefault(blockId, 0);
  }

  /**
   * @return a copy of every block id the schematic requires
   */
  public Set<String> materials() {
    return Set.copyOf(this.requiredByBlock.keySet());
  }

  // --- whole-schematic tallies (running, O(1)) ---

  public long requiredTotal() {
    return this.requiredTotal;
  }

  public long placedTotal() {
    return this.placedTotal;
  }

  public long missingTotal() {
    return this.missingTotal;
  }

  public long wrongBlockTotal() {
    return this.wrongBlockTotal;
  }

  public long wrongStateTotal() {
    return this.wrongStateTotal;
  }

  /** @return snapshot of the whole-schematic material list (banner counts) */
  public MaterialList buildMaterialList() {
    // Unknown is the leftover of required. For example, 100 required, 40 placed, 10 missing, 5
    // wrong block and 5 wrong state leave 40 unknown, and it is clamped at zero below.
    long unknown = this.requiredTotal - this.placedTotal - this.missingTotal
      - this.wrongBlockTotal - this.wrongStateTotal;
    // The split annotates the maps it is given: hand it copies, so the live tallies stay untouched.
    BannerDesigns.Tallies t = new BannerDesigns.Tallies(
      new HashMap<>(this.requiredByBlock), new HashMap<>(this.placedByBlock), new HashMap<>(this.owedByBlock),
      new HashMap<>(this.wrongBlockByBlock), new HashMap<>(this.wrongStateByBlock));
    // A null filter splits every banner in the schematic.
    Map<String, Set<String>> sources = BannerDesigns.split(this.schematic, designs(), null, this::status, t);
    return new MaterialList(t.required(), t.placed(), t.owed(), this.requiredTotal, this.placedTotal, this.missingTotal,
      this.wrongBlockTotal, this.wrongStateTotal, this.extraTotal, Math.max(0, unknown))
      .withWrongByBlock(t.wrongBlock(), t.wrongState())
      .withDesignSources(sources);
  }

  /** Banner designs of the schematic, built on first use and cached. */
  private Map<Long, String> designs() {
    Map<Long, String> d = this.designs;
    // Concurrent first calls may each build the map; each stores and returns its own result.
    return d == null ? (this.designs = BannerDesigns.of(this.schematic)) : d;
  }

  /**
   * @return material list sliced to a world layer interval, resolved to local layers via
   *         {@link FootprintTransform} for the X and Z axes
   */
  public MaterialList buildMaterialList(SliceAxis axis, Placement.Rotation rotation, boolean flipped, int lo, int hi) {
    // Rotation and flip don't move Y layers.
    if (axis == SliceAxis.Y) return buildMaterialList(axis, lo, hi);
    FootprintTransform.LocalLayers local =
      FootprintTransform.localLayers(axis == SliceAxis.X, rotation, flipped, this.width, this.length, lo, hi);
    // After rotation or flip, a world X slice can land on the local Z axis, and a world Z slice on
    // the local X axis.
    return buildMaterialList(local.alongX() ? SliceAxis.X : SliceAxis.Z, local.lo(), local.hi());
  }

  /**
   * @return material list sliced to cell layers {@code [lo, hi)} on the given axis,
   *         summed from the per-layer tallies
   */
  public MaterialList buildMaterialList(SliceAxis axis, int lo, int hi) {
    LayerTallies t = this.layers[axis.ordinal()];
    // Required counts per layer are precomputed for the schematic.
    LayerCounts.Axis need = LayerCounts.of(this.schematic).axis(axis);
    Map<String, Integer> required = new HashMap<>();
    Map<String, Integer> placed = new HashMap<>();
    Map<String, Integer> owed = new HashMap<>();
    Map<String, Integer> wrongBlockBy = new HashMap<>();
    Map<String, Integer> wrongStateBy = new HashMap<>();
    long reqT = 0, plT = 0, miss = 0, wrongBlk = 0, wrongSt = 0, ex = 0;
    // The range is clamped to the axis and is half-open. If lo >= hi, or the range misses the
    // axis, the list is empty.
    for (int c = Math.max(0, lo), end = Math.min(t.size(), hi); c < end; c++) {
      need.required()[c].forEach((id, n) -> required.merge(id, n, Integer::sum));
      sumInto(t.placed[c], placed);
      sumInto(t.owed[c], owed);
      sumInto(t.wrongBlockBy[c], wrongBlockBy);
      sumInto(t.wrongStateBy[c], wrongStateBy);
      reqT += need.requiredTotal()[c];
      plT += t.placedTotal[c];
      miss += t.missing[c];
      wrongBlk += t.wrongBlock[c];
      wrongSt += t.wrongState[c];
      ex += t.extra[c];
    }
    // A per-slice unknown is not tallied; it is the leftover of the sliced required total.
    long unk = reqT - plT - miss - wrongBlk - wrongSt;
    // The same clamp as the tally loop, so banner filtering matches exactly the layers summed
    // above.
    int from = Math.max(0, lo), to = Math.min(t.size(), hi);
    // Only banners whose coordinate on the axis lies inside the slice are split.
    Map<String, Set<String>> sources = BannerDesigns.split(this.schematic, designs(),
      cell -> {
        int at = switch (axis) {
          case X -> BannerDesigns.x(cell);
          case Y -> BannerDesigns.y(cell);
          case Z -> BannerDesigns.z(cell);
        };
        return at >= from && at < to;
      }, this::status,
      new BannerDesigns.Tallies(required, placed, owed, wrongBlockBy, wrongStateBy));
    return new MaterialList(required, placed, owed, reqT, plT, miss, wrongBlk, wrongSt, ex, Math.max(0, unk))
      .withWrongByBlock(wrongBlockBy, wrongStateBy)
      .withDesignSources(sources);
  }

  private static void sumInto(Map<String, Integer> from, Map<String, Integer> into) {
    if (from != null) from.forEach((id, n) -> into.merge(id, n, Integer::sum));
  }

  /**
   * Per-slice-layer tallies for one axis — the same stats as the global tallies, restricted to one layer,
   * maintained in lockstep with {@link SchematicDiff#applyDelta}. Indexed by the layer's coordinate on
   * {@link #axis} (x, y, or z).
   */
  private static final class LayerTallies {
    final SliceAxis axis;
    final Map<String, Integer>[] placed;     // correct item count
    final Map<String, Integer>[] owed;       // missing + wrong-block item count
    final Map<String, Integer>[] wrongBlockBy;
    final Map<String, Integer>[] wrongStateBy;
    final long[] placedTotal, missing, wrongBlock, wrongState, extra;

    @SuppressWarnings("unchecked")
    LayerTallies(SliceAxis axis, int size) {
      this.axis = axis;
      // Maps stay null until a layer first receives a positive delta.
      placed = new Map[size]; owed = new Map[size];
      wrongBlockBy = new Map[size]; wrongStateBy = new Map[size];
      placedTotal = new long[size]; missing = new long[size]; wrongBlock = new long[size];
      wrongState = new long[size]; extra = new long[size];
    }

    int size() {
      return this.placedTotal.length;
    }

    /**
     * @return the slice-axis coordinate of cell {@code (x, y, z)} for this layer set */
    int coord(int x, int y, int z) {
      return switch (this.axis) {
        case X -> x;
        case Y -> y;
        case Z -> z;
      };
    }

    void change(int c, BlockStateRef ref, CellStatus old, CellStatus now) {
      // Coordinates outside the axis, such as cells past the volume, change no layer tally.
      if (c < 0 || c >= size()) return;
      if (old == CellStatus.EXTRA) this.extra[c]--;
      if (now == CellStatus.EXTRA) this.extra[c]++;
      if (ref.isAir()) return;
      int items = ItemsPerCell.of(ref);
      apply(c, ref.id(), old, -1, -items);
      apply(c, ref.id(), now, 1, items);
    }

    void apply(int c, String id, CellStatus st, int cells, int items) {
      switch (st) {
        case CORRECT -> { this.placedTotal[c] += cells; bump(this.placed, c, id, items); }
        case MISSING -> { this.missing[c] += cells; bump(this.owed, c, id, items); }
        case WRONG_BLOCK -> {
          this.wrongBlock[c] += cells;
          bump(this.owed, c, id, items);
          bump(this.wrongBlockBy, c, id, items);
        }
        case WRONG_STATE -> { this.wrongState[c] += cells; bump(this.wrongStateBy, c, id, items); }
        default -> { }
      }
    }

    private static void bump(Map<String, Integer>[] maps, int c, String id, int sign) {
      Map<String, Integer> map = maps[c];
      if (map == null) {
        // With no map yet, a negative delta has nothing to subtract from.
        if (sign <= 0) return; // nothing to accumulate — don't allocate for a non-positive delta
        maps[c] = map = new HashMap<>();
      }
      SchematicDiff.bump(map, id, sign);
    }

    /**
     * Zero every layer tally, keeping the arrays. The layer maps are dropped and rebuilt
     * lazily by {@link #bump}.
     */
    void clearVerdicts() {
      Arrays.fill(this.placed, null);
      Arrays.fill(this.owed, null);
      Arrays.fill(this.wrongBlockBy, null);
      Arrays.fill(this.wrongStateBy, null);
      Arrays.fill(this.placedTotal, 0L);
      Arrays.fill(this.missing, 0L);
      Arrays.fill(this.wrongBlock, 0L);
      Arrays.fill(this.wrongState, 0L);
      Arrays.fill(this.extra, 0L);
    }
  }

  /**
   * Visitor over marked cells in schematic-local coordinates; returning {@code false} stops
   * the walk.
   */
  @FunctionalInterface
  public interface MarkedConsumer {
    boolean accept(int x, int y, int z, CellStatus status);
  }

  /** Visit the raw status bytes ({@code idx = y·256 + z·16 + x}) of one section. */
  @FunctionalInterface
  public interface SectionConsumer {
    void accept(int sectionX, int sectionY, int sectionZ, byte[] verdicts);
  }

  private static boolean isMarked(CellStatus st) {
    return st == CellStatus.WRONG_STATE || st == CellStatus.WRONG_BLOCK || st == CellStatus.EXTRA;
  }

  private static long cellKey(int x, int y, int z) {
    // Same 21-bit field layout as sectionKey, but over cell coordinates.
    return ((long) (x & 0x1FFFFF) << 42) | ((long) (y & 0x1FFFFF) << 21) | (z & 0x1FFFFF);
  }

  /** Visit every marked cell's verdict until the consumer returns {@code false}. */
  public void forEachMarked(MarkedConsumer consumer) {
    for (long key : this.marked) {
      int x = (int) ((key >>> 42) & 0x1FFFFF);
      int y = (int) ((key >>> 21) & 0x1FFFFF);
      int z = (int) (key & 0x1FFFFF);
      // The status is re-read from the section bytes rather than stored with the key.
      if (!consumer.accept(x, y, z, status(x, y, z))) return;
    }
  }

  /** @return stamp of {@link #marked}'s last change. */
  public long markedGeneration() { return this.markedGeneration; }

  /** Visitor over the sections that hold marks and their mark count. */
  @FunctionalInterface
  public interface MarkedSectionConsumer {
    void accept(int sectionX, int sectionY, int sectionZ, int markedCount);
  }

  /** Visit every section with marks — iterates {@link #markedPerSection}, never the section map. */
  public void forEachMarkedSection(MarkedSectionConsumer consumer) {
    for (Map.Entry<Long, Integer> e : this.markedPerSection.entrySet()) {
      long k = e.getKey();
      consumer.accept(signExtend((int) ((k >>> 42) & 0x1FFFFF)),
        signExtend((int) ((k >>> 21) & 0x1FFFFF)),
        signExtend((int) (k & 0x1FFFFF)),
        e.getValue());
    }
  }

  /**
   * Visit only a section's marked cells, decoded to schematic-local coordinates, by
   * scanning the section's status bytes.
   *
   * @param consumer visitor
   * @return {@code false} when the consumer stopped early
   */
  public boolean forEachMarkedIn(int sectionX, int sectionY, int sectionZ, MarkedConsumer consumer) {
    byte[] sec = this.sections.get(sectionKey(sectionX, sectionY, sectionZ));
    if (sec == null) return true;
    int baseX = sectionX << 4, baseY = sectionY << 4, baseZ = sectionZ << 4;
    for (int i = 0; i < sec.length; i++) {
      CellStatus st = STATUSES[sec[i]];
      if (!isMarked(st)) continue;
      // The index packs x in bits 0-3, z in bits 4-7 and y in bits 8-11, as in localIndex.
      if (!consumer.accept(baseX + (i & 15), baseY + ((i >> 8) & 15), baseZ + ((i >> 4) & 15), st)) return false;
    }
    return true;
  }

  /** Visit every known section's verdict bytes + coordinates. */
  public void forEachSection(SectionConsumer consumer) {
    for (Map.Entry<Long, byte[]> e : this.sections.entrySet()) {
      long k = e.getKey();
      int sx = (int) ((k >>> 42) & 0x1FFFFF);
      int sy = (int) ((k >>> 21) & 0x1FFFFF);
      int sz = (int) (k & 0x1FFFFF);
      consumer.accept(signExtend(sx), signExtend(sy), signExtend(sz), e.getValue());
    }
  }

  /**
   * Store one section's verdicts as-is.
   * <b>Aggregates are not updated</b> — callers must invoke
   * {@link #recomputeAggregates} once after all sections are in. Ignored on
   * {@code null} data or a length other than 4096.
   */
  public void putSection(int sx, int sy, int sz, byte[] data) {
    if (data == null || data.length != 4096) return;
    long key = sectionKey(sx, sy, sz);
    // The array is stored as given, not copied; later setStatus calls write into it.
    this.sections.put(key, data);
    // Stamp both the section and the ghost generation.
    this.sectionTouched.put(key, ++this.generation);
    // Any cell of the section may have changed, so the ghost stamp is set unconditionally.
    this.ghostTouched.put(key, this.generation);
    this.ghostGeneration = this.generation;
  }

  /**
   * Fold verdict bytes onto the known ones — every valid non-zero byte inside the volume
   * is applied through {@link #setStatus}.
   *
   * @return whether anything changed
   */
  public boolean mergeSection(int sx, int sy, int sz, byte[] data) {
    if (data == null || data.length != 4096) return false;
    int baseX = sx << 4, baseY = sy << 4, baseZ = sz << 4;
    // A section whose origin lies outside the volume is rejected whole.
    if (baseX < 0 || baseY < 0 || baseZ < 0 || baseX >= this.width || baseY >= this.height
      || baseZ >= this.length) return false;
    long before = this.generation;
    for (int i = 0; i < data.length; i++) {
        int b = data[i];
        // Java bytes are signed, so values 128..255 read as negative. Those, zero and anything
        // past the last ordinal are skipped, which means a merge never clears a verdict back to
        // UNKNOWN.
        if (b <= 0 || b >= STATUSES.length) continue;
        int x = baseX + (i & 15), y = baseY + ((i >> 8) & 15), z = baseZ + ((i >> 4) & 15);
        if (x >= this.width || y >= this.height || z >= this.length) continue;
        setStatus(x, y, z, STATUSES[b]);
    }
    // setStatus bumps generation only on a real change, so an unmoved stamp means nothing changed.
    return this.generation != before;
  }

  /**
   * Rebuild aggregates from the current section store, without replaying every cell
   * through {@link #setStatus}.
   */
  public void recomputeAggregates() {
    this.placedByBlock.clear();
    this.owedByBlock.clear();
    this.wrongBlockByBlock.clear();
    this.wrongStateByBlock.clear();
    this.marked.clear();
    this.markedPerSection.clear();
    this.donePerSection.clear();
    this.extraTotal = 0;
    this.wrongStateTotal = 0;
    this.wrongBlockTotal = 0;
    this.missingTotal = 0;
    this.placedTotal = 0;
    // No null check is needed: the constructor fills all three axis slots.
    for (LayerTallies t : this.layers) t.clearVerdicts();
    // Bulk-aggregate from the section grids: per section one palette-indexed histogram,
    // then one apply() per (axis, layer, palette entry, status) instead of per filled cell.
    SchematicBlocks blocks = this.schematic.blocks();
    final int kinds = STATUSES.length;
    final int side = 16;
    blocks.forEachSection((sx, sy, sz, section) -> {
      byte[] verdicts = this.sections.get(sectionKey(sx, sy, sz));
      // A section with no verdicts, or with no blocks, adds nothing to the per-block histograms.
      if (verdicts == null || section.isEmpty()) return;
      int[] base = {sx << 4, sy << 4, sz << 4};
      List<BlockStateRef> palette = section.paletteView();
      // [axis][paletteIndex][layer][status] histograms; the cell index packs
      // x in bits 0-3, z in bits 4-7 and y in bits 8-11.
      int[][] counts = new int[3][palette.size() * side * kinds];
      // A one-element array, so the lambda can accumulate into it.
      int[] done = {0};
      section.forEachNonAirIndex((i, paletteIndex) -> {
        int lx = i & 15, ly = (i >> 8) & 15, lz = (i >> 4) & 15;
        // Cells past the volume in edge sections are dropped here, so base + layer at the apply
        // call below stays inside the layer arrays.
        if (base[0] + lx >= this.width || base[1] + ly >= this.height
          || base[2] + lz >= this.length) return;
        int verdict = verdicts[i];
        if (verdict == 0) return;
        // The histogram index is (palette entry * 16 + layer) * kinds + status. For example,
        // palette entry 2, layer 5 and status 3 with kinds K give (2*16 + 5)*K + 3.
        counts[0][(paletteIndex * side + lx) * kinds + verdict]++;
        counts[1][(paletteIndex * side + ly) * kinds + verdict]++;
        counts[2][(paletteIndex * side + lz) * kinds + verdict]++;
        if (isDone(STATUSES[verdict])) done[0]++;
      });
      // donePerSection — what the live setStatus path maintains, so the rebuild must too.
      if (done[0] > 0)
        this.donePerSection.merge(sectionKey(sx, sy, sz), done[0], Integer::sum);
      for (int p = 0; p < palette.size(); p++) {
        BlockStateRef ref = palette.get(p);
        if (ref.isAir()) continue;
        String id = ref.id();
        int per = ItemsPerCell.of(ref); // items a cell of this state is worth
        for (int a = 0; a < 3; a++) {
          LayerTallies tallies = this.layers[a];
          for (int layer = 0; layer < side; layer++) {
            int at = (p * side + layer) * kinds;
            // Starting at 1 skips ordinal 0, which carries no tally.
            for (int st = 1; st < kinds; st++) {
              int n = counts[a][at + st];
              if (n == 0) continue;
              // Counts and items are applied in bulk. For example, n=12 cells worth 2 items each
              // add 24 items in one call.
              tallies.apply(base[a] + layer, id, STATUSES[st], n, n * per);
              // Count the unsliced aggregates once, on the first axis only.
              if (a == 0) applyDelta(id, STATUSES[st], n, n * per);
            }
          }
        }
      }
    });
    // EXTRA cells, the marked set and the per-section mark counts rebuild from the bytes.
    for (byte[] sec : this.sections.values()) {
      // EXTRA is counted from every stored byte, including air cells, since setStatus counts EXTRA
      // before its air check.
      for (byte b : sec) if (STATUSES[b] == CellStatus.EXTRA) this.extraTotal++;
    }
    forEachSection((sx, sy, sz, bytes) -> {
      int baseX = sx << 4, baseY = sy << 4, baseZ = sz << 4;
      for (int i = 0; i < bytes.length; i++) {
        if (!isMarked(STATUSES[bytes[i]])) continue;
        this.marked.add(cellKey(baseX + (i & 15), baseY + ((i >> 8) & 15), baseZ + ((i >> 4) & 15)));
        this.markedPerSection.merge(sectionKey(sx, sy, sz), 1, Integer::sum);
      }
    });
    // Layer EXTRA counts index the arrays directly, without change()'s range guard, so the bounds
    // check here is required.
    forEachMarked((x, y, z, st) -> {
      if (st == CellStatus.EXTRA && x < this.width && y < this.height && z < this.length) {
        for (LayerTallies tallies : this.layers) tallies.extra[tallies.coord(x, y, z)]++;
      }
      return true;
    });
    // The single stamp covers the whole rebuild; marked and ghost stamps move with it because
    // either set may differ.
    this.generation++;
    this.markedGeneration = this.generation;
    this.ghostGeneration = this.generation;
  }

  // --- packing ---

  /** @return section coordinates packed as three 21-bit fields. */
  private static long sectionKey(int sx, int sy, int sz) {
    // Each coordinate is masked to 21 bits, so a negative section coordinate wraps into its field
    // instead of spilling into the neighbouring one; the three fields fill bits 0-62.
    return ((long) (sx & 0x1FFFFF) << 42)
      | ((long) (sy & 0x1FFFFF) << 21)
      | (sz & 0x1FFFFF);
  }

  /** @return index in [0, 4096) = {@code ((y & 15) * 16 + (z & 15)) * 16 + (x & 15)}. */
  private static int localIndex(int x, int y, int z) {
    // Layout is y-major, then z, then x. For example, x=3, y=2, z=1 gives (2*16 + 1)*16 + 3 = 531.
    return (((y & 15) << 4) | (z & 15)) << 4 | (x & 15);
  }

  /**
   * Sign-extend a 21-bit field back to a Java int.
   *
   * @param v raw 21-bit value from a position key
   */
  private static int signExtend(int v) {
    // Shifting the 21-bit field up to the sign bit and arithmetically back restores negatives: raw
    // 0x1FFFFF becomes -1 and raw 0x100000 becomes -1048576, while raw 5 stays 5.
    return (v << 11) >> 11;
  }
}
