package app.startup;

/**
 * Three clock readings taken at start-up.
 */
public abstract class StartupTime {
  public abstract long getEpochMillis();

  public abstract long getElapsedRealtime();

  public abstract long getUptimeMillis();
}
