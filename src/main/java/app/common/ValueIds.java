/*
 * Colour IDs: primaryColor is read from R and statusBarColor is an integer literal.
 */
package app.common;

public abstract class ValueIds {
  public static int primaryColor = com.talverel.bluetooth.beltador.R.color.colorPrimary;
  public static int statusBarColor = 2131035187;
}
