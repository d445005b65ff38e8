/*
 * Base for a UI element with visibility and active flags, abstract input, drawing and timing
 * hooks, and two general flag bytes packed into one int.
 */
package game.ui;

import javax.microedition.lcdui.Graphics;

public abstract class Widget {
    public boolean visible = false;
    public boolean active = false;
    private int flags = 0;

    public void onEvent(int event) {
    }

    public abstract void handleKey(int keyCode);

    public abstract void handleKeyRelease(int keyCode);

    public abstract void render(Graphics g);

    public abstract void handlePointer(int action);

    public abstract void update();

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public abstract void tick(long delta);

    /**
     * Index 0 is the low byte, 1 the next; other indexes read 0.
     */
    public final int getFlagByte(int index) {
        switch (index) {
            case 0:
                return this.flags & 0xFF;
            case 1:
                return (this.flags >> 8) & 0xFF;
            default:
                return 0;
        }
    }

    /**
     * -1 clears both bytes. value is ORed in unmasked, so it must fit in 0 to 255. Example: flags
     * 0x1234 with index 1 and 0x56 gives 0x5634.
     */
    public final void setFlagByte(int index, int value) {
        switch (index) {
            case -1:
                this.flags = 0;
                break;
            case 0:
                this.flags &= ~0xFF;
                this.flags |= value;
                break;
            case 1:
                this.flags &= 0xFF;
                this.flags |= value << 8;
                break;
            default:
                break;
        }
    }
}
