/*
 * Stores menu definitions as packed int rows and offers static helpers to read them. Row i starts
 * with a kind and an item count, followed by packed entries. Each entry holds flags from bit 18, a
 * text id in bits 6..17 and a target code in bits 0..5. Screens read a row's title text and target
 * from column 2. setFlag toggles bit 18 of an entry in place, so TABLE is shared mutable state.
 * The other getters unpack further bit fields from any int.
 */
package app.game;

public final class ItemTable {
			
	/**
	 * TABLE - <code>[i][j]</code> - where i = menu id, [0] = kind, [1] = number of items,
	 * then one packed value per item: flags << 18 | text id << 6 | target screen.
	 */
	public static final int[][]	TABLE	= { { 0, 10, (2 << 18) | (8 << 6) | 0,
		(0 << 18) | (126 << 6) | 28,
		(0 << 18) | (40 << 6) | 1,
		(1 << 18) | (106 << 6) | 19, 
		(0 << 18) | (33 << 6) | 5, 
		(1 << 18) | (213 << 6) | 18,
		(1 << 18) | (37 << 6) | 18,

		(1 << 18) | (35 << 6) | 17,
		(0 << 18) | (28 << 6) | 6, 
		(0 << 18) | (32 << 6) | 13,},
				{ 0, 3, (2 << 18) | (40 << 6) | 0,
				 (1 << 18) | (58 << 6) | 4,
				 (0 << 18) | (59 << 6) | 17,}, 
				{ 2, 2, (2 << 18) | (234 << 6) | 0, 
				(0 << 18) | (234 << 6) | 7, },
				{ 1, 1+1, (2 << 18) | (67 << 6) | 0,
				(0 << 18) | (0 << 6) | 4,},
				{ 4, 1+1, (2 << 18) | (69 << 6) | 0,
				(0 << 18) | (43 << 6) | 7, },
				{ 0, 5, (2 << 18) | (33 << 6) | 0, 
				(0 << 18) | (30 << 6) | 31,
				(1 << 18) | (113 << 6) | 31,
				(1 << 18) | (258 << 6) | 27,
				(0 << 18) | (108 << 6) | 17, 	
				},
				{ 0, 6, (2 << 18) | (28 << 6) | 0,			
				 (0 << 18) | (130 << 6) | 29,
				 (0 << 18) | (82 << 6) | 12,
				 pack( 1, -1, 10 ),	
				 (0 << 18) | (41 << 6) | 11, 
				 (0 << 18) | (164 << 6) | 30},
				{ 0, 0 },
				{ 0+3, 1, (0 << 18) | (0 << 6) | 9 },
				{ 0+7, 1, (0 << 18) | (0 << 6) | 0 },
				{ 0, 2, pack( 2, -1, 0 ), 
				pack( 0, -1, 31 ) },
				{ 0, 2, (2 << 18) | (41 << 6) | 0,
				 (0 << 18) | (163 << 6) | 31 },
				{ 0, 3+1, (2 << 18) | (82 << 6) | 0,
				 (0 << 18) | (128 << 6) | 24,
				 (0 << 18) | (129 << 6) | 25,
				 (0 << 18) | (127 << 6) | 26, },
				{ 0, 1+1, (2 << 18) | (85 << 6) | 0,
				(0 << 18) | (32 << 6) | 31 }, 
				{ 9, 1+1, (2 << 18) | (97 << 6) | 0,
				(0 << 18) | (97 << 6) | 7 },
				{ 0, 1, (2 << 18) | (2 << 6) | 0, },
				{ 10, 1, (0 << 18) | (0 << 6) | 27, },
				{ 0, 1, (2 << 18) | (109 << 6) | 0,  },
				{ 12, 1, (2 << 18) | (110 << 6) | 18, },
				{ 0, 3, (2 << 18) | (106 << 6) | 0,
				(0 << 18) | (234 << 6) | 2,  
				(1 << 18) | (97 << 6) | 14, },
				{ 0, 1, (2 << 18) | (32 << 6) | 0,
				(0 << 18) | (9 << 6) | 0 },  
				{ 0, 1, pack( 2, -1, 0 ),
				(0 << 18) | (187 << 6) | 0 },
				{ 1, 2, (2 << 18) | (67 << 6) | 0,
				 (0 << 18) | (0 << 6) | 7, },
				{ 0, 3+1, (2 << 18) | (72 << 6) | 0,
				(0 << 18) | (181 << 6) | 3,
				(0 << 18) | (182 << 6) | 3,
				(0 << 18) | (183 << 6) | 3,   },	

				
				{ 0, 1+1, (2 << 18) | (128 << 6) | 0,
				(0 << 18) | (160 << 6) | 31 }, 
				{ 0, 1+1, (2 << 18) | (129 << 6) | 0,
				(0 << 18) | (161 << 6) | 31 }, 
				{ 0, 1+1, (2 << 18) | (127 << 6) | 0,
				(0 << 18) | (162 << 6) | 31 }, 

				{ 0, 5+1, (2 << 18) | (258 << 6) | 0,
				(0 << 18) | (259 << 6) | 17, 
				(0 << 18) | (260 << 6) | 17, 
				(0 << 18) | (261 << 6) | 17, 
				(0 << 18) | (262 << 6) | 17, 
				(0 << 18) | (263 << 6) | 17, },
				
				{ 0, 3, (2 << 18) | (126 << 6) | 0,
				 (1 << 18) | (58 << 6) | 7,
				 (0 << 18) | (59 << 6) | 17,},
					
				{ 0, 1+1, (2 << 18) | (130 << 6) | 0,
				(0 << 18) | (250 << 6) | 31 },
				{ 0, 1+1, (2 << 18) | (164 << 6) | 0,
				(0 << 18) | (184 << 6) | 31 },
	};
	
	
    /**
     * Builds one packed entry the same way as the literal entries, turning a negative text id into
     * 0. For example, pack(1, -1, 10) equals (1 << 18) | 10.
     */
    private static int pack(int type, int index, int code) {
        if (index < 0) index = 0;
        return (type << 18) | (index << 6) | code << 0;
    }

