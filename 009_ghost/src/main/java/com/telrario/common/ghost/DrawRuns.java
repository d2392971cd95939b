/*
 * Merges a list of quad ranges into draw calls. Each range is classed as DRAW, SKIPPABLE or BREAK.
 * Consecutive DRAW ranges join into one run, and a run absorbs the gaps and skippable ranges
 * between them as long as the quads passed over stay under minSkipQuads. A BREAK always ends the
 * current run. The sink gets list indices and the quad span of each run, and runs returns how many
 * runs it emitted.
 */
package com.telrario.common.ghost;

import java.util.List;

public final class DrawRuns {

  public enum State {
    DRAW,
    SKIPPABLE,
    BREAK
  }

  public interface StateOf<P> {

    State get(SectionStore.Range<P> range);
  }

  public interface Sink {

    void run(int lo, int hi, int firstQuad, int quadCount);
  }

  private DrawRuns() {
  }

  public static <P> int runs(List<SectionStore.Range<P>> ranges, StateOf<P> state, int minSkipQuads, boolean reverse,
      Sink sink) {
    int n = ranges.size();
    if (n == 0) {
      return 0;
    }
    int count = 0;
    int runLo = -1;
    int runHi = -1;
    int skipLo = -1;
    int skipQuads = 0;
    for (int step = 0; step < n; ++step) {
      int i = reverse ? n - 1 - step : step;
      SectionStore.Range<P> range = ranges.get(i);
      State st = state.get(range);
      if (runLo >= 0) {
        // Adds the quads between the previous range's end and this one's start, so holes in the
        // buffer count toward the skip too. This happens before the DRAW decision below.
        skipQuads += gap(ranges.get(reverse ? i + 1 : i - 1), range, reverse);
      }
      if (st == State.BREAK) {
        if (runLo >= 0) {
          count += emit(ranges, runLo, runHi, reverse, sink);
        }
        runHi = runLo = skipLo = -1;
        skipQuads = 0;
      } else if (st == State.SKIPPABLE) {
        // Skippable ranges before the first DRAW of a run are ignored.
        if (runLo >= 0) {
          if (skipLo < 0) {
            skipLo = i;
          }
          skipQuads += range.quads();
        }
      } else {
        if (runLo < 0) {
          runHi = runLo = i;
        } else if (skipQuads >= minSkipQuads) {
          count += emit(ranges, runLo, runHi, reverse, sink);
          runHi = runLo = i;
        } else {
          runHi = i;
        }
        skipLo = -1;
        skipQuads = 0;
      }
    }
    if (runLo >= 0) {
      count += emit(ranges, runLo, runHi, reverse, sink);
    }
    return count;
  }

  private static <P> int gap(SectionStore.Range<P> previous, SectionStore.Range<P> current, boolean reverse) {
    SectionStore.Range<P> lower = reverse ? current : previous;
    SectionStore.Range<P> upper = reverse ? previous : current;
    // Counts the quads strictly between the lower range's end and the upper range's start, which
    // is zero when the two ranges touch.
    return upper.firstQuad() - (lower.firstQuad() + lower.quads());
  }

  private static <P> int emit(List<SectionStore.Range<P>> ranges, int from, int to, boolean reverse, Sink sink) {
    // In reverse, from is the higher index, so the two are swapped to give the sink ascending
    // indices. The span runs from first's start to last's end and includes any skipped quads
    // inside.
    int lo = reverse ? to : from;
    int hi = reverse ? from : to;
    SectionStore.Range<P> first = ranges.get(lo);
    SectionStore.Range<P> last = ranges.get(hi);
    sink.run(lo, hi, first.firstQuad(), last.firstQuad() + last.quads() - first.firstQuad());
    return 1;
  }
}
