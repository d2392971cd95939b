package com.telrario.common.ui.settings;

/**
 * How long a block of text takes to read, and where an auto-scrolling panel should sit over time.
 * Wide scripts (CJK, Thai) count more per character than letters.
 */
final class ReadingPace {

  /** Base time for any text. */
  static final long LINE_MS = 150;

  /** Per ordinary character. */
  static final long CHAR_MS = 30;

  /** Per whitespace character. */
  static final long SPACE_MS = 80;

  /** Per character of a wide script. */
  static final long WIDE_MS = 160;

  /** Rest at the top before scrolling and at the bottom after it. */
  static final long PAUSE = 2500;

  private ReadingPace() {}

  /** The time to read {@code text}. */
  static long readMs(String text) {
    long ms = LINE_MS;
    // Steps by code point, so a character outside the BMP counts once. "hi there" takes 150 + 7 ×
    // 30 + 80 = 440 ms.
    for (int i = 0; i < text.length(); ) {
      int cp = text.codePointAt(i);
      i += Character.charCount(cp);
      if (Character.isWhitespace(cp)) ms += SPACE_MS;
      else if (isWide(cp)) ms += WIDE_MS;
      else ms += CHAR_MS;
    }
    return ms;
  }

  /** Han, kana, Hangul and Thai. */
  private static boolean isWide(int cp) {
    Character.UnicodeScript script = Character.UnicodeScript.of(cp);
    return script == Character.UnicodeScript.HAN
        || script == Character.UnicodeScript.HIRAGANA
        || script == Character.UnicodeScript.KATAKANA
        || script == Character.UnicodeScript.HANGUL
        || script == Character.UnicodeScript.THAI;
  }

  /**
   * The scroll offset at time {@code t}: hold at the top for as long as the visible part takes to read
   * (at least {@link #PAUSE}), scroll each hidden line at its own reading pace, then hold at the bottom
   * for {@link #PAUSE} before starting over.
   */
  static int offset(long t, int room, int[] heights, long[] ms) {
    int total = 0;
    for (int h : heights) total += h;
    int over = total - room;
    // Text that fits, or a negative time, stays at the top.
    if (over <= 0 || t < 0) return 0;

    // Reading time of what is visible before scrolling.
    double hold = 0;
    int top = 0;
    for (int i = 0; i < heights.length; i++) {
      // The part of each line inside the visible room; a line of 20 starting at 90 in a room of
      // 100 shows 10, so half its reading time counts.
      int shown = Math.max(0, Math.min(top + heights[i], room) - top);
      if (heights[i] > 0) hold += ms[i] * (double) shown / heights[i];
      top += heights[i];
    }
    // The top hold lasts at least PAUSE even for a short visible part.
    long start = Math.max(PAUSE, Math.round(hold));
    // Reading time of what is hidden below.
    double run = 0;
    top = 0;
    for (int i = 0; i < heights.length; i++) {
      // The part of each line below the visible room, the same split as above seen from the other
      // side.
      int hidden = Math.max(0, top + heights[i] - Math.max(top, room));
      if (heights[i] > 0) run += ms[i] * (double) hidden / heights[i];
      top += heights[i];
    }
    // With a 3000 ms hold, 1200 ms of hidden text and the 2500 ms pause, the cycle repeats every
    // 6700 ms.
    long cycle = start + Math.round(run) + PAUSE;
    long at = t % cycle;
    if (at < start) return 0;
    double left = at - start;

    int offset = 0;
    top = 0;
    for (int i = 0; i < heights.length && offset < over; i++) {
      int from = Math.max(top, room); // only the part below the visible area scrolls
      int to = top + heights[i];
      top = to;
      if (to <= from) continue;
      // heights[i] is above zero here, since to > from needs a line of positive height.
      double perPx = (double) ms[i] / heights[i];
      int px = to - from;
      // Inside this line: the offset grows one pixel per perPx ms of its reading time.
      if (left < perPx * px) return offset + (int) (left / perPx);
      left -= perPx * px;
      offset += px;
    }
    return over; // holding at the bottom
  }
}
