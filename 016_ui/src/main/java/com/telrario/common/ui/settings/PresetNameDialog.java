/*
 * Asks the player for a name in a single text field. The field's responder copies each edit into
 * name, and save strips it, ignores blank input, passes the result to keep and reopens the parent
 * screen. Enter runs the same save as the save button.
 */
package com.telrario.common.ui.settings;

import com.telrario.common.compat.Keys;
import com.telrario.common.ui.KeyPress;
import com.telrario.common.ui.Screens;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Asks for a name to save a preset under. */
final class PresetNameDialog extends KitDialog {

  static final int MAX_NAME = 32;

  private final Consumer<String> keep;
  private String name;

  PresetNameDialog(Component title, Screen parent, String start, Consumer<String> keep) {
    super(title, parent);
    this.name = start;
    this.keep = keep;
  }

  @Override
  protected int dialogWidth() {
    return 240;
  }

  @Override
  protected int contentHeight(int w) {
    return 18;
  }

  @Override
  protected void layoutContent(int x, int y, int w) {
    TextField field = field(x, y, w, Component.translatable("telrario_common.settings.own.name"));
    // The field accepts at most MAX_NAME characters.
    field.setMaxLength(MAX_NAME);
    field.setValue(name);
    // Keeps name current, so save reads the latest text without holding the field.
    field.setResponder(t -> name = t);
    addRenderableWidget(field);
    setInitialFocus(field);
  }

  @Override
  protected List<KitButton> buttons() {
    return List.of(
        button(Component.translatable("gui.cancel"), this::onClose),
        button(Component.translatable("telrario_common.settings.own.save.button"), this::save));
  }

  private void save() {
    // A null name counts as empty, and "  " strips to empty, so nothing is kept and the dialog
    // stays open.
    String n = name == null ? "" : name.strip();
    if (n.isEmpty()) return;
    keep.accept(n);
    Screens.open(parent);
  }

  @Override
  public boolean keyPressed(KeyPress input) {
    // Enter saves.
    if (Keys.isEnter(input.key())) {
      save();
      // Returning true consumes Enter so the parent handler never sees it.
      return true;
    }
    return super.keyPressed(input);
  }
}
