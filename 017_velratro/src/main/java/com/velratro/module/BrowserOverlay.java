/*
 * Always-on module that opens or closes the browser overlay screen when its key combo is pressed,
 * and persists the last address and open tab addresses. tick detects the combo's press edge each
 * frame and switches the screen; the screen calls back into remember and consumed. saveExtra and
 * loadExtra carry the data between config saves and BrowserOverlayScreen.
 */
package com.velratro.module;

import com.velratro.config.BlConfig;
import com.velratro.menu.UpdateScreen;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_437;

public final class BrowserOverlay extends Module {
  /**
   * Set by the constructor, so it refers to the most recently created instance.
   */
  public static BrowserOverlay INSTANCE;
  // Left Shift + Tab
  public final Setting.Combo openKey =
      new Setting.Combo(
          "openCombo",
          "Чем открывать",
          KeyInput.combo(340, 258));
  public final Setting.Bool rememberAddress =
      new Setting.Bool("rememberAddress", "Запоминать последний адрес", true);
  public final Setting.Bool showFriends =
      new Setting.Bool("showFriends", "Панель друзей", true);
  public final Setting.Bool showMusic =
      new Setting.Bool("showMusic", "Панель музыки", true);
  /**
   * Combo state from the previous tick, used to act only on the press edge.
   */
  private boolean shortcutWasDown;
  private String lastAddress = "";

  public BrowserOverlay() {
    super(
        "browseroverlay",
        "Браузерный оверлей",
        "Полноценный Chromium-браузер поверх игры по Shift + Tab",
        "network");
    alwaysOn = true;
    INSTANCE = this;
    // The module's own keybind is cleared; openKey controls the overlay.
    keybind.key = -1;
    settings.add(openKey);
    settings.add(rememberAddress);
    settings.add(showFriends);
    settings.add(showMusic);
    finishSettings();
  }

  @Override
  public void tick() {
    class_310 game = class_310.method_1551();
    if (game.method_22683() == null) return;
    // Runs every tick, even while the overlay is closed.
    BrowserOverlayScreen.background();
    boolean down = KeyInput.isDown(game.method_22683(), openKey.key);
    // Holding the combo fires once: only a false-to-true change counts.
    boolean pressed = down && !shortcutWasDown;
    shortcutWasDown = down;
    if (!pressed) return;
    // Close the overlay if it is open; otherwise open it unless a loading overlay
    // or the update screen is showing.
    if (game.field_1755 instanceof BrowserOverlayScreen browser) browser.method_25419();
    else if (game.method_18506() == null && !(game.field_1755 instanceof UpdateScreen)) open(game.field_1755);
  }

  /**
   * Marks the combo as already down, so the next tick sees no new press while it is still held.
   */
  void consumed() {
    shortcutWasDown = true;
  }

  /**
   * With rememberAddress off the screen starts with an empty address.
   */
  public void open(class_437 parent) {
    class_310.method_1551()
        .method_1507(
            new BrowserOverlayScreen(rememberAddress.value ? lastAddress : "", parent, this));
  }

  void remember(String address) {
    // Blank or null addresses are ignored; each accepted one triggers a full config save.
    if (rememberAddress.value && address != null && !address.isBlank()) {
      lastAddress = address;
      BlConfig.save();
    }
  }

  @Override
  public void resetData() {
    lastAddress = "";
    BrowserOverlayScreen.forget();
  }

  @Override
  public JsonObject saveExtra() {
    JsonObject data = new JsonObject();
    data.addProperty("lastAddress", lastAddress);
    JsonArray tabs = new JsonArray();
    if (rememberAddress.value)
      BrowserOverlayScreen.addresses().forEach(tabs::add);
    data.add("tabs", tabs);
    return data;
  }

  @Override
  public void loadExtra(JsonObject data) {
    if (data.has("lastAddress")) lastAddress = data.get("lastAddress").getAsString();
    // Missing or non-array tab data leaves the screen's tabs untouched; non-primitive entries are
    // skipped.
    if (!data.has("tabs") || !data.get("tabs").isJsonArray()) return;
    List<String> tabs = new ArrayList<>();
    for (JsonElement item : data.getAsJsonArray("tabs"))
      if (item.isJsonPrimitive()) tabs.add(item.getAsString());
    BrowserOverlayScreen.restore(tabs);
  }
}
