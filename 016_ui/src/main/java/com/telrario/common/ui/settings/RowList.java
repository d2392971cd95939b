package com.telrario.common.ui.settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Builds the rows of the settings column, for one tab or for a search across all tabs. */
final class RowList {
  private RowList() {}

  /**
   * The column's rows, in order. {@code items} is whether preview rows are shown, and {@code skip} a
   * setting to leave out.
   */
  static List<Row> of(Settings settings, int tab, String query, boolean items, Setting skip) {
    List<Row> rows = new ArrayList<>();
    // Lower-cased with Locale.ROOT, so matching doesn't change with the player's locale.
    String q = query.strip().toLowerCase(Locale.ROOT);
    if (!q.isEmpty()) {
      // Matches from every tab, each tab's matches headed by its name.
      for (SettingsTab t : settings.tabs) {
        // The tab's header goes in just before its first match, so tabs with no match get none.
        boolean first = true;
        for (Setting s : t.rows) {
          // Captions, previews and text rows are not searched.
          if (s.kind == SettingKind.CAPTION || s.kind == SettingKind.PREVIEW
              || s.kind == SettingKind.TEXT || !s.shown()) continue;
          if (s.searchText().contains(q)) {
            if (first) {
              Row header = new Row(null, t.name);
              header.tabHeader = true;
              rows.add(header);
            }
            first = false;
            rows.add(new Row(s, null));
          }
        }
      }
    } else {
      // tab must be a valid index into settings.tabs.
      SettingsTab t = settings.tabs.get(tab);
      for (Setting s : t.rows) {
        if (s.kind == SettingKind.PREVIEW && !items) continue;
        if (s == skip) continue;
        if (s.kind == SettingKind.CAPTION || s.shown()) {
          if (s.kind == SettingKind.CAPTION) {
            Row c = new Row(null, s.label);
            if (s.foldable) {
              c.fold = s;
              c.section = t.section(s);
            }
            rows.add(c);
          } else rows.add(new Row(s, null));
        }
      }
      // Drop captions with no setting under them.
      for (int i = rows.size() - 1; i >= 0; i--) {
        // Walks backwards so a removal doesn't shift rows still to be checked; a caption followed
        // by another caption or by nothing goes.
        boolean nextIsSetting = i + 1 < rows.size() && !rows.get(i + 1).caption();
        if (rows.get(i).caption() && !nextIsSetting) rows.remove(i);
      }
      // A foldable section starts as last remembered, else folded unless something in it changed.
      for (int i = 0; i < rows.size(); i++) {
        Row r = rows.get(i);
        if (r.fold != null) {
          // Decided only once; after that the setting keeps its own fold state.
          if (r.fold.folded == null) {
            Boolean last = FoldMemory.recall(settings, r.fold);
            r.fold.folded = last != null ? last : !r.sectionChanged();
          }
          // Hides everything up to the next caption.
          if (r.fold.folded) {
            while (i + 1 < rows.size() && !rows.get(i + 1).caption()) rows.remove(i + 1);
          }
        }
      }
      // A group without a caption above it gets the tab's name.
      for (int i = 0; i < rows.size(); i++) {
        Row r = rows.get(i);
        if (r.caption() || !r.s.kind.grouped()) continue;
        Row before = i > 0 ? rows.get(i - 1) : null;
        boolean named = before != null && before.caption();
        boolean continues = before != null && !before.caption() && before.s.kind.grouped();
        // The inserted caption moves r to i + 1, and on the next pass r sees a caption before it
        // and adds nothing more.
        if (!named && !continues) rows.add(i, new Row(null, t.name));
      }
    }

    // Consecutive presets share one row of tiles.
    for (int i = 0; i < rows.size(); i++) {
      Row r = rows.get(i);
      // Skips rows already made into tile rows.
      if (r.caption() || r.s.kind != SettingKind.PRESET || r.tiles != null) continue;
      r.tiles = new ArrayList<>();
      r.tiles.add(r.s);
      // The following preset rows are taken out of the list and become tiles of r.
      while (i + 1 < rows.size() && !rows.get(i + 1).caption() && rows.get(i + 1).s.kind == SettingKind.PRESET) {
        r.tiles.add(rows.remove(i + 1).s);
      }
    }

    // Tile rows are never part of a framed group.
    for (Row r : rows) r.grouped = !r.caption() && r.tiles == null && r.s.kind.grouped();
    for (int i = 0; i < rows.size(); i++) {
      Row r = rows.get(i);
      r.groupEnd = r.grouped && (i + 1 == rows.size() || !rows.get(i + 1).grouped);
    }

    return rows;
  }

  /** A hash of what {@link #of} depends on: which rows are shown and which sections are folded. */
  static long signature(Settings settings, int tab, boolean searching) {
    long sig = 1;
    List<SettingsTab> source = searching ? settings.tabs : List.of(settings.tabs.get(tab));
    for (SettingsTab t : source) {
      // Each row contributes 1 or 2 for shown and 4 when folded; one shown folded row turns 1 into
      // 31 + 1 + 4 = 36.
      for (Setting s : t.rows) sig = sig * 31 + (s.shown() ? 1 : 2) + (Boolean.TRUE.equals(s.folded) ? 4 : 0);
    }
    return sig;
  }

}
