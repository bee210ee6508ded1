package app.common;

/**
 * The fields are not final, so any code can reassign them at runtime.
 */
public abstract class AttrIds {
  public static int cornerRadiusAttr = 2130772010;
  public static int paddingAttr = 2130772034;
  public static int textColorAttr = 2130772035;
  public static int tintAttr = 2130772037;
}
