package com.brivezo.schematic;

import com.brivezo.schematic.compare.CellStatus;

/**
 * Which discrepancy kinds a schematic shows — the "show" setting behind the presets
 * (everything, unbuilt, wrong, extra) and the custom mode.
 */
public record ShowKinds(int mask) {

  /** A discrepancy kind. */
  public enum Kind {
    /** Not built yet. */
    UNBUILT,
    /** A different block than the schematic's. */
    WRONG_BLOCK,
    /** The right block but in the wrong state. */
    WRONG_STATE,
    /** Something built where nothing belongs. */
    EXTRA;

    /** This kind's bit in the mask. */
    int bit() {
      // The bit follows declaration order: UNBUILT 1, WRONG_BLOCK 2, WRONG_STATE 4, EXTRA 8.
      // Reordering the kinds changes every mask value.
      return 1 << ordinal();
    }

    /** Map a compare status to its kind; {@code null} for any other status. */
    public static Kind of(CellStatus status) {
      return switch (status) {
        // An UNKNOWN status counts as unbuilt.
        case UNKNOWN, MISSING -> UNBUILT;
        case WRONG_BLOCK -> WRONG_BLOCK;
        case WRONG_STATE -> WRONG_STATE;
        case EXTRA -> EXTRA;
        default -> null;
      };
    }
  }

  /** No kinds shown. */
  public static final ShowKinds NONE = new ShowKinds(0);

  /** Every kind shown. */
  public static final ShowKinds EVERY = new ShowKinds((1 << Kind.values().length) - 1);

  /** Drops any bits that stand for no kind. */
  public ShowKinds {
    // A mask of 0x1F is stored as 0x0F.
    mask &= (1 << Kind.values().length) - 1;
  }

  /** Only the given kinds shown. */
  public static ShowKinds of(Kind... kinds) {
    int m = 0;
    for (Kind k : kinds) m |= k.bit();
    return new ShowKinds(m);
  }

  public boolean has(Kind kind) {
    return (mask & kind.bit()) != 0;
  }

  /** A copy of this set with {@code kind} added or dropped. */
  public ShowKinds with(Kind kind, boolean on) {
    return new ShowKinds(on ? mask | kind.bit() : mask & ~kind.bit());
  }

  public boolean isEmpty() {
    return mask == 0;
  }

  /** Whether a scanned cell of {@code status} is shown (framed). Correct and unbuilt cells never are. */
  public boolean marks(CellStatus status) {
    Kind kind = Kind.of(status);
    // Unbuilt cells are never framed, even when UNBUILT is on.
    return kind != null && kind != Kind.UNBUILT && has(kind);
  }

  /** Whether the ghost renders other than the finished state (unbuilt or wrong kinds on). */
  public boolean drawsGhost() {
    return has(Kind.UNBUILT) || has(Kind.WRONG_BLOCK) || has(Kind.WRONG_STATE);
  }

  /** Whether the ghost shows {@code status} — a disabled kind renders as built. */
  public boolean ghostShows(CellStatus status) {
    // Correct cells always render in the ghost, whatever the mask.
    if (status == CellStatus.CORRECT) return true;
    Kind kind = Kind.of(status);
    // EXTRA never renders in the ghost, and a switched-off kind returns false here.
    return kind != null && kind != Kind.EXTRA && has(kind);
  }
}
