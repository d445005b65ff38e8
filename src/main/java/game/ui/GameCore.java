package game.ui;

// The playfield.
public final class GameCore {
   // set and cleared by the menu's debug code
   public static boolean cheatUnlocked = false;
}
