package space.webgui.wmc.api;

/** What the user did to the view, in view coordinates. */
public interface Input {

  /** A move, or a drag when {@code dragging} is set. */
  void moveTo(double x, double y, boolean dragging);

  /** The pointer left the view. */
  void moveOut();

  /** {@code clickCount} comes from the host's own click tracking. */
  void press(MouseButton button, double x, double y, int clickCount);

  void release(MouseButton button, double x, double y);

  void scroll(double x, double y, double deltaX, double deltaY);

  /** A physical key going down. */
  void keyDown(int windowsKeyCode, int nativeKeyCode, int modifiers);

  void keyUp(int windowsKeyCode, int nativeKeyCode, int modifiers);

  /** A typed character, separate from {@link #keyDown}. */
  void type(char character, int modifiers);

  /** IME composition. */
  void ime(ImeEvent event);

  /** Follows what the host knows about keyboard focus. */
  void focus(boolean focused);
}
