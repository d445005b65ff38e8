/*
 * Contract for a screen that advances its state in update and draws in render.
 */
package game.ui;

import javax.microedition.lcdui.Graphics;

public interface Scene {
    void update();

    void render(Graphics g);
}
