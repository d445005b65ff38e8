/*
 * Builds and drives one menu-style screen chosen by a numeric screen id. The constructor sets up
 * the item table flags, softkey pointer icons and text layout for that id. computeRank turns key
 * codes into highlight moves or screen changes. paint draws the background plus an item list, a
 * text page, a confirmation dialog or a countdown. The screen id is kept in previousIndex and the
 * highlighted row in nextIndex, both fields inherited from Cursor. Most results are written into
 * ScreenController's static fields (screenId, confirmId, nextScreen, flags) rather than returned.
 * Screen 15 is a timed prompt: update accumulates ticks until ready is set, and isActive reports
 * that once.
 */
package app.game;

import com.ixtatec.WCP2007.BIGPoolMIDP1;

import javax.microedition.lcdui.Graphics;

public class MenuScreen extends Cursor {

	/**
	 * Countdown time for screen 15. It is static, so every MenuScreen instance shares it, and
	 * building a screen 15 resets it to 0.
	 */
	private static int timer;
	/**
	 * Static and only ever cleared here, so the first-frame reset in update happens once per class
	 * load, not once per screen.
	 */
	private static boolean firstFrame = true;
	/**
	 * Set by update when the countdown passes its limit, and consumed by isActive.
	 */
	public boolean ready;

	/**
	 * Constructor
	 */
	public MenuScreen() {

		// Default state is screen 0 with row 1 highlighted; no pointer, flags or layout are set
		// up.
		previousIndex = 0;
		nextIndex = 1;
	}

