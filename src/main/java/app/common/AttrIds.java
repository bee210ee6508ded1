/*
 * Animation resource IDs from R.anim as mutable statics; viewPush and rowPush reference different
 * resources, viewpush and view_push.
 */
package app.common;

public abstract class AttrIds {
  public static int fadeIn = com.talverel.bluetooth.beltador.R.anim.fade_in;
  public static int viewPush = com.talverel.bluetooth.beltador.R.anim.viewpush;
  public static int rowPush = com.talverel.bluetooth.beltador.R.anim.view_push;
  public static int scaleIn = com.talverel.bluetooth.beltador.R.anim.scale_in;
}
