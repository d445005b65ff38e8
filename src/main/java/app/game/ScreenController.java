/*
 * Holds the menu system's state in static fields and routes between screens. handleInput passes a
 * key to the current screen's computeRank or maps it to a back target, then builds the next screen
 * object according to the kind ItemTable reports. updateScreen is polled each frame and injects a
 * select or answer key when a timed screen finishes. paint draws the current screen and then the
 * text overlay. The class also loads and frees menu images and reports loading progress to the
 * owning Game. The constructor stores that Game, so it must run before any progress call.
 */
package app.game;

import com.ixtatec.WCP2007.BIGPoolMIDP1;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScreenController {

	public static Game game;
	public static int screenWidth, screenHeight, halfWidth, nextScreen;
	public static boolean transitioning;
	public static int screenId, previousScreenId;
	public static int pointerX;
	public static int pointerY;
	/**
	 * Delays passed to loading screens, indexed by selectedItem, so selectedItem must be 0, 1 or 2
	 * whenever a loading screen is built.
	 */
	public static final int[] frameDelays = {
			2000, 2000, 10000
	};
	public static int selectedItem;

	/**
	 * Shared image slots. Only slots 16 (background) and 19 are loaded here; unloadImages clears
	 * all 21.
	 */
	public static Image[] images = new Image[21];
	public static boolean enabled = true;
	public static int savedValue;
	public static int pendingAction = -1;
	public boolean imagesLoaded;
	/**
	 * Bit-packed choices built up by computeRank. setScreen and several back targets reset it.
	 */
	public static int flags;
	public static Cursor currentScreen = null;
	public static int topMargin;
	public static int contentHeight;
	/**
	 * Selects which text screen 17 shows and what accepting it does in computeRank.
	 */
	public static int confirmId = -1;
	
	/**
	 * Constructor
	 * @param width
	 * @param height
	 */
	public ScreenController( int width, int height, Game owner ) {
		
		setScreenSize( width, height );
		
		// Starts at screen 16 with 0 as its return screen. No currentScreen exists yet, so input
		// is ignored until setScreen runs.
		screenId = 16;
		previousScreenId = 0;
		game = owner;
	}

	/**
	 * Initiates game properties such as screen width and height.
	 * 
	 * @param width
	 *            screen width
	 * @param height
	 *            screen height
	 */
	public static final void setScreenSize( int width, int height ) {
		
		screenWidth = width;
		screenHeight = height;
		halfWidth = screenWidth / 2;
		
		// Margins derive from the line height, so TextLayout.lineHeight must already be set; a
		// line height of 12 gives topMargin 12 and contentHeight 36.
		topMargin = TextLayout.lineHeight;
		contentHeight = topMargin * 3;
	}

	public static void loadBackground() {
		boolean shouldRetry = false;
	     // Retries while loading runs out of memory, collecting garbage around each attempt. Any
	     // other exception ends the loop without the image, and progress then does not advance.
	     do {
	       shouldRetry = false;
	       try {
	         if(images[16] == null)
	          {
	           System.gc();
	           images[16] = Image.createImage( "/mnuback.png" );
	           System.gc();
	          }
	         advanceProgress(2);
	       } catch (Exception e) {
	         // only running out of memory is retried
	       } catch (OutOfMemoryError ex) {
	         shouldRetry = true;
	       }
	     } while (shouldRetry);
	   }

	public final void loadImages()
	{
		// Loads at most once until unloadImages is called. An IOException leaves imagesLoaded
		// false so the next call retries, and slots already filled are kept.
		if(imagesLoaded)
			return;
		advanceProgress(2);
		try
		{
			
			if(images[16] == null)
				images[16] = Image.createImage( "/mnuback.png" );
			advanceProgress(2);
			if(images[19] == null)
			{
				System.gc();
				images[19] = Image.createImage( "/locks.png" );
				System.gc();
			}
			System.gc();
			advanceProgress(2);
		}catch (IOException e) {
			return;
		}
		imagesLoaded = true;
	}
	public final void unloadImages()
	{
		if(!imagesLoaded)
			return;
		// Clears every slot, including the background that loadBackground loaded.
		for(int i=0; i < 21; i++) {
			images[i]=null;
		}
		System.gc();
		imagesLoaded = false;
	}
	public static final void resetProgress( int total ) {
		Game.progressValue = 0;
		Game.progressMax = total;
		advanceProgress( 0 );
	}
	public static final void advanceProgress( int value ) {

		Game.progressValue += value;
		// Progress is capped at progressMax: with a max of 10, a value of 9 plus 2 becomes 10.
		if ( Game.progressValue > Game.progressMax )
			Game.progressValue = Game.progressMax;
		game.refresh();
	}

	/**
	 * Creates an instance of the provided screenId.
	 * 
	 * @param screenId
	 */
	public static void setScreen( int screenId, int w, int h ) {
		
		screenWidth = w;
		screenHeight = h;
		// Records the outgoing id and clears flags and nextScreen. Only screen 15 skips the
		// transition.
		previousScreenId = ScreenController.screenId;
		ScreenController.screenId = screenId;
		flags = 0;
		nextScreen = 0;
		if(screenId != 15)
			transitioning = true;
		// Kind 10 builds a loading screen, kind 12 the login screen, and every other kind a
		// MenuScreen; this is a smaller mapping than the one in handleInput.
		currentScreen = ( ItemTable.getKind( screenId ) == 10 ) ? 
				
				new LoadingScreen( screenId, "/publishsplash.png",frameDelays[selectedItem] ) : 
					(ItemTable.getKind( screenId ) == 12 ) ? 
					new LoginScreen(18): new MenuScreen( screenId );
	}

	/**
	 * Updates the current screen components according to the selections and
	 * then returns the nextScreen value.
	 * 
	 * @return nextScreen
	 */
	
	public final int updateScreen() {
			// Nothing advances while the network is disconnected or no screen exists, but the
			// pending nextScreen is still returned.
			if(!Game.network.connected)
				return nextScreen;
			if (currentScreen == null)
				return nextScreen;
		int kind = ItemTable.getKind(screenId);
		
		// Finished loading screens (kinds 3, 10 and 7) are advanced with select key 53. A finished
		// screen 15 receives -6 or -7 matching the visible setting, so computeRank keeps that
		// setting.
		if ( kind == 3 || kind == 10 || kind == 7)
		{
			if(currentScreen.isActive())
				handleInput( 53 );
		}else if (Cursor.previousIndex == 15 )
		{
			if(currentScreen.isActive())
			{
				int key = SaveManager.progress.visible ? -6 : -7;
			 
				handleInput( key );
			}
		}
		currentScreen.update();
		return nextScreen;
	}

	public static void handleInput( int action )
	{
		if(!ScreenController.enabled)
			return;
		if ( currentScreen == null ) {
			return;
		}
		
		int command = 1;
		// The id is reloaded from the current screen's own id before the key is handled.
		screenId = Cursor.previousIndex;
		

		if ( action == -7 && pointerY == -1 ) {
			return;
		}
		// Screen 18 handles its own keys. Results 0 to 25 end here and 26 queues screen 26. Any
		// other result becomes select key 8 with command -2, which builds the next screen without
		// calling computeRank again.
		if ( screenId == 18) {
			command = currentScreen.computeRank( action );
			if ( command >= 0 && command < 26 )
				return;
			else if ( command == 26 ) {
				nextScreen = 26;
				return;
			}
			command = -2;
			action = 8;
		}
		// back softkey: go to the parent screen
		if ( action == -7 && pointerY == 21 ) {
			// Each screen has a fixed back target. Unlisted screens return to previousScreenId,
			// and when that is 3 the values held at bits 2 and 7 are removed from flags first.
			int id = 0;
			switch ( screenId ) {
			case 1:
			case 5:
			case 6:
			case 13:
			case 19:
			case 28:
				flags = 0;
				id = 0;
				break;
			case 2:
			case 14:
				flags = 0;
				id = 19;
				break;
			case 3:
				id = 23;
				break;
			case 10:
			case 11:
			case 12:
			case 30:
				id = 6;
				break;
			case 22:
				flags = 0;
				id = 28;
				break;
			case 23:
				id = 1;
				break;
			case 24:
			case 25:
			case 26:
				id = 12;
				break;
			case 27:
				id = 5;
				break;
			default:
				if(previousScreenId == 3)
				{
					flags&=~ItemTable.shiftLeft(((flags>>2)&0x1F),2);
	                flags&=~ItemTable.shiftLeft(((flags>>7)&0x1F),7);
				}
				id = previousScreenId;
			}
			screenId = id;
			// The back target is then built as if select had been pressed.
			action = 53;
		}
		else if ( command != -2 ) {
			command = currentScreen.computeRank( action );
			
		}

		// An expired trial overrides any result: the current id becomes the return screen and
		// screen 20 is built.
		if ( BIGPoolMIDP1.trialExpired ) {
			previousScreenId = screenId;

			screenId = 20;
			command = 0;
		}

		// Results 31 and -1 mean stay on the current screen.
		if ( command == 31 || command == -1 )
			return;
		
		if ( action == 53 || action == 8
				|| action == -6 || action == -7 ) {
			// A pending nextScreen of 1, 7, 12 or 9 stops a screen from being built here.
			if ( nextScreen == 1 || nextScreen == 7 || nextScreen == 12 || nextScreen == 9 ) {
				return;
			}
			// Kinds 3, 7 and 10 are loading screens that differ only in their image; kinds 1, 2
			// and 9 are choice screens.
			switch ( ItemTable.getKind( screenId ) ) {
			case 0:
				currentScreen = new MenuScreen( screenId );
				break;
			case 1:
				currentScreen = new ChoiceScreen( screenId, 8 );
				break;
			case 2:
				currentScreen = new ChoiceScreen( screenId, 7 );
				break;
			case 3:
				currentScreen = new LoadingScreen( screenId, "/bladelogo.png",
						frameDelays[selectedItem] );
				break;

			case 4:
				currentScreen = new SelectScreen( screenId, screenHeight );
				break;

			case 7:
				currentScreen = new LoadingScreen(screenId,  "/wcp/splash.png",
						frameDelays[selectedItem] );
				break;
				
			case 9:
				currentScreen = new ChoiceScreen( screenId, 7 );
				break;
			
			case 10:
				currentScreen = new LoadingScreen( screenId, "/publishsplash.png",
						frameDelays[selectedItem] );
				break;

			case 12:
				currentScreen = new LoginScreen(18);
				break;

			default:
				currentScreen = new MenuScreen( screenId );
				break;

			}
			// The replaced screen has just become unreachable, so a collection is requested.
			System.gc();
		}
	}

	/**
	 * Method to paint the menues, menu text and also the play area.
	 * 
	 * @param g
	 *            Graphics.
	 */
	public static void paint( Graphics g ) {


		if ( currentScreen != null ) {
			currentScreen.paint( g, screenWidth, screenHeight );
		}
		// The text overlay is drawn over the screen.
		TextLayout.paint( g );
	}

	/**
	 * Keeps the pointer pair tested by computeRank and handleInput in step with the icons
	 * TextLayout draws.
	 */
	public static final void setPointer( int x, int y ) {
		pointerX = x;
		pointerY = y;
		TextLayout.setIcons( x, y );

	}
	
	public static final void refreshLayout() {
		
			// Screen 16 has no item group to rebuild.
			if(screenId != 16)
				TextLayout.setGroup(screenId, topMargin, TextLayout.lineHeight);
	}
}
