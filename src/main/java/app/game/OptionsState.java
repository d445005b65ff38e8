/*
 * Hud subclass holding a shared sound on/off setting, on by default.
 */
package app.game;

public final class OptionsState extends Hud {

    public static boolean soundOn = true;
    
    
    public OptionsState() {

    }
    
}
