/*
 * Base canvas that switches itself to full-screen mode on construction.
 */
package game.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullScreenCanvas extends Canvas
{
	public FullScreenCanvas()
	{
		setFullScreenMode(true);
	}

}
