/*
 * Gives shared code the resource id of the blink animation.
 */
package app.common;

import com.talverel.bluetooth.beltador.R;

public abstract class AnimIds {
  public static int blink = R.anim.blink;
}
