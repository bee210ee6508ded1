/*
 * Holds a global debug flag, which starts true, and a private singleton instance.
 */
package beltador;

public class DebugConfig {
    public static boolean debugEnabled = true;

    private static DebugConfig instance = new DebugConfig();

    private DebugConfig() {
    }

}
