/*
 * Declares the configurable cape module: a theme choice, size and transparency sliders, wave and
 * colour animations each with a speed slider, and toggles for showing it on oneself or on other
 * players. The constructor groups these under three sections and hides each speed slider while its
 * animation is off.
 */
package com.velratro.module;

import com.velratro.config.Draft;

public final class Cape extends Module {
  public static Cape INSTANCE;

  public final Setting.Mode style =
      new Setting.Mode("style", "Тема", 0, FxEffects.THEME10);
  public final Setting.Slider size =
      new Setting.Slider("size", "Размер, %", 50, 200, 5, 100);
  public final Setting.Slider alpha =
      new Setting.Slider("alpha", "Прозрачность, %", 20, 100, 5, 85);
  public final Setting.Bool wave = new Setting.Bool("wave", "Анимация покачивания", true);
  public final Setting.Slider waveSpeed =
      new Setting.Slider("waveSpeed", "Скорость покачивания, %", 20, 300, 10, 100);
  public final Setting.Bool colorAnim = new Setting.Bool("colorAnim", "Переливание цвета", true);
  public final Setting.Slider colorSpeed =
      new Setting.Slider("colorSpeed", "Скорость переливания, %", 20, 400, 10, 100);
  public final Setting.Bool self = new Setting.Bool("self", "Показывать на себе", true);
  /**
   * Defaults to off, while showing on oneself defaults to on.
   */
  public final Setting.Bool others =
      new Setting.Bool("others", "Показывать на других игроках", false);

  public Cape() {
    super("cape", "Cape", "Светящийся плащ на спине: 10 тем", "shield");
    INSTANCE = this;
    keybind.key = -1; // no default binding
    // Section entries only group the settings that follow them in this order.
    for (Setting s :
        new Setting[] {
          new Setting.Section("ВИД"), style, size, alpha,
          new Setting.Section("АНИМАЦИЯ"), wave, waveSpeed, colorAnim, colorSpeed,
          new Setting.Section("КОМУ ПОКАЗЫВАТЬ"), self, others
        }) settings.add(s);
    // Each speed slider is shown only while Draft.bool reads its animation toggle as true.
    waveSpeed.showIf(() -> Draft.bool(wave));
    colorSpeed.showIf(() -> Draft.bool(colorAnim));
    finishSettings();
  }
}
