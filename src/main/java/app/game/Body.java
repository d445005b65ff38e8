/*
 * Keeps one moving game body in integer fixed point, mostly with 8 fractional bits: position,
 * velocity, a force pair and spin. setFromTable or placeAt seed velocity, force and spin from a
 * heading and a table cell. applyFriction shrinks force and spin and takes the lost force out of
 * velocity. integrate slows velocity by a fixed amount on each call. checkOverlap and
 * resolveCollision test for contact with another body and respond to it. Only x and y take part in
 * motion and collision.
 */
package app.game;

public final class Body {

    public int kind;

	public int mass = 5;
	private int tick;
	public Vector3 position =  new Vector3();
	public Vector3 velocity = new Vector3();
	public int health, radius, drag, forceX, forceY, spin;
	private Vector3 prevVelocity = new Vector3(0, 0, 0);
	
	
	public Body() {
		health = spin = forceY = forceX = kind = 0;
	}
	
	public final void setTarget( int x, int y, int z ) {
		position.coordX = x;
		position.coordY = y;
		position.coordZ = z;
	}
	
	
	public final void setVelocity( int x, int y, int z ) {
		velocity.coordX = x;
		velocity.coordY = y;
		velocity.coordZ = z;
	}
	
	
	public final boolean isMoving() {
		if ( velocity.coordX != 0 || velocity.coordY != 0 ) 
			return true;
		
		return false;
	}


	public final int checkOverlap( Body b ) {
		int dx = position.coordX - b.position.coordX;

		// This is a cheap box test on each axis: a gap larger than the summed radii on x already
		// rules out contact.
		if ( dx > radius + b.radius  || dx < -(radius + b.radius) ) return 0;
		
		int dy = position.coordY - b.position.coordY;

		if ( dy > radius + b.radius  || dy < -(radius + b.radius) ) return 0;
		
		return 1;
	}
	

	public final boolean resolveCollision( Body b ) {
		int dx = position.coordX - b.position.coordX;

		if ( dx > radius + b.radius  || dx < -(radius + b.radius) ) return false;
		
		int dy = position.coordY - b.position.coordY;

		if ( dy > radius + b.radius  || dy < -(radius + b.radius) ) return false;
		
		// The squared distance has each term shifted right 8 to stay in int range. It is compared
		// with the squared radius sum, scaled the same way.
		int dist = (dx * dx >> 8) + (dy * dy >> 8);
		
		if ( dist >= (((radius + b.radius) * (radius + b.radius)) >> 8) ) return false;
		
		int dvx = velocity.coordX - b.velocity.coordX;
		int dvy = velocity.coordY - b.velocity.coordY;
		
		// only when the bodies move toward each other
		if ( (dx * dvx >> 8) + (dy * dvy >> 8) < 0 ) {
			
			// The added 16 guards the divisions below against a zero length. nx and ny then form a
			// unit normal scaled to 256.
			int len = FixedMath.sqrt( dist ) + 16;

			int nx = (dx << 8) / len;
			int ny = (dy << 8) / len;
			
			// impulse is the relative velocity's component along the normal. It is taken from this
			// body and given to b, so the sum of both velocities stays unchanged. mass does not
			// enter here.
			int impulse = (dvx * nx >> 8) + (dvy * ny >> 8);

			int ix = nx * impulse >> 8;
			int iy = ny * impulse >> 8;
			
			b.velocity.coordX += ix;
			b.velocity.coordY += iy;
			velocity.coordX -= ix;
			velocity.coordY -= iy;
			
			return true; 
		} //if dist
		
		return false;
	}
	
	
	public final void integrate() {

		if ( ++tick < 1 ) return;
		tick = 0;
		
		// 32.32 fixed point: integer part from velocity, fraction kept in prevVelocity
		long longX, longY, newX, newY;
		longX = (long) velocity.coordX << 32;
		longY = (long) velocity.coordY << 32;
		
		// Each axis becomes a 64-bit value, with velocity as the high word and the stored fraction
		// as the low word.
		newX = longX | prevVelocity.coordX & 0xffffffffL;
		newY = longY | prevVelocity.coordY & 0xffffffffL;
		
		longX = newX;
		if ( newX < 0 ) longX = -longX;
		longY = newY;
		
		if ( newY < 0 ) longY = -longY;
		
		// This is the sum of absolute values, shifted down 24 so one velocity unit counts 256. For
		// example, velocities 3 and -4 with no fraction give (3+4)<<8 = 1792.
		int savedX = (int) (longX + longY >> 24);
		// Continuing the example, newClampedY = 1792 - 800 = 992, and both axes are scaled by
		// 992/1792. Direction is kept and the summed speed drops by at most 800; a speed of 800 or
		// less becomes zero.
		int newClampedX = Math.min(savedX, 800);
		int newClampedY = savedX - newClampedX;
		
		//slow down by at most 800
		if ( savedX > 0 ) {
			
			newX = newX * newClampedY / savedX;
			newY = newY * newClampedY / savedX;
			
			velocity.coordX = (int) (newX >> 32);
			velocity.coordY = (int) (newY >> 32);

			// The low 32 bits are kept as the fraction for the next call.
			prevVelocity.coordX = (int) newX;
			prevVelocity.coordY = (int) newY;
			
		} else {
			
			velocity.coordX = 0;
			velocity.coordY = 0;
		}
	}	
	
	
	public final void setForce( int x, int y ) {
		forceX = x;
		forceY = y;
	}
	
