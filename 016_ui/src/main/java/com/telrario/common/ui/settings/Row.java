package com.telrario.common.ui.settings;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/** One visible row of the column: a caption, or a setting. */
final class Row {
  /** Null on a caption. */
  final Setting s;
  /** Preset tiles shown side by side in this row. */
  List<Setting> tiles;
  /** A caption's text. */
  final Component caption;
  /** The caption setting that folds this section; null when it doesn't fold. */
  Setting fold;
  /** The settings in the folding section. */
  List<Setting> section;
  /** A tab's name heading its search results. */
  boolean tabHeader;
  /** Set by {@link RowList}: part of a framed group. */
  boolean grouped;
  /** Last row of its group. */
  boolean groupEnd;
  int y;
  int h;
  /** The row's widgets and where they sit. */
  final List<Placed> widgets = new ArrayList<>();
  EditBox field;

  /**
   * A caption row has a caption and no setting; a setting row has a setting and no caption.
   */
  Row(Setting s, Component caption) {
    this.s = s;
    this.caption = caption;
  }

  boolean caption() {
    // Tab headers in search results count as captions too, since they have no setting.
    return s == null;
  }

  /** Whether this caption's section is folded. */
  boolean folded() {
    // A fold state that isn't set yet counts as open.
    return fold != null && Boolean.TRUE.equals(fold.folded);
  }

  /** Whether any setting in the section has changed. */
  boolean sectionChanged() {
    if (section == null) return false;
    for (Setting x : section) {
      if (x.changed()) return true;
    }
    return false;
  }

  /** A widget and its offset within the row. */
  record Placed(AbstractWidget w, int dx, int dy, boolean followsSetting) {}
}
