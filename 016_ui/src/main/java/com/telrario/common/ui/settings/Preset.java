package com.telrario.common.ui.settings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

/**
 * A set of values for settings rows, each named by the row's label key. A preset the player saved
 * ({@link #own}) drops keys that no row answers to instead of failing on them.
 */
public final class Preset {

  /** Insertion order, so the values line up with {@link #rows}. */
  private final Map<String, Object> values = new LinkedHashMap<>();
  /**
   * Set by own() or owner(); rows() looks rows up through it, so it must be set before apply,
   * inUse or describeParts run.
   */
  private Settings owner;
  /** The rows the values belong to, looked up once. */
  private List<Setting> rows;
  /** Saved by the player rather than declared in code. */
  private boolean own;

  /** How many lines an own preset's description lists before counting the rest. */
  static final int OWN_LINES = 8;

  private Preset() {}

  /** A preset saved by the player from the given values. */
  static Preset own(Settings owner, Map<String, Object> values) {
    Preset preset = new Preset();
    preset.own = true;
    preset.owner = owner;
    preset.values.putAll(values);
    return preset;
  }

  boolean isOwn() {
    return own;
  }

  public static Preset of() {
    return new Preset();
  }

  /** Sets the row with this label key to {@code value}. */
  public Preset set(String labelKey, Object value) {
    values.put(labelKey, value);
    return this;
  }

  void owner(Settings settings) {
    this.owner = settings;
  }

  /**
   * The rows named by the keys, in the same order as {@code values}. An own preset drops keys no row
   * has; any other preset fails on them.
   */
  private List<Setting> rows() {
    // The list is built on first use and kept, so every set() call has to come before the first
    // apply, inUse or describe call.
    if (rows == null) {
      List<Setting> found = new ArrayList<>();
      Iterator<String> it = values.keySet().iterator();
      while (it.hasNext()) {
        String key = it.next();
        Setting s = owner.find(key);
        if (s == null && own) {
          // Removing through the iterator keeps the map and the found list in step; removing from
          // the map inside a for-each loop would throw ConcurrentModificationException.
          it.remove();
          continue;
        }
        if (s == null) throw new IllegalStateException("Preset sets " + key + ", which no settings row has");
        found.add(s);
      }
      rows = found;
    }
    return rows;
  }

  /** Writes the values to their rows. */
  void apply() {
    List<Setting> rs = rows();
    int i = 0;
    // Both lists run in insertion order, so the running index pairs each value with its row.
    for (Object v : values.values()) {
      Setting s = rs.get(i++);
      switch (s.kind) {
        case TOGGLE -> s.toggleSet.accept((Boolean) v);
        case CHOICE -> {
          // A value that isn't one of the row's choices gives -1 and leaves the row as it is.
          int index = s.values.indexOf(v);
          if (index >= 0) s.pick.accept(index);
        }
        case SLIDER, COLOR -> s.setNumber.accept((Integer) v);
        case NUMBER -> s.setDecimal.accept(((Number) v).doubleValue());
        // Hands the row a copy, so the row can change its list without changing the preset.
        case STRINGS -> s.setStrings.accept(new ArrayList<>(strings(v)));
        case ITEMS -> {
          // Flip only the items whose state differs.
          boolean[] on = (boolean[]) v;
          // Only the shorter of the two lengths is walked; items past it keep their current state.
          for (int k = 0; k < Math.min(on.length, s.items.size()); k++) {
            if (s.itemOn.test(k) != on[k]) s.itemFlip.accept(k);
          }
        }
        default -> throw new IllegalStateException("A preset can't set a " + s.kind + " row");
      }
    }
  }

  @SuppressWarnings("unchecked")
  private static List<String> strings(Object v) {
    return (List<String>) v;
  }