	/**
	 * Initializes a menu screen with the specified screenId.
	 * 
	 * @param screenId
	 */
	public MenuScreen( int screenId ) {

		// The id is stored first because the switch and the later checks read previousIndex, not
		// the parameter.
		previousIndex = screenId;

		switch ( previousIndex ) {

			case 0:

				if (unnamed.Plugin.instance != null) {
					ItemTable.setFlag( 0, 9, false );
				}

				// Whether item 7 or item 8 has its flag cleared depends on whether an online
				// service value is set; the other keeps its table value.
				ItemTable.setFlag( 0, BIGPoolMIDP1.onlineService != 0 ? 7 : 8, false );
				ItemTable.setFlag( 0, 5, false );

				// Entering screen 0 discards the selection flags collected so far and starts a
				// transition.
				ScreenController.flags = 0;
				ScreenController.transitioning = true;
				
				Game.soundOn();
				// Pointer y 29 is the value computeRank checks to turn key -7 on this screen into
				// confirmation 10.
				ScreenController.setPointer( 23, 29 );
				break;

			case 1:

				// Item 3 is flagged only while progress is not locked.
				ItemTable.setFlag( 1, 3, !SaveManager.progress.locked );
				ScreenController.setPointer( 23, 21 );
				break;

			case 2:
			case 6:
			case 12:
			case 14:
			case 23:
				ScreenController.setPointer( 23, 21 );
				break;

			case 5:
				if (BIGPoolMIDP1.onlineService == 0 || BIGPoolMIDP1.onlineService==213)
					ItemTable.setFlag( 5, 5, false );
				ScreenController.setPointer( 23, 21 );
				break;

			case 10:
			case 11:
			case 13:
			case 24:
			case 25:
			case 26:
			case 29:
			case 30:
				// An x of -1 makes computeRank return 31 for every select key, so these text pages
				// react only to back and scrolling.
				ScreenController.setPointer( -1, 21 );
				break;

			case 15:
				// Screen 15 highlights the row that matches the current visible setting and
				// restarts the countdown. It returns early, so the item-group layout below is
				// skipped.
				nextIndex = SaveManager.progress.visible ? 1 : 2;
				timer = 0;
				ScreenController.transitioning = false;
				// Pointer (18,19) is the dialog pair: in computeRank, x 18 accepts on a select key
				// and y 19 declines on key -7.
				ScreenController.setPointer( 18, 19 );
				return;

			case 17:
				// Lays out the confirmation text for confirmId in the lines that fit below the
				// margin, two title lines and one more line. For example, height 200, margin 15
				// and line height 15 give (200-45-15)/15 = 9 lines.
				TextLayout.layoutId( ScreenController.confirmId, 0,
						( ScreenController.screenHeight - ( ScreenController.topMargin + TextLayout.lineHeight * 2 ) - TextLayout.lineHeight ) / TextLayout.lineHeight );
				ScreenController.setPointer( 18, 19 );
				break;

			case 19:
				// Item 4 is flagged when records are not available.
				ItemTable.setFlag( 19, 4, !Records.available );
				ScreenController.setPointer( 23, 21 );
				break;

			case 20:
			case 21:
				// There is no y icon, so handleInput ignores key -7 on these screens.
				ScreenController.setPointer( 34, -1 );
				break;

			case 27:
				// When opened from screen 16, screen 27 shows no back icon, so -7 is ignored until
				// a choice is made.
				if ( ScreenController.previousScreenId == 16 ) {
					ScreenController.setPointer( 23, -1 );
					break;
				}
				ScreenController.setPointer( 23, 21 );
				break;

			case 28:
				// Item 3 is flagged only while progress is not active.
				ItemTable.setFlag( 28, 3, !SaveManager.progress.active );
				ScreenController.setPointer( 23, 21 );
				break;

			default:
				break;
		}

		// Item-list screens (every id except the text pages 10, 11, 13, 20, 24, 25, 26, 29 and 30)
		// lay out their item group. Screen 17 skips this because its dialog text is already laid
		// out.
		if ( previousIndex != 24 && previousIndex != 25 && previousIndex != 26 && previousIndex != 13
				&& previousIndex != 11 && previousIndex != 10 && previousIndex != 29 && previousIndex != 20
				&& previousIndex != 20 && previousIndex != 30 ) {
			if ( previousIndex != 17 ) {
				TextLayout.setGroup( screenId, ScreenController.topMargin, TextLayout.lineHeight );
				// The highlight starts on the row that findNextValid returns after row 0.
				nextIndex = findNextValid( previousIndex, 0 );
			}
			return;
		}

		// text pages: fill the layout with the page's text
		int id = ItemTable.getIndex( ItemTable.TABLE[previousIndex][3] );
		// Uses the same line budget as case 17: screen height minus the margin, two title lines
		// and one more line, divided by the line height.
		int lines = ( ScreenController.screenHeight - ( ScreenController.topMargin + TextLayout.lineHeight * 2 ) - TextLayout.lineHeight ) / TextLayout.lineHeight;
		// Text id 32 is assembled from the about strings plus three fixed strings instead of a
		// single laid-out text.
		if ( id == 32 ) {
			TextLayout.layoutText( BIGPoolMIDP1.aboutName, 0, lines );
			TextLayout.appendText( BIGPoolMIDP1.aboutVersion, 0, lines );
			TextLayout.appendText( BIGPoolMIDP1.aboutVendor, 0, lines );
			TextLayout.appendText( TextLayout.getString( 12 ), 0, lines );
			TextLayout.appendText( TextLayout.getString( 39 ), 0, lines );
			TextLayout.appendText( TextLayout.getString( 13 ), 0, lines );
		} else {
			TextLayout.layoutId( id, 0, lines );
		}
		// Text pages have no selectable rows, so the highlight stays at 0.
		nextIndex = 0;
		TextLayout.setDirty( false );
		TextLayout.setMode( 0 );
	}

