package game.ui;

import javax.microedition.lcdui.Graphics;

// JewelQuest2's input: KeyInput's keys and soft-key states, with this game's soft-key labels and links.
public abstract class InputHandler extends KeyInput {
    public static final Object lock = new Object();
    public static InputHandler instance;
    public static boolean inputEnabled = true;
    public static boolean pointerActive = false;

    public static int isHeld(int mask) {
        return heldKeys & mask;
    }

    // The soft-key states are text ids, drawn with the main font in the bottom corners.
    public static void drawSoftKeys(Graphics g) {
        BitmapText font = GameEngine.mainFont;
        if (font == null)
            return;
        g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
        int y = GameEngine.screenHeight - font.lineHeight - 1;
        for (int side = 0; side < 2; side++) {
            int text = getSoftState(side);
            if (text < 0)
                continue;
            int width = font.measureText(text);
            int x = side == 0 ? 2 : GameEngine.screenWidth - width - 2;
            g.setColor(0);
            g.fillRect(x - 2, y, width + 4, font.lineHeight + 1);
            font.drawTextIndex(g, x, y, 0, text, 0);
        }
    }

    // Returns 0 on failure, 1 if the request was accepted as is, 2 if the game must exit first.
    public static int openUrl(String url) {
        try {
            if (!GameEngine.host.platformRequest(url))
                return 1;
        } catch (Exception e) {
            return 0;
        }
        return 2;
    }
}