  /** Whether {@code s} currently holds {@code v}. */
  private static boolean has(Setting s, Object v) {
    return switch (s.kind) {
      case TOGGLE -> s.toggleGet.getAsBoolean() == (Boolean) v;
      // indexOf gives -1 for a value that isn't one of the choices.
      case CHOICE -> s.chosen.getAsInt() == s.values.indexOf(v);
      case SLIDER, COLOR -> s.number.getAsInt() == (Integer) v;
      // Decimals count as equal within 1e-9, so rounding in the row's setter doesn't make an
      // applied preset look out of use.
      case NUMBER -> Math.abs(s.decimal.getAsDouble() - ((Number) v).doubleValue()) < 1.0e-9;
      case STRINGS -> s.strings.get().equals(strings(v));
      case ITEMS -> {
        boolean[] on = (boolean[]) v;
        for (int k = 0; k < Math.min(on.length, s.items.size()); k++) {
          if (s.itemOn.test(k) != on[k]) yield false;
        }
        yield true;
      }
      default -> false;
    };
  }

  /** Whether every row holds this preset's value. */
  boolean inUse() {
    List<Setting> rs = rows();
    int i = 0;
    for (Object v : values.values()) {
      if (!has(rs.get(i++), v)) return false;
    }
    return true;
  }

  /** The heading above the description, or null for an own preset that is in use. */
  Component heading() {
    // A declared preset always has a heading; an own preset only has one while some row differs
    // from it.
    if (!own) return Component.translatable("telrario_common.settings.preset.sets");
    return inUse() ? null : Component.translatable("telrario_common.settings.own.changes");
  }

  /** The description as "label: value" lines. */
  List<String> describe() {
    List<String> lines = new ArrayList<>();
    for (String[] p : describeParts()) {
      lines.add(p[1] == null ? p[0] : p[0] + ": " + p[1]);
    }
    return lines;
  }

  /**
   * Label and value pairs; the value is null on a line that stands alone. An own preset skips rows
   * already at its value and lists at most {@link #OWN_LINES}, then a line counting the rest.
   */
  List<String[]> describeParts() {
    List<String[]> lines = new ArrayList<>();
    List<Setting> rs = rows();
    int i = 0;
    // Rows left out once an own preset reaches OWN_LINES.
    int more = 0;
    for (Object v : values.values()) {
      Setting s = rs.get(i++);
      // An own preset lists only what applying it would change.
      if (own && has(s, v)) continue;
      // With 11 differing rows, 8 are listed and one more line counts the other 3.
      if (own && lines.size() == OWN_LINES) {
        more++;
        continue;
      }
      Component value = switch (s.kind) {
        case TOGGLE -> (Boolean) v ? CommonComponents.OPTION_ON : CommonComponents.OPTION_OFF;
        // A value that isn't one of the choices shows the first choice's name.
        case CHOICE -> s.names.get(Math.max(0, s.values.indexOf(v)));
        case SLIDER -> s.format.apply((Integer) v);
        // 255 shows as "#0000FF".
        case COLOR -> Component.literal(String.format(Locale.ROOT, "#%06X", (Integer) v));
        case NUMBER -> s.numberText(((Number) v).doubleValue());
        case STRINGS -> Component.literal(strings(v).isEmpty() ? "-" : String.join(", ", strings(v)));
        case ITEMS -> {
          boolean[] on = (boolean[]) v;
          List<String> names = new ArrayList<>();
          for (int k = 0; k < Math.min(on.length, s.items.size()); k++) {
            if (on[k]) names.add(s.items.get(k).name().getString());
          }
          yield Component.literal(names.isEmpty() ? "-" : String.join(", ", names));
        }
        default -> Component.literal(Objects.toString(v));
      };
      lines.add(new String[] {s.label.getString(), value.getString()});
    }
    if (more > 0) lines.add(new String[] {
        Component.translatable("telrario_common.settings.own.more", more).getString(), null});
    return lines;
  }

  /** The row's translation key, or null when its label isn't translatable. */
  static String key(Setting s) {
    // A null label also gives null.
    return s.label != null && s.label.getContents() instanceof TranslatableContents t ? t.getKey() : null;
  }

}
