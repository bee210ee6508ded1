/*
 * Holds the single timestamp shared by DialogHelper's link and exit dialogs.
 */
package app.common;

public abstract class DialogThrottle {
	public static long lastShownMillis = 0;
}
