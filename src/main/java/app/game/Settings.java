/*
 * Holds process-wide static flags and a level that any class can change.
 */
package app.game;

public class Settings {

    public static boolean enabled = true;
    public static boolean verbose = false;
    public static int level = 0;
    public static boolean traceOn = false;
}
