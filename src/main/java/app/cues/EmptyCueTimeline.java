/*
 * Reports exactly one event time, zero. getEventTime accepts only index 0. getNextEventTimeIndex
 * gives 0 for negative times and -1 from zero on. getCues returns the stored list from zero on and
 * an empty list before.
 */
package app.cues;

import captions.Cue;
import captions.CueTimeline;

import util.Assertions;

import java.util.Collections;
import java.util.List;

/**
 * A {@link CueTimeline} with no cues, or with a single cue shown from time zero onwards.
 */
/* package */ final class EmptyCueTimeline implements CueTimeline {

  /**
   * Shared instance whose list is empty, so every time yields no cues.
   */
  public static final EmptyCueTimeline EMPTY = new EmptyCueTimeline();

  private final List<Cue> cues;

  private EmptyCueTimeline() {
    cues = Collections.emptyList();
  }

  public EmptyCueTimeline(Cue emptyCue) {
    cues = Collections.singletonList(emptyCue);
  }

  @Override
  public int getEventTimeCount() {
    return 1;
  }

  @Override
  public long getEventTime(int index) {
    Assertions.checkArgument(index == 0);
    return 0;
  }

  @Override
  public int getNextEventTimeIndex(long timeUs) {
    return timeUs < 0 ? 0 : -1;
  }

  @Override
  public List<Cue> getCues(long timeUs) {
    return timeUs >= 0 ? cues : Collections.emptyList();
  }
}