	/**
	 * This method computes the next step when node with index[nextIndex] is pressed.
	 * 
	 * @return return code.
	 */
	public int computeRank( int direction ) {

		// Keys 8, 53 and -6 all count as select and are folded into -6. Returns 31 (no action) for
		// keys 8 and 53 when the dialog x icon (18) is shown, and for any select key when there is
		// no x icon (-1).
		if ( direction == 8 || direction == 53 || direction == -6 ) {
			if ( ScreenController.pointerX == 18 && direction != -6 )
				return 31;
			if ( ScreenController.pointerX == -1 )
				return 31;
			direction = -6;
		}

		// Scroll keys and unknown keys keep this -1; handleInput treats -1 and 31 as staying on
		// the current screen.
		int returnCode = -1;
		switch ( direction ) {

			case -7:
				// Key -7 with pointer y 19 is the decline side of a dialog. Screen 17 returns to
				// the screen that opened it, screen 15 turns visible off, and any other screen
				// returns 31.
				if ( ScreenController.pointerY == 19 ) {
					if ( previousIndex == 17 ) {
						ScreenController.screenId = ScreenController.previousScreenId;
						return 1;
					}
					if ( previousIndex == 15 ) {
						SaveManager.progress.visible = false;
						ScreenController.screenId = BIGPoolMIDP1.onlineService == 0 ? 8 : 18;
						return 1;
					}
					return 31;
				}
				// On the main menu (pointer y 29), -7 opens confirmation 10 with screen 0 as its
				// return screen. Any other -7 falls through and is treated like select.
				if ( ScreenController.pointerY == 29 ) {
					ScreenController.confirmId = 10;
					ScreenController.previousScreenId = 0;
					ScreenController.screenId = 17;
					return 1;
				}
				// falls through

			case -6: {
				// direction equals -7 here only after falling through, so the accept branch runs
				// only for a real select key while the dialog x icon is shown.
				if ( ScreenController.pointerX == 18 && direction != -7 ) {
					// confirmation dialog accepted
					if ( previousIndex == 17 ) {
						// Confirm 264 commits the choice held in savedValue, notifies the network
						// only if the value changed, saves, and goes to screen 5.
						if ( ScreenController.confirmId == 264 ) {
							if ( SaveManager.progress.code != ScreenController.savedValue ) {
								SaveManager.progress.code = ScreenController.savedValue;
								Game.network.send( 6 );
							}
							SaveManager.saveGame();
							ScreenController.screenId = 5;
							return 1;
						}
						// Confirm 186 queues screen 18 through nextScreen and sets screen 0.
						if ( ScreenController.confirmId == 186 ) {
							ScreenController.nextScreen = 18;
							ScreenController.screenId = 0;
							return 1;
						}
						switch ( ScreenController.confirmId ) {
							// Confirm 10 only sets nextScreen to 2 and returns -1, so handleInput
							// builds no new screen.
							case 10:
								ScreenController.nextScreen = 2;
								return -1;
							case 116:
								SaveManager.saveAll();
								Game.soundOff();
								ScreenController.screenId = 5;
								return 1;
							case 117:
								// When confirm 117 was opened from screen 1, it resets match and
								// level data, unlocks progress and adjusts flags, then goes to 23.
								// Opened from 28, it clears the career state and goes to 22. From
								// any other screen it returns 1 without changing screenId.
								if ( ScreenController.previousScreenId == 1 ) {
									ScreenController.flags |= ItemTable.shiftLeft( Career.players[0], 15 );
									ScreenController.flags &= ~ItemTable.shiftLeft( 1, 25 );
									SaveManager.progress.locked = false;
									Match.reset();
									SaveManager.levels.reset();
									ScreenController.screenId = 23;
								} else {
									if ( ScreenController.previousScreenId != 28 )
										return 1;
									SaveManager.progress.active = false;
									Career.stage = 0;
									Tournament.round = 0;
									Game.careerStage = 0;
									ScreenController.screenId = 22;
								}
								return 1;
							default:
								break;
						}
					} else if ( previousIndex == 15 ) {
						SaveManager.progress.visible = true;
						ScreenController.screenId = BIGPoolMIDP1.onlineService == 0 ? 8 : 18;
						return 1;
					}
					// An unmatched confirm id, or the accept icon on any other screen, does
					// nothing and returns 31.
					return 31;
				}

				// The selected row's table entry is in column nextIndex + 2, so row 0 reads column
				// 2. Its code is the target screen and its index is the item's own id.
				returnCode = ItemTable.getCode( ItemTable.TABLE[previousIndex][nextIndex + 2] );
				int index = ItemTable.getIndex( ItemTable.TABLE[previousIndex][nextIndex + 2] );

				// Code 17 targets the confirmation dialog; the branches below choose its confirmId
				// or skip the dialog.
				if ( returnCode == 17 ) {
					if ( previousIndex == 27 ) {
						// From screen 27 the choice is normally parked in savedValue for confirm
						// 264. When the screen was entered from 16, the choice is applied at once
						// and the target becomes 15.
						if ( ScreenController.previousScreenId != 16 ) {
							ScreenController.confirmId = 264;
							ScreenController.savedValue = index;
						} else {
							SaveManager.progress.code = index;
							// The network is told only when the chosen value differs from the
							// current language.
							if ( TextLayout.language != index ) {
								Game.network.send( 6 );
							}
							SaveManager.saveGame();
							returnCode = 15;
						}
					} else {
						if ( previousIndex == 1 ) {
							// With progress unlocked, the dialog is skipped and play goes straight
							// to 23 with slot 0 and fresh match data; otherwise confirm 117 is
							// asked.
							if ( !SaveManager.progress.locked ) {
								returnCode = 23;
								Game.selectedSlot = 0;
								Match.reset();
								SaveManager.levels.reset();
							} else {
								ScreenController.confirmId = 117;
							}
						} else if ( previousIndex == 28 ) {
							if ( !SaveManager.progress.active ) {
								returnCode = 22;
							} else {
								ScreenController.confirmId = 117;
							}
						}
					}
					// For code 17, items 35 and 108 override the confirm id on any screen.
					if ( index == 35 ) {
						ScreenController.confirmId = 186;
					} else if ( index == 108 ) {
						ScreenController.confirmId = 116;
					}
				}

				// Code 31 marks toggle items that stay on this screen. Items 30 and 31 toggle
				// visible and turn sound on or off with it; 113 and 114 toggle dirty. The group is
				// then rebuilt so the labels show the new state.
				if ( returnCode == 31 ) {
					if ( index != 30 && index != 31 ) {
						if ( index == 113 || index == 114 ) {
							SaveManager.progress.dirty = !SaveManager.progress.dirty;
						}
					} else {
						SaveManager.progress.visible = !SaveManager.progress.visible;
						if ( SaveManager.progress.visible ) {
							Game.soundOn();
						} else {
							Game.soundOff();
						}
					}
					ScreenController.refreshLayout();
					return returnCode;
				}

				// The source screen sets the game mode before leaving. On screen 1, item 58 also
				// loads slot data, clamps negative start scores to 0 and packs player and record
				// values into flags.
				if ( previousIndex == 1 ) {
					ScreenController.pendingAction = 0;
					Game.careerMode = false;
					if ( index == 58 ) {
						Progress.Entry record = SaveManager.levels.loadPart( Game.selectedSlot, 0 );
						Game.startScores[0] = record.right[0];
						Game.startScores[1] = record.right[1];
						if ( Game.startScores[0] < 0 )
							Game.startScores[0] = 0;
						if ( Game.startScores[1] < 0 )
							Game.startScores[1] = 0;
						Game.scoreTotal = record.right[0] + record.right[1];
						ScreenController.flags |= ItemTable.shiftLeft( Career.players[Game.selectedSlot], 15 );
						ScreenController.flags |= ItemTable.shiftLeft( record.left[0], 2 );
						ScreenController.flags |= ItemTable.shiftLeft( record.left[1], 7 );
						Game.gameType = 0;
						ScreenController.flags |= ItemTable.shiftLeft( 1, 25 );
					}
				} else if ( previousIndex == 28 ) {
					Game.careerMode = true;
					Game.gameType = 1;
					if ( index == 58 ) {
						Game.careerStage = Career.stage;
						ScreenController.flags |= ItemTable.shiftLeft( 1, 25 );
					}
				} else if ( previousIndex == 2 ) {
					ScreenController.pendingAction = 2;
					ScreenController.flags |= ItemTable.shiftLeft( 2, 19 );
					Game.careerMode = false;
					Game.gameType = 2;
				} else if ( previousIndex == 14 ) {
					ScreenController.pendingAction = 3;
					ScreenController.flags |= ItemTable.shiftLeft( 3, 19 );
					Game.careerMode = false;
					Game.gameType = 3;
				} else if ( previousIndex == 12 ) {
					ScreenController.selectedItem = index;
				} else if ( previousIndex == 23 ) {
					// Item 182 gives variant 4, item 183 gives 5, and any other item gives 6.
					int variant = 6;
					if ( index == 182 ) {
						variant = 4;
					} else if ( index == 183 ) {
						variant = 5;
					}
					Game.gameType = 0;
					Game.variant = variant;
				}

				// The current screen becomes the previous one so that back and dialogs can return
				// to it. A target of 7 also queues screen 1.
				ScreenController.previousScreenId = ScreenController.screenId;
				ScreenController.screenId = returnCode;
				if ( ScreenController.screenId == 7 ) {
					ScreenController.nextScreen = 1;
				}
				nextIndex = 0;
				break;
			}

			case 1:
			case 50:
				// Keys 1/50 and 6/56 move the highlight to the previous or next row as the find
				// methods report, and return -1 so no screen is built.
				nextIndex = findPrevValid( previousIndex, nextIndex );
				TextLayout.moveBack( nextIndex );
				break;

			case 6:
			case 56:
				nextIndex = findNextValid( previousIndex, nextIndex );
				TextLayout.moveSelection( nextIndex );
				break;

			default:
				break;
		}

		return returnCode;

	}

