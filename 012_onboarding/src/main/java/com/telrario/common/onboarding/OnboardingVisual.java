package com.telrario.common.onboarding;

import com.telrario.common.ui.ExtractorGfx;
import com.telrario.common.ui.Gfx;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * A page's picture, drawn as a function of time.
 *
 * Override {@code render(Gfx, ...)}; the default forwards to the legacy
 * overload with the unwrapped extract context, so older visuals keep
 * compiling unchanged.
 */
public interface OnboardingVisual {

  /**
   * @param x  left edge of the box
   * @param y  top edge of the box
   * @param w  box width
   * @param h  box height
   * @param ms time in milliseconds
   */
  default void render(Gfx ctx, Font font, int x, int y, int w, int h, long ms) {
    // A visual that overrides only the legacy overload still draws through this.
    render(ExtractorGfx.unwrap(ctx), font, x, y, w, h, ms);
  }

  /**
   * Legacy GUI extract overload. Implement
   * {@link #render(Gfx, Font, int, int, int, int, long)} instead. The throw is
   * deliberate: implementing neither overload is a bug, never a silently blank
   * frame.
   */
  @Deprecated
  default void render(GuiGraphicsExtractor ctx, Font font, int x, int y, int w, int h, long ms) {
    // Thrown on the first draw of a visual that overrides neither overload. Overriding the Gfx one
    // means this is never reached.
    throw new AbstractMethodError(getClass().getName()
        + " implements neither OnboardingVisual.render");
  }

  /**
   * Index into the page's {@code points} that is active at this time, or -1
   * for none.
   */
  default int activePoint(long ms) {
    // -1 highlights no point. Visuals not tied to the page's points keep this default.
    return -1;
  }
}
