/*
 * Maps the help menu name onto the blank_menu resource.
 */
package app.common;

import com.talverel.bluetooth.beltador.R;

public abstract class MenuRes {
  public static int helpMenu = R.menu.blank_menu;
}
