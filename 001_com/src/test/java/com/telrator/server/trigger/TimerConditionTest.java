/*
 * Drives TimerCondition's static timers list through register and unregister, and checks the ids
 * in list order. Entries sort soonest first, registering an id again replaces its entry, an ended
 * schedule is left out, and unregister removes the id. The list is static and shared, so it is
 * cleared before and after.
 */
package com.telrator.server.trigger;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telrator.common.api.Schedule;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

public class TimerConditionTest {

  /**
   * Copies the ids in list order while holding the list's own monitor, casting each entry to
   * TimerData.
   */
  private static List<Object> ids() {
    List<Object> ids = new ArrayList<Object>();
    synchronized (TimerCondition.timers) {
      for (Object o : TimerCondition.timers) {
        ids.add(((TimerCondition.TimerData) o).id);
      }
    }
    return ids;
  }

  @Test
  public void timersStaySortedSoonestFirst() {
    TimerCondition.timers.clear();
    TimerCondition tc = new TimerCondition();
    long now = System.currentTimeMillis();
    // a starts an hour ahead (3600000 ms) and b a minute ahead (60000 ms), so b is listed first.
    tc.register("a", "/t/a", (short) 1, new Schedule(now + 3600000L, 0, 60));
    tc.register("b", "/t/b", (short) 1, new Schedule(now + 60000L, 0, 60));
    assertEquals(List.of("b", "a"), ids());
    // a new schedule for a replaces its entry
    tc.register("a", "/t/a", (short) 1, new Schedule(now + 1000L, 0, 60));
    // a now starts one second ahead, earlier than b's minute, so it moves to the front and still
    // appears only once.
    assertEquals(List.of("a", "b"), ids());
    // a schedule that has ended is not listed
    tc.register("c", "/t/c", (short) 1, new Schedule(now - 10000000L, now - 5000000L, 60));
    assertEquals(List.of("a", "b"), ids());
    tc.unregister("a");
    assertEquals(List.of("b"), ids());
    TimerCondition.timers.clear();
  }
}