	public final void applyFriction() {
		
		int absY;
        int notx = forceX;
        int noty = forceY;
        
		// The larger absolute component is taken whole and the smaller is scaled by 350/256 to
		// estimate the length. For example, force (1000, 400) gives 1000 + 546 = 1546.
		if ( forceX != 0 || forceY != 0 ) {
			
			absY = forceX;
			int userX = forceY;
			if ( absY < 0 ) absY = -absY;
			if ( userX < 0 ) userX = -userX;
			
			if ( absY < userX ) {	
				absY = absY * 350 >> 8;
			} else {
				userX = userX * 350 >> 8;
			}
			
			int oldSum = absY + userX;
			
			// A length under 256 stops the force. Otherwise both components shrink so the estimate
			// drops by 256: K = (1290<<8)/1546 = 213, so forceX becomes 832.
			if ( oldSum - 256 < 0 ) {
				forceY = 0;
				forceX = 0;
			} else {
				int K = (oldSum - 256 << 8) / oldSum;
				forceX = ((forceX) * K) >> 8;
				forceY = (forceY * K) >> 8;
			}
			
			// An eighth of the force removed on this call is subtracted from velocity, e.g.
			// (1000-832)>>3 = 21.
			int deltaX = notx - forceX;
			int deltaY = noty - forceY;
			
			velocity.coordX -= deltaX >> 3;
			velocity.coordY -= deltaY >> 3;
		}

		if ( spin != 0 ) {
			// Spin loses 1/256 of itself on each call, so positive values under 256 stop changing.
			spin -= spin >> 8;
		}
	}

	
	public final void placeAt( int speed, int angle, int dx, int dy, int dz ) {
		setFromTable( speed, FixedMath.sin(angle), FixedMath.cos(angle), dx, dy, dz );
	}

	
	public final void setFromTable( int speed, int sin, int cos, int dx, int dy, int dz ) {
		
		int a = sin * speed >> 8;
		int b = cos * speed >> 8;
		
		// With dx and dy in -3..3, the cell is (dx+3) + (dy+3)*7 + dz*49, four shorts each. For
		// example, dx = dy = dz = 0 gives cell 24, index 96. A non-zero fourth short leaves the
		// body untouched.
		int index = ((dx + 3) + (dy + 3) * 7 + dz * 49) * 4;

		if ( FixedMath.table[ index + 3 ] != 0 ) return;

		short x = FixedMath.table[index + 0];
		short y = FixedMath.table[index + 1];
		short z = FixedMath.table[index + 2];

		// The cell's x,y pair is rotated by the heading (a = sin*speed, b = cos*speed) to give the
		// force, and z gives the spin. Velocity points along the heading, and all three values are
		// then doubled.
		forceX = x * b + y * a >> 6;
		forceY = y * b - x * a >> 6;
		spin = z >> 1;

		velocity.coordX = a * 2;
		velocity.coordY = b * 2;
		velocity.coordZ = 0;
		
		forceX *= 2;
		forceY *= 2;
		
		spin *= 2;
	}
	
}
