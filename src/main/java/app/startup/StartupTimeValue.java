/*
 * Immutable value type holding three longs given at construction. It exposes them through
 * StartupTime's getters and defines value-based equals, hashCode and toString.
 */
package app.startup;

final class StartupTimeValue extends StartupTime {
  private final long epochMillis;
  private final long elapsedRealtime;
  private final long uptimeMillis;

  StartupTimeValue(long epochMillis, long elapsedRealtime, long uptimeMillis) {
    this.epochMillis = epochMillis;
    this.elapsedRealtime = elapsedRealtime;
    this.uptimeMillis = uptimeMillis;
  }

  @Override
  public long getElapsedRealtime() {
    return elapsedRealtime;
  }

  @Override
  public long getEpochMillis() {
    return epochMillis;
  }

  @Override
  public long getUptimeMillis() {
    return uptimeMillis;
  }

  /**
   * Accepts any StartupTime and compares through its getters, so this equals another StartupTime
   * implementation with the same three values. Null and other types give false.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) return true;
    if (o instanceof StartupTime) {
      StartupTime that = (StartupTime) o;
      return this.epochMillis == that.getEpochMillis()
              && this.elapsedRealtime == that.getElapsedRealtime()
              && this.uptimeMillis == that.getUptimeMillis();
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    // Each long is folded to an int by xoring its high and low 32 bits, then mixed in with the
    // 1000003 multiplier, with int overflow wrapping. For example, epochMillis 1 folds to 1, so h
    // becomes 1000003 ^ 1 = 1000002.
    int h = 1000003;
    h ^= (int) ((epochMillis >>> 32) ^ epochMillis);
    h = (h * 1000003) ^ (int) ((elapsedRealtime >>> 32) ^ elapsedRealtime);
    h = (h * 1000003) ^ (int) (((uptimeMillis >>> 32) ^ uptimeMillis));
    return h;
  }

  @Override
  public String toString() {
    // Prints, for example, StartupTime{epochMillis=5, elapsedRealtime=6, uptimeMillis=7}; the
    // label is always StartupTime, not this class's name.
    return
        "StartupTime{"
            + "epochMillis="
            + epochMillis
            + ", "
            + "elapsedRealtime="
            + elapsedRealtime
            + ", "
            + "uptimeMillis="
            + uptimeMillis
            + "}";
  }
}
