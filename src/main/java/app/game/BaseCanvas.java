/*
 * Abstract full-screen game canvas that also receives commands and screen events; normalizeKey
 * turns the raw key code -5 into FIRE.
 */
package app.game;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;

public abstract class BaseCanvas extends GameCanvas implements ScreenListener, CommandListener {
    
    public BaseCanvas() {
        super(false);
        this.setFullScreenMode(true);
    }
    

    public static int normalizeKey(int keyCode) {
       if(keyCode == -5) {//treat key code -5 as FIRE
          keyCode = FIRE;
       }
       return keyCode;
    }


}
