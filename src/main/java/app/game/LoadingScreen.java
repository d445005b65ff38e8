/*
 * Splash screen that shows one image for a set time and then moves on to the screen named by a
 * menu row. The constructor loads the image into ScreenController.images slot 16. update adds
 * frame time until ms is reached, and isActive reports that once and then rearms. computeRank on
 * key 5 switches screenId to the row's target, reloads the menu background and redirects some
 * targets. paint fills the screen and draws slot 16, placed according to the row index.
 */
package app.game;

import com.ixtatec.WCP2007.BIGPoolMIDP1;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingScreen extends Cursor {

	/**
	 * ms is 2000 for the no-argument constructor, and time collects the elapsed frame time.
	 */
	private long ms = 2000, time;//delay ms.
    private boolean finished;
	
	
	public LoadingScreen() {
		Cursor.previousIndex = 0;

	}

	
	public LoadingScreen( int prevScreen, String path, int ms ) {
		Cursor.previousIndex = prevScreen;
		
		try {
			// The slot is cleared and memory collected before loading, so the old image can be
			// freed first. A failed load leaves the slot null, and paint then draws only the fill.
			ScreenController.images[16] = null;
			System.gc();
			Image img = Image.createImage(path);
			ScreenController.images[16] = img;
			System.gc();
		} catch (IOException e) {}			
		ScreenController.setPointer( 1, 1 );
		
		this.ms = ms;
	}

	
	public final int computeRank( int keyCode ) {
		
			switch ( keyCode ) {
			case BaseCanvas.KEY_NUM5:
				Cursor.nextIndex = 1;
				ScreenController.selectedItem++;
				
				ScreenController.previousScreenId = ScreenController.screenId;
				// The new screen is the target code of the row's first packed entry; for example,
				// row 8 gives code 9.
				ScreenController.screenId = ItemTable.getCode( ItemTable.TABLE[ Cursor.previousIndex ][ 2 ] );	
				
				// Targets 8, 16 and 9 keep the current slot-16 image; any other target swaps in
				// the menu background.
				if ( ScreenController.screenId != 8 
						&& ScreenController.screenId != 16 
						&& ScreenController.screenId != 9
						 ) {
					try {
						ScreenController.images[16] = null;
						System.gc();
						final Image img = Image.createImage( "/mnuback.png" );
						ScreenController.images[16] = img;
						System.gc();
					} catch (IOException e) {}
				}
				// When record storage is off, target 0 turns into screen 20 with next index 0.
				// Music track 4 starts in both cases.
				if ( ScreenController.screenId == 0 ) {
				    if (!BIGPoolMIDP1.rmsEnabled) {
				        ScreenController.screenId = 20;
				        Cursor.nextIndex = 0;
				    }
					Game.music.play(4);
				}
				// Target 27 becomes screen 15 when the online service value is neither 0 nor 213,
				// or when the saved progress code is non-zero.
				if( (ScreenController.screenId == 27) && ( (((BIGPoolMIDP1.onlineService != 0)
						 && (BIGPoolMIDP1.onlineService != 213)))
						 || (SaveManager.progress.code!=0) ) ) {
					ScreenController.screenId = 15;
				} 
				return Cursor.nextIndex;
			default:
				// Any other key returns 31 without changing screens.
				return 31;
			} //switch
	}
	
	
	public final void update(){
        try {
    		// Frame times of 1000 ms or more are skipped, so a single long stall does not count
    		// toward the delay.
    		if ( Game.frameTime < 1000 ) {
                time += Game.frameTime;
    		}
            if ( time >= ms ) finished = true;
        } catch (ArithmeticException e) {}
	}
	
	
	public final boolean isActive() {
		if ( finished ) {
			finished = false;
			return true;
		}

		return false;
	}
	
	public final int paint( Graphics g, int W, int H ) {

		int x=0,y=0;
		int color=0;
		int anchor=0;
        // Row 8 gets a black fill and rows 9 and 16 a white fill, all with a centred image. Other
        // rows get white with the image at the left edge, vertically centred.
        switch( Cursor.previousIndex ) {
            case 8:
                color = 0;
                x=W / 2;
                y=H / 2;
                anchor=Graphics.VCENTER | Graphics.HCENTER;
                break;
            case 9:
                color=0xFFFFFF;
                x=W >>1;
                y=H >>1;
                anchor=Graphics.VCENTER | Graphics.HCENTER;
                break;
            case 16:
                color = 0xFFFFFF;
                x=W / 2;
                y=H / 2;
                anchor=Graphics.VCENTER | Graphics.HCENTER;
                break;
            default:
                color = 0xFFFFFF;
                x=0;
                y=H / 2;
                anchor=Graphics.VCENTER | Graphics.LEFT;
        }                  
		g.setColor(color);
		g.fillRect(0, 0, W, H);
		
        if ( ScreenController.images[ 16 ] != null )
            g.drawImage( ScreenController.images[ 16 ],
						 x,
						 y,
                         anchor );

        return 0;
	} //paint
    
} //LoadingScreen
