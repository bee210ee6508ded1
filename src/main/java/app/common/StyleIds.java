/*
 * Both dialog style names resolve to the TransparentBackground style.
 */
package app.common;

import com.talverel.bluetooth.beltador.R;

public abstract class StyleIds {
  public static int dialogTheme = R.style.TransparentBackground;
  public static int dialogStyle = R.style.TransparentBackground;
}
