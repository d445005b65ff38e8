/*
 * Appends records of three ints each to a growable int array. pushPoint stores a record tagged 4
 * with an id and the point's zone from classify. count is static, so all instances share it, and a
 * new instance or clear resets it for every buffer.
 */
package app.game;

public final class EventBuffer {

	public static int count;
	public int data[];
	
	
	public EventBuffer() {
		count  = 0;
		data = new int[16*3];
	}
	
	public final boolean pushRecord( int a, int b, int c ) {
		data[count*3] = a;
		data[count*3+1] = b;
		data[count*3+2] = c;
		count++;
		// The array grows by one record as soon as it is full, so the next push always has a free
		// slot.
		ensureCapacity();
		return true;
	}
	
	public final boolean pushPoint( int id, Vector3 pt ) {
		data[count*3] = 4;
		data[count*3+1] = id;
		data[count*3+2] = classify( pt );
		count++;
		ensureCapacity();
		return true;
	}

	public final void clear() {
		data = null;
		data = new int[16*3];
		count = 0;
	}
	
	private final void ensureCapacity() {
		int oldLen = data.length;
		int newLen = oldLen + 3;
		if ( (count*3) >= oldLen ) {
			int tmp[] = new int[newLen];
			System.arraycopy(data, 0, tmp, 0, data.length);
			data = null;
			
			data = new int[newLen];
			System.arraycopy(tmp, 0, data, 0, tmp.length);
		}
	}
	
	// zone 0..7: odd for positive x, then by the band of y (< -12800, < 0, <= 12800, above)
	private static int classify( Vector3 pt ) {
		int zone = 0;
		if ( pt.coordX > 0 )
			if ( pt.coordY < 0 )
				if ( pt.coordY < -12800 )
					zone = 1;
				else
					zone = 3;
			else
				if ( pt.coordY > 12800 )
					zone = 7;
				else
					zone = 5;
		else
			if ( pt.coordY < 0 )
				if ( pt.coordY < -12800 )
					zone = 0;
				else
					zone = 2;
			else
				if ( pt.coordY > 12800 )
					zone = 6;
				else
					zone = 4;
		return zone;
	}
	
}
