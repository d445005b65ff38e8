/*
 * Lets the player step through a fixed number of choices, skipping the locked ones, and writes the
 * confirmed pick into a bit field of ScreenController.flags. The screen id stored as previousIndex
 * decides three things: which unlock array applies, which text tables name and describe each
 * choice, and which bit field gets the pick. Any key this class does not consume goes on to
 * MenuScreen.computeRank, and paint draws the current pick with one mark for each choice.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

/**
 * A pick of one of count choices, LEFT and RIGHT through the unlocked ones: the players
 * (screens 3 and 22), the trick shots (2) or the challenges (14). The pick goes into
 * ScreenController.flags, and MenuScreen confirms it.
 */
public final class ChoiceScreen extends MenuScreen {

    /**
     * The number of choices; the unlock array for this screen must hold at least this many flags,
     * and count must be at least 1 for the modulo in computeRank.
     */
    private final int count;
    private int choice;

    public ChoiceScreen( int screenId, int count ) {
        super( screenId );
        this.count = count;
        choice = 0;
        ScreenController.setPointer( 23, 21 );
    }

    /** The unlock flags of this screen's choices. */
    private boolean[] unlocked() {
        switch ( previousIndex ) {
            case 2:
                return FlagCodec.group2Flags;
            case 14:
                return FlagCodec.group3Flags;
            default:
                return FlagCodec.group1Flags;
        }
    }

    /** The text ids of a choice: its name and its description. */
    private int textId( int i, boolean name ) {
        // On the player screens the name and description ids share codesA in pairs, so choice 3
        // takes its description from codesA[6] and its name from codesA[7].
        switch ( previousIndex ) {
            case 2:
                return name ? TextLayout.codesD[i] : TextLayout.codesE[i];
            case 14:
                return name ? TextLayout.codesC[i] : TextLayout.codesB[i];
            default:
                return TextLayout.codesA[i * 2 + ( name ? 1 : 0 )];
        }
    }

    public int computeRank( int direction ) {
        boolean[] open = unlocked();
        int step = 0;
        // A step of count - 1 moves back by one modulo count: with count 4, choice 0 goes to 3.
        if ( direction == 2 || direction == 52 ) {
            step = count - 1;
        } else if ( direction == 5 || direction == 54 ) {
            step = 1;
        }
        if ( step != 0 ) {
            int next = choice;
            // The loop passes over locked choices and stops if it comes back to the start, so when
            // every other choice is locked the pick stays where it was.
            do {
                next = ( next + step ) % count;
            } while ( !open[next] && next != choice );
            choice = next;
            return 31;
        }
        if ( direction == 8 || direction == 53 || direction == -6 ) {
            // A confirm on a locked choice is consumed here and never reaches MenuScreen.
            if ( !open[choice] ) {
                return 31;
            }
            if ( previousIndex == 3 || previousIndex == 22 ) {
                // The old field is masked out before the new pick is ORed in, so bits left by an
                // earlier pick cannot mix with this one.
                ScreenController.flags = ( ScreenController.flags & ~ItemTable.shiftLeft( 15, 15 ) )
                        | ItemTable.shiftLeft( choice, 15 );
            } else {
                ScreenController.flags = ( ScreenController.flags & ~ItemTable.shiftLeft( 31, 2 ) )
                        | ItemTable.shiftLeft( choice, 2 );
            }
        }
        return super.computeRank( direction );
    }

    public int paint( Graphics g, int width, int height ) {
        if ( ScreenController.images[16] != null ) {
            g.drawImage( ScreenController.images[16], width / 2, height / 2,
                    Graphics.VCENTER | Graphics.HCENTER );
        }
        int cx = width >> 1;
        // The name line sits two lines above the middle of the screen, and its description starts
        // two lines below it.
        int y = height / 2 - TextLayout.lineHeight * 2;
        TextLayout.drawStringById( g, ItemTable.getIndex( ItemTable.TABLE[previousIndex][2] ), cx,
                ScreenController.topMargin, Graphics.HCENTER );
        TextLayout.setSelected( true );
        TextLayout.drawStringById( g, textId( choice, true ), cx, y, Graphics.HCENTER );
        TextLayout.drawStringIdFlags( g, textId( choice, false ), cx, y + TextLayout.lineHeight * 2, 0,
                Graphics.HCENTER );
        Game.drawArrow( g, 8, y + TextLayout.lineHeight / 2, 1, Game.arrowSize, 0xFFFFFF );
        Game.drawArrow( g, width - 8, y + TextLayout.lineHeight / 2, 3, Game.arrowSize, 0xFFFFFF );

        // one mark a choice: the lock on the locked ones
        boolean[] open = unlocked();
        int size = 16;
        // The marks are 16 pixels apart and centred as a row: eight choices on a 240-pixel screen
        // start at x 56.
        int x = cx - count * size / 2;
        y = height - TextLayout.lineHeight * 3;
        for ( int i = 0; i < count; i++, x += size ) {
            if ( !open[i] && ScreenController.images[19] != null ) {
                g.drawImage( ScreenController.images[19], x + size / 2, y, Graphics.TOP | Graphics.HCENTER );
            } else {
                g.setColor( i == choice ? 0xFFFF00 : 0xFFFFFF );
                // An open choice shows an 8 by 8 square inset 4 pixels in its cell, yellow for the
                // current pick; a locked choice also gets this square when image 19 is not loaded.
                g.fillRect( x + 4, y + 4, size - 8, size - 8 );
            }
        }
        return 1;
    }
}
