/*
 * Paged list screen that shows saved level entries from SaveManager.levels, grouped into sections.
 * The constructor sizes a page from the canvas height and starts on the last section. computeRank
 * moves between sections with left and right, between pages with up and down, and any confirm key
 * sets screenId 7. paint draws the background and the row's title. It then shows either a range
 * line, when an action is pending, or a section heading, one page of two-line entries, and arrows
 * where more pages or sections lie.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

public final class SelectScreen extends MenuScreen {

	/**
	 * pageIndex selects the section, from 0 to Game.pageCount, and cursor selects the page within
	 * that section.
	 */
	private int pageIndex, itemsPerPage, numberWidth;
	public int cursor;
	
	
	public SelectScreen() {
		Cursor.previousIndex = 0;
	}

	public SelectScreen( int prevScreen, int ch ) {
		Cursor.previousIndex = prevScreen;
		pageIndex = 0;
		cursor = 0;
	
		// Each entry takes three line heights plus 5 pixels, after five line heights are reserved.
		// For example, ch 320 and line height 16 give (320-80)/53 = 4 entries.
		itemsPerPage = ( ch - TextLayout.lineHeight * 5) / ( TextLayout.lineHeight * 3 + 5 );
		// numberWidth becomes twice the widest digit among 0..3, which sizes the number box.
		for ( int i = 0, s; i < 4; i++ )
			if ( (s = TextLayout.textWidth( Integer.toString( i ) )) > numberWidth ) numberWidth = s; //find biggest number width
		numberWidth *= 2;//digit width needed

		pageIndex = Game.pageCount;
		
		ScreenController.transitioning = false;
		ScreenController.setPointer( 34, 21 );
	}

	public final int computeRank( int keyCode ) {
		
		// -6, FIRE or 5 leave for screen 7 with nextScreen 1.
		if ( keyCode == -6
				|| keyCode == BaseCanvas.FIRE
				|| keyCode == BaseCanvas.KEY_NUM5 ) {
			ScreenController.screenId = 7;
			ScreenController.nextScreen = 1;
		} else
		if ( keyCode == BaseCanvas.LEFT
				|| keyCode == BaseCanvas.KEY_NUM4 ) {
			if ( pageIndex > 0 ) {
				cursor = 0;
				pageIndex--;
			}
		} else
		if ( keyCode == BaseCanvas.RIGHT
				|| keyCode == BaseCanvas.KEY_NUM6 ){
			if ( pageIndex < Game.pageCount ) {
				cursor = 0;
				pageIndex++;
			}
		} else
		if ( keyCode == BaseCanvas.UP
				|| keyCode == BaseCanvas.KEY_NUM2) {
			if ( cursor > 0 )
				cursor--;
		} else
		if ( keyCode == BaseCanvas.DOWN
				|| keyCode == BaseCanvas.KEY_NUM8 ){
			// Down moves only while the next page still starts inside the section. For example, 10
			// entries at 4 per page allow cursor 0, 1 and 2.
			if ( (cursor + 1) * itemsPerPage < Progress.counts[ pageIndex ] )
				cursor++;
		}
		
		return Cursor.nextIndex;
	}
	
	public final void update() {
	}
	
	public final int paint(Graphics g, int W, int H){
		g.drawImage(ScreenController.images[ 16 ], W/2, H/2, Graphics.VCENTER | Graphics.HCENTER);
		
		// The title text comes from the row's first packed entry.
		TextLayout.drawStringById(g,	ItemTable.getIndex(ItemTable.TABLE[ Cursor.previousIndex ][ 2 ]) , 
								W >> 1,
								ScreenController.topMargin, 
								Graphics.HCENTER);
		// A pending action shows only the span between the two Game.range values instead of the
		// list.
		if ( ItemTable.getCurrentState() != 0 ) {
			
			String[] a = new String[]{ "(" + Game.range[0] + " - " + Game.range[1] + ")" };
			TextLayout.drawText(g, a[ 0 ],
								W >> 1,
								H / 2 + TextLayout.lineHeight / 2,
								Graphics.HCENTER);

		} else {
			
			switch ( pageIndex ) {
				case 0:
					TextLayout.drawStringById(g, 79, W >> 1, ScreenController.topMargin + TextLayout.lineHeight, Graphics.HCENTER);			
					break;
				case 1:
					TextLayout.drawStringById(g, 80, W >> 1, ScreenController.topMargin + TextLayout.lineHeight, Graphics.HCENTER);			
					break;
				case 2:
					TextLayout.drawStringById(g, 81, W >> 1, ScreenController.topMargin + TextLayout.lineHeight, Graphics.HCENTER);			
					break;
				default:
					TextLayout.drawStringById(g, 78, W >> 1, ScreenController.topMargin + TextLayout.lineHeight, Graphics.HCENTER);			
			}
			
			int n = Math.min( itemsPerPage, Progress.counts[ pageIndex ] );
			// For example, 10 entries at 4 per page make left go 6, 2, -2, so lastPage is 2, the
			// same last cursor value that down allows.
			int lastPage = 0;
			//index of the last page of this section
			for ( int left = Progress.counts[ pageIndex ]; (left -= itemsPerPage) > 0; )
				lastPage++;

			Progress.Entry e;
				
			// The loop stops after n entries or when getEntry returns null. y moves one line plus
			// 5 between the two bars and two lines after them, giving the three lines plus 5 per
			// entry used in the constructor.
			for ( int k = 0, i = cursor * itemsPerPage, y = ScreenController.contentHeight + TextLayout.lineHeight;
					k < n && (e = SaveManager.levels.getEntry(pageIndex, i)) != null;
					k++, i++, y += TextLayout.lineHeight * 2 ) {
				g.setColor( 0x4444AA );
				g.fillRect(0, y, W, TextLayout.lineHeight );
				// A negative value shows no name. Otherwise the text id is codesA[1] plus twice
				// the value.
				if ( e.left[0] >= 0 )
					TextLayout.drawStringIdSimple( g, TextLayout.codesA[1] + 2 * e.left[0], 0, y );
				
				g.setColor( 0xAAAA11 );
				g.fillRect(W - numberWidth, y, numberWidth, TextLayout.lineHeight );
				if ( e.right[0] >= 0 ) {
					// The number is centred inside the right-hand box, which is numberWidth wide.
					char buff[] = Integer.toString(e.right[0]).toCharArray();
					int nc = TextLayout.textWidth(buff, buff.length);
					TextLayout.drawChars(	g, buff, buff.length,
											W - numberWidth + (numberWidth - nc) / 2,
											y, 0 );
				}
				y += TextLayout.lineHeight + 5;

				g.setColor( 0x4444AA );
				g.fillRect(0, y, W, TextLayout.lineHeight );
				if ( e.left[1] >= 0 )
					TextLayout.drawStringIdSimple( g, TextLayout.codesA[1] + 2 * e.left[1], 4, y );
				
				g.setColor( 0xAAAA11 );
				g.fillRect(W - numberWidth, y, numberWidth, TextLayout.lineHeight );
				if ( e.right[1] >= 0 ) {
					char buff[] = Integer.toString(e.right[1]).toCharArray();
					int nc = TextLayout.textWidth(buff, buff.length);
					TextLayout.drawChars(	g, buff, buff.length,
											W - numberWidth + (numberWidth - nc) / 2,
											y, 0 );
				}
			}
			
			g.setColor( 0xFFFFFF );
			int x = W / 2, y = TextLayout.lineHeight * 3;
			// Side arrows appear when a neighbouring section exists. The bottom arrow shows until
			// the last page, and the top arrow shows after the first page.
			if ( pageIndex > 0 )
				Game.drawArrow( g, 7, y, 1, 5, 0xFFFFFF );
			if ( pageIndex < Game.pageCount )
				Game.drawArrow( g, W - 7, y, 3, 5, 0xFFFFFF );
					
			if ( cursor != lastPage )
				Game.drawArrow( g, x, H - 7, 4, 5, 0xFFFFFF );
			if ( cursor > 0 )
				Game.drawArrow( g, x, y, 2, 5, 0xFFFFFF );
		}
		
		return (6);
	}

} //SelectScreen
