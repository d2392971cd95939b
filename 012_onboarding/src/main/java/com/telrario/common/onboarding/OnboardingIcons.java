package com.telrario.common.onboarding;

import com.telrario.common.ui.Icons;

import net.minecraft.resources.Identifier;

/**
 * The icon set the walkthrough body text pulls from, by name. These are
 * copies of entries in the shared {@link Icons} set.
 */
public final class OnboardingIcons {

  private OnboardingIcons() {
  }

  /** A sprite plus its drawn size, for placing one anywhere. */
  public record Icon(Identifier sprite, int w, int h) {
  }

  // What onboarding text reaches for, named after their jobs.
  public static final Icon MOUSE = of(Icons.MOUSE);
  public static final Icon MOUSE_LEFT = of(Icons.MOUSE_LEFT);
  public static final Icon MOUSE_RIGHT = of(Icons.MOUSE_RIGHT);
  public static final Icon MOUSE_MIDDLE = of(Icons.MOUSE_MIDDLE);
  public static final Icon WARNING = of(Icons.WARNING);

  /**
   * Sprite and size are copied at call time. The constants above are copied once, when this class
   * loads.
   */
  public static Icon of(Icons.Icon icon) {
    return new Icon(icon.sprite(), icon.w(), icon.h());
  }
}
