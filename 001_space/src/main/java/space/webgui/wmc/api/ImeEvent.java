package space.webgui.wmc.api;

import java.util.Objects;

/** IME composition state: the text, the caret within it, and whether it is committed. */
public record ImeEvent(String text, int caret, boolean committed) {

  public ImeEvent {
    Objects.requireNonNull(text, "text");
    // A caret equal to the length sits after the last character and is allowed.
    if (caret < 0 || caret > text.length()) {
      throw new IllegalArgumentException("caret " + caret + " outside text of length " + text.length());
    }
  }

  public static ImeEvent composing(String preedit, int caret) {
    return new ImeEvent(preedit, caret, false);
  }

  public static ImeEvent commit(String text) {
    // The caret goes to the end. A null text throws on length() before the constructor check.
    return new ImeEvent(text, text.length(), true);
  }

  /** An empty commit, which ends the composition in progress. */
  public static ImeEvent cancel() {
    return new ImeEvent("", 0, true);
  }
}
