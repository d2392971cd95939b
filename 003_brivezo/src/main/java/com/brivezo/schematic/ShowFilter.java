package com.brivezo.schematic;

/** The named presets behind the "show" setting, plus the custom flag set. */
public enum ShowFilter {
  /** Show every kind. */
  ALL,
  /** Unbuilt blocks only. */
  UNBUILT,
  /** Wrong blocks and wrong states (mistakes). */
  WRONG,
  /** Extra blocks placed where nothing belongs. */
  EXTRA,
  /** Use the custom flag set ({@link ShowKinds}). */
  CUSTOM;

  /** The flag set this preset stands for; {@code custom} backs the {@code CUSTOM} mode. */
  public ShowKinds kinds(ShowKinds custom) {
    return switch (this) {
      case ALL -> ShowKinds.EVERY;
      case UNBUILT -> ShowKinds.of(ShowKinds.Kind.UNBUILT);
      case WRONG -> ShowKinds.of(ShowKinds.Kind.WRONG_BLOCK, ShowKinds.Kind.WRONG_STATE);
      case EXTRA -> ShowKinds.of(ShowKinds.Kind.EXTRA);
      // A null or empty custom set shows everything rather than nothing.
      case CUSTOM -> custom == null || custom.isEmpty() ? ShowKinds.EVERY : custom;
    };
  }

  /**
   * The next mode in the cycle: ALL → UNBUILT → WRONG → EXTRA, and with a custom set
   * made, on to CUSTOM before wrapping to ALL.
   */
  public ShowFilter next(boolean hasCustom) {
    return switch (this) {
      case ALL -> UNBUILT;
      case UNBUILT -> WRONG;
      case WRONG -> EXTRA;
      // CUSTOM is only entered from EXTRA, and only when a custom set exists.
      case EXTRA -> hasCustom ? CUSTOM : ALL;
      case CUSTOM -> ALL;
    };
  }

  /**
   * Parse a persisted setting. Two older names are mapped across: {@code TODO} to
   * {@link #ALL}, and {@code MISTAKES} to {@link #WRONG}. An unknown name falls back
   * to {@link #ALL}.
   */
  public static ShowFilter parse(String name) {
    if (name == null) return ALL;
    return switch (name) {
      case "TODO" -> ALL;
      case "MISTAKES" -> WRONG;
      default -> {
        try {
          // valueOf is case sensitive, so "wrong" falls back to ALL.
          yield ShowFilter.valueOf(name);
        } catch (IllegalArgumentException e) {
          yield ALL;
        }
      }
    };
  }
}
