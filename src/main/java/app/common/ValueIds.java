package app.common;

public abstract class ValueIds {
  /**
   * Not final, so any caller can overwrite this value.
   */
  public static int dialogStyle = 2131035187;
}
