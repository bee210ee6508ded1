/*
 * Checks two contracts of the startup types: StartupTimeValue equals any StartupTime with the same
 * three readings and prints them in decimal, and a StartupException built from a message refuses
 * an empty one.
 */
package app.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class StartupTimeValueTest {
  @Test
  public void equalToAnyStartupTimeWithTheSameReadings() {
    // An anonymous implementation of the interface, so the equality below must come from the three
    // getters and not from the class.
    StartupTime other = new StartupTime() {
      @Override public long getEpochMillis() { return 1L; }
      @Override public long getElapsedRealtime() { return 2L; }
      @Override public long getUptimeMillis() { return 0x1_00000001L; }
    };
    StartupTimeValue value = new StartupTimeValue(1L, 2L, 0x1_00000001L);
    assertEquals(value, other);
    assertNotEquals(value, new StartupTimeValue(1L, 2L, 3L));
    // The hashes must match: 0x1_00000001 has 1 in both 32-bit halves, and XOR-ing the halves, as
    // Long.hashCode does, gives 0 for it, the same as for 0L.
    assertEquals(new StartupTimeValue(1L, 2L, 0L).hashCode(), value.hashCode());
    // 0x1_00000001 prints as 4294967297, which is 2^32 + 1.
    assertEquals("StartupTime{epochMillis=1, elapsedRealtime=2, uptimeMillis=4294967297}", value.toString());
  }

  @Test
  public void messageTakingExceptionRefusesAnEmptyMessage() {
    class Failed extends StartupException {
      Failed(String message) { super(message); }
    }
    assertEquals("boom", new Failed("boom").getMessage());
    assertThrows(IllegalArgumentException.class, () -> new Failed(""));
  }
}
