/*
 * Callback interface for a screen's host, covering text, title, menu items and selection, dialogs,
 * status messages, screen switching and start or stop. BaseCanvas implements it.
 */
package app.game;

import java.util.Vector;

public interface ScreenListener {

	public abstract void sendText(int i, String s);
	
	public abstract void stop();
	
	public abstract void setState(IndexTable s);
	
	public abstract void start();
	
	public abstract void setTitle(String s);
	
	public abstract void selectItem(int i);
	
	public abstract void setScreen(int i);
	
	public abstract void hideMenu();

	public abstract void setItems(Vector v);

	public abstract void showMenu();

	public abstract void showDialog(String s, String s1);

	public abstract void showStatus(String s, int i);
}
