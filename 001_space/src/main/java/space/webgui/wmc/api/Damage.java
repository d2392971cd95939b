package space.webgui.wmc.api;

/** A rectangle of pixels known to have changed. */
public record Damage(int x, int y, int width, int height) {

  /** An empty region. */
  public static final Damage NONE = new Damage(0, 0, 0, 0);

  public boolean isEmpty() {
    // NONE is empty, and so is any region with a zero or negative side.
    return width <= 0 || height <= 0;
  }

  /** Whether this covers a whole frame of the given size. */
  public boolean covers(int frameWidth, int frameHeight) {
    // Damage(-5, 0, 805, 600).covers(800, 600) is true.
    return x <= 0 && y <= 0
        && (long) x + width >= frameWidth && (long) y + height >= frameHeight;
  }
}
