package app.common;

/**
 * The fields are not final, so any code can reassign them at runtime.
 */
public abstract class AttrIds {
  public static int cornerRadiusAttr = com.talverel.bluetooth.beltador.R.anim.fade_in;
  public static int paddingAttr = com.talverel.bluetooth.beltador.R.anim.viewpush;
  public static int textColorAttr = com.talverel.bluetooth.beltador.R.anim.view_push;
  public static int tintAttr = com.talverel.bluetooth.beltador.R.anim.scale_in;
}