	/**
	 * Updates the menu.
	 */
	public void update() {
		
		// Only screen 15 counts down, and only while the game timer is active.
		if ( previousIndex != 15 )
			return;

		if (!Game.timerActive)
			return;
		// The first counted frame only zeroes timer. Later frames add tickStep unless skipTick is
		// set, in which case that frame is dropped and the flag is cleared.
		if ( firstFrame ) {
			firstFrame = false;
			timer = ( 0 );
			return;
		} else if ( !Game.skipTick ) {
			timer += Game.tickStep;

			// Integer division reaches 0 only once timer exceeds 10000: 10000/10000 = 1 keeps
			// waiting, while 10000/10001 = 0 sets ready.
			if ( (10000 / timer) <= 0 )
				ready = true;
			return;
		}

		else {
			Game.skipTick = false;
		}
	}

	/**
	 * Checks if menu is idle.
	 */
	public final boolean isActive() {
		// Returns true once per finished countdown and clears ready, so updateScreen acts on it a
		// single time.
		if ( ready ) {
			ready = false;
			return true;
		}
		return false;

	}

	/**
	 * Paints this menu.
	 */
	public int paint( Graphics g, int width, int height ) {

		// The background is drawn centred only if it has been loaded.
		if (ScreenController.images[16] != null) {
			g.drawImage( ScreenController.images[16], width / 2, height / 2,
					Graphics.VCENTER | Graphics.HCENTER);
		}

		// Screen 15 clears to black and shows 10 - timer/1000, so timer 3500 shows 7. The message
		// is 6 or 5 depending on the visible setting, two less when exactly 1 is shown.
		if ( previousIndex == 15 ) {

			g.setColor( 0 );
			g.fillRect( 0, 0, width, height );
			int[] args =  {  10 - ( timer / 1000 )};
			
			int msgid = SaveManager.progress.visible ? 6 : 5;
			 if(args[0]==1)
				 msgid-=2;
			TextLayout.drawFormattedArgs( g, msgid, width >> 1,
					ScreenController.topMargin, Graphics.HCENTER, args);

			return 1;
		} else if ( previousIndex == 17 ) {

			TextLayout.paintAll( g, ScreenController.contentHeight );
			return 1;
		} else
			if ( previousIndex != 24 && previousIndex != 25 && previousIndex != 26 && previousIndex != 13
					&& previousIndex != 11 && previousIndex != 10 && previousIndex != 29 && previousIndex != 20
					&& previousIndex != 20 && previousIndex != 17 && previousIndex != 30 ) {
				// List screens paint their items with the highlight; screen 28 also re-sets its
				// pointer on every paint.
				TextLayout.paintItems( g, nextIndex );
				if ( previousIndex == 28 )
					ScreenController.setPointer( 23, 21 );
				return 1;
			}

		// Text pages draw their title from table column 2 at the margin, with their text starting
		// two lines below it.
		int id = ItemTable.getIndex( ItemTable.TABLE[previousIndex][2] );
		TextLayout.drawStringById( g, id,  width >> 1, 
				ScreenController.topMargin - 0, Graphics.HCENTER );
		TextLayout.paintAll( g, ScreenController.topMargin+TextLayout.lineHeight*2 + 0 );
		return 1;
	}
}