	public static final int getKind( int i ) {
		return TABLE[i][0];
	}

	public static final int getCount( int i ) {
		return TABLE[i][1];
	}

	/**
	 * Tests flag bits f of the entry at column i + 2, so i counts packed entries from 0, the first
	 * being column 2.
	 */
	public static final boolean hasFlag( int f, int item, int i ) {
		if ( ((TABLE[item][i + 2]) >> (18) & f) != 0  )
			return true;
		
		return false;
	}

	public static final void setFlag( int item, int i, boolean b ) {
		// Here i is a raw column, moved back by 2 so that both hasFlag and the toggle address
		// column i. Bit 18 is flipped only when its state differs from b.
		i -= 2;
		if ( hasFlag(1, item, i) == b ) return;
		
		TABLE[item][i + 2] ^= (1 << 18);
	}

	public static final int getCode( int i ) {
		// The lowest six bits hold the target code, 0..63.
		return (i >> 0) & 0x3f;
	}

	public static final int getIndex( int i ) {
		// Twelve bits from bit 6 hold the text id, 0..4095.
		return (i >> 6) & 0xfff;
	}

	public static final int shiftLeft( int a, int b ) {
		return a << b;
	}

	/**
	 * These readers unpack values other than TABLE entries. Each shifts and masks one field, e.g.
	 * getLevel(0x28000) = 5.
	 */
	public static final int getSubIndex( int a ) {
		return (a >> 2) & 0x1f;
	}
	
	public static final int getSlot( int a ) {
		return (a >> 7) & 0x1f;
	}

	public static final int getFlagA( int a ) {
		return (a >> 12) & 1;
	}
	
	public static final int getFlagB( int a ) {
		return (a >> 25) & 1;
	}
	
	public static final int getLevel( int a ) {
		return (a >> 15) & 0xf;
	}

	public static final int getSpeed( int a ) {
		return (a >> 22) & 0x7;
	}
	
	public static final int getCurrentState() {
		return ScreenController.pendingAction;
	}
	
}
