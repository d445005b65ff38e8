/*
 * Holds one animated or placed object and works out which frame of which image set to draw for it.
 * One path plays named animations from its own ScoreFont: setAnimation or switchAnimation picks a
 * sub-image, advanceFrame steps it on a clock, and paint or paintAt draws the current frame. The
 * other path reads per-type columns of GameScene.cellFlags2: updateByTime turns an elapsed time
 * into overrideFrame, and drawObject draws that frame from the chosen image set at the projected
 * position. Bit 2 of stateFlags selects the alternate animation column.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Sprite
{
	private ScoreFont font;

	private int animIndex;

	private int frameIndex;

	private int frameTicks;

	private int defaultAnim;

	private int loopLimit;

	/**
	 * Bit flags: 2 marks the object as selected, 16 and 32 are read by drawObject, and 0x200 is
	 * read by the positioning constructor.
	 */
	public short stateFlags;

	public byte typeId;

	public byte category;

	public short spawnX;

	public short spawnY;

	public short spawnZ;

	public short offsetX;

	public short offsetY;

	/**
	 * Draw position passed to the font by paint and paintAt.
	 */
	public int anchorX;

	public int anchorY;

	public long timeStamp;

	public short hitX;

	public short hitY;

	public short scale;

	public short angle;

	/**
	 * Frame id that drawObject draws, or -1 for none; in advanceFrame it also becomes the loop
	 * limit of the queued animation.
	 */
	public int overrideFrame;

	public byte attributes;

	/**
	 * Animation index that advanceFrame switches to when the current animation ends, or -1 for
	 * none.
	 */
	public int queuedAnim;

	private static final int FLAG_SELECTED = 2;

	/**
	 * Eight angles 32 apart in the range 0 to 255; updateByTime picks frames for type 7 from this
	 * table and for type 5 from the next one.
	 */
	public static final int[] reverseAngles = new int[]
	{ 64, 32, 0, 224, 192, 160, 128, 96 };

	public static final int[] forwardAngles = new int[]
	{ 0, 32, 64, 96, 128, 160, 192, 224 };

	/**
	 * Clock value at which advanceFrame next steps; -1 lets the next call step at once for any
	 * non-negative clock.
	 */
	public long nextTickTime;

	public final boolean isSelected()
	{
		if ((stateFlags & FLAG_SELECTED) != 0)
		{
			return true;
		}

		return false;
	}

	/**
	 * Positions are shifted left by 8, which multiplies them by 256; for example, hitX 10 becomes
	 * posX 2560.
	 */
	public final void copyStateTo(Actor target)
	{
		target.posX = hitX << 8;
		target.pathLength = spawnY;
		target.posY = hitY << 8;
		target.baseFrame = angle;
	}

	public void setAnchor(int x, int y)
	{
		anchorX = x;
		anchorY = y;
	}

	/**
	 * All indices start at -1, so nothing is drawn and advanceFrame returns false until an
	 * animation is set; view is not stored.
	 */
	public Sprite(ScoreFont font, GameCanvas2 view)
	{
		this.font = font;
		this.animIndex = -1;
		this.frameIndex = -1;
		this.defaultAnim = -1;
		this.queuedAnim = -1;
		this.overrideFrame = -1;
		this.loopLimit = -1;
		nextTickTime = -1;
	}

	public void reset()
	{
		frameIndex = -1;
		frameTicks = 0;
		queuedAnim = -1;
		overrideFrame = -1;
		nextTickTime = -1;
	}

	public Sprite()
	{
		overrideFrame = -1;
	}

	/**
	 * Row actorId of GameScene.cellFlags2 supplies the category in column 9 and the hit offsets in
	 * columns 3 and 4.
	 */
	public Sprite(int actorId, int worldX, int worldY, int worldZ, int initialFlags, long timestamp)
	{
		overrideFrame = -1;
		byte category = (byte) GameScene.cellFlags2[actorId][9];
		typeId = (byte) actorId;
		this.category = category;
		stateFlags = (short) initialFlags;
		timeStamp = timestamp;

		// flag 0x200: position is given in percent of the screen instead of world coordinates
		if ((initialFlags & 0x200) == 0)
		{
			spawnX = (short) worldX;
			spawnY = (short) worldY;
			spawnZ = (short) worldZ;
			offsetX = GameScene.projectX(worldX, worldZ);
			offsetY = GameScene.projectY(worldX, worldY, worldZ);
		} else
		{
			// Example: a screen 240 wide and worldX 50 give offsetX 120. spawnX, spawnY and spawnZ
			// stay 0 in this branch.
			offsetX = (short) (GameScreen.screenWidth * worldX / 100);
			offsetY = (short) (GameScreen.screenHeight * worldY / 100);
		}

		// The hit point is the world position plus the per-type offsets; the angle is derived from
		// the same two offsets and masked to 0 to 255.
		hitX = (short) (worldX + GameScene.cellFlags2[actorId][3]);
		hitY = (short) (worldZ + GameScene.cellFlags2[actorId][4]);
		angle = (short) (ScoreFont.approxAngle(GameScene.cellFlags2[actorId][4], -GameScene.cellFlags2[actorId][3]) & 255);

		switch (actorId)
		{
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 9:
		case 12:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 64:
		case 67:
			queuedAnim = 0;
			anchorX = 0;
			scale = 16384;
			break;

		case 5:
		case 6:
		case 7:
		case 8:
		case 66:
		case 68:
			queuedAnim = 0;
			anchorX = 0;
			break;

		}
	}

	/**
	 * A frameIndex of -1 is turned into 0 before drawing, so the first paint after a switch shows
	 * frame 0; transform is passed on to drawFrame.
	 */
	public void paintAt(Graphics g, int transform)
	{
		int n;
		if (animIndex >= 0)
		{
			if (frameIndex < 0)
			{
				frameIndex = 0;
			}

			n = getCurrentFrame();
			if (n >= 0)
			{
				font.drawFrame(g, n, anchorX, anchorY, transform);
			}
		}
	}

	public void paint(Graphics g)
	{
		int n;
		if (animIndex >= 0)
		{
			if (frameIndex < 0)
			{
				frameIndex = 0;
			}

			n = getCurrentFrame();
			if (n >= 0)
			{
				font.drawFrameMirrored(g, n, anchorX, anchorY, false);
			}
		}
	}

	/**
	 * Treats frameIndex -1 as 0 and maps it through the ids table of the current sub-image to get
	 * the frame number in the font.
	 */
	public int getCurrentFrame()
	{

		int frame = (frameIndex >= 0 ? frameIndex : 0);

		return (animIndex < 0 ? null : font.getSubImage(animIndex)).ids[frame];
	}

	/**
	 * Unlike switchAnimation, keeps the frame position and timing if the position still fits the
	 * new animation; an unknown name returns false and changes nothing.
	 */
	public boolean setAnimation(String p)
	{
		int n;

		if ((n = font.indexOfName(p)) == -1)
			return false;
		if (n != animIndex)
		{
			animIndex = n;
			if (frameIndex >= font.getSubImage(n).ids.length)
				frameIndex = -1;
		}
		return true;
	}

	/**
	 * Restarts playback only if the animation actually changes, clearing the queued animation and
	 * the loop limit; choosing the same name again leaves it running.
	 */
	public boolean switchAnimation(String p)
	{
		int n;

		if ((n = font.indexOfName(p)) < 0)
			return false;
		if (n != animIndex)
		{
			animIndex = n;
			frameIndex = -1;
			frameTicks = 0;
			loopLimit = -1;
			queuedAnim = -1;
			overrideFrame = -1;
			nextTickTime = -1;
		}
		return true;
	}

	/**
	 * Steps at most once per call, when the MainScreen clock reaches nextTickTime, and schedules
	 * the next step glyphCount units later. Returns true when the animation ends into the default
	 * one or holds on its last frame, and false otherwise, including when a queued animation takes
	 * over.
	 */
	public boolean advanceFrame()
	{

		int timingMode;

		if (animIndex < 0)
			return false;

		long now = MainScreen.updateFrame();

		if (now >= nextTickTime)
		{

			ScoreFont def = font.getSubImage(animIndex);

			nextTickTime = def.glyphCount + now;

			timingMode = def.fixedWidth;

			int totalFrames = def.ids.length;
			frameIndex++;
			frameTicks++;

			boolean endReached = frameIndex >= totalFrames;

			boolean cycleLimitReached = loopLimit != -1 && frameTicks >= loopLimit;

			if (endReached || cycleLimitReached)
			{

				// A queued animation starts at frame 0 and takes overrideFrame as its loop limit;
				// frameTicks restarts at 1, so with overrideFrame 6 the limit is reached after
				// five more steps.
				if (queuedAnim != -1)
				{

					animIndex = queuedAnim;
					frameIndex = 0;
					frameTicks = 1;
					loopLimit = overrideFrame;
					queuedAnim = -1;
					overrideFrame = -1;
					return false;
				}

				// Mode 0, or a reached loop limit, falls back to defaultAnim; while that is -1,
				// later calls return false and nothing is drawn.
				if (timingMode == 0 || cycleLimitReached)
				{
					animIndex = defaultAnim;
					frameIndex = 0;
					frameTicks = 0;
					loopLimit = -1;
					return true;
				}

				switch (timingMode)
				{
				// Mode 1 loops to the first frame; mode 2 steps back to stay on the last frame and
				// returns true on each later step.
				case 1:
					frameIndex = 0;
					break;
				case 2:
					frameIndex--;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Column 10 of the type row chooses the image set (256 blocks, 512 cacheArray, 1024 fontLarge,
	 * 768 fixed frames) and column 11 gives its index; a negative index clears the frame, and an
	 * unknown source leaves it as it is.
	 */
	public final void updateByTime(long time)
	{

		if (typeId == -1)
		{
			return;
		}

		short assetSourceType = GameScene.cellFlags2[typeId][10];
		short assetSourceIndex = GameScene.cellFlags2[typeId][11];

		ScoreFont animDef = null;

		switch (assetSourceType)
		{
		case 256:
			if (assetSourceIndex >= 0)
				animDef = GameScene.blocks[assetSourceIndex];
			else
			{
				overrideFrame = -1;
				return;
			}
			break;
		case 512:
			if (assetSourceIndex >= 0)
				animDef = GameScene.cacheArray[assetSourceIndex];
			else
			{
				overrideFrame = -1;
				return;
			}
			break;
		case 1024:
			animDef = GameScene.fontLarge;
			break;
		// Source 768 sets a fixed frame only for selected types 49, 50 and 51; every other case
		// leaves -1.
		case 768:
			overrideFrame = -1;

			if ((stateFlags & FLAG_SELECTED) == 0)
				return;

			switch (typeId)
			{

			case 49:
				overrideFrame = 26;
				break;
			case 50:
				overrideFrame = 27;
				break;
			case 51:
				overrideFrame = 4;
				break;

			}

			return;
		default:
			return;
		}

		if (animDef != null)
		{
			// Column 13 holds the animation used while selected, and column 12 the normal one.
			short animIdx = (stateFlags & FLAG_SELECTED) != 0 ? GameScene.cellFlags2[typeId][13] : GameScene.cellFlags2[typeId][12];

			if (animIdx < 0)
			{
				overrideFrame = -1;
				return;
			}

			ScoreFont subImg = animDef.getSubImage(animIdx);
			int timingMode = subImg.fixedWidth;
			int tickDuration = subImg.glyphCount;
			int frameCount = subImg.ids.length;

			switch (timingMode)
			{
			// Mode 2 plays once and holds the last frame: with tickDuration 100 and 5 frames, time
			// 730 gives index 7 and so frame ids[4].
			case 2:
			{
				int index = (int) (time / tickDuration);
				if (index < frameCount)
					overrideFrame = (short) subImg.ids[index];
				else
					overrideFrame = (short) subImg.ids[frameCount - 1];
				break;
			}
			// Mode 1 loops, so the same time gives 7 % 5 = 2; mode 0 below plays once and then
			// draws nothing.
			case 1:
			{
				int index = ((int) (time / tickDuration)) % frameCount;
				if (index < frameCount)
					overrideFrame = (short) subImg.ids[index];
				else
					overrideFrame = -1;
				break;
			}
			case 0:
			{
				int index = (int) (time / tickDuration);
				if (index < frameCount)
					overrideFrame = (short) subImg.ids[index];
				else
					overrideFrame = -1;
				break;
			}
			case 3:

				int[] table = null;

				if (typeId == 7)
					table = reverseAngles;
				else if (typeId == 5)
					table = forwardAngles;

				// pick the table entry nearest to frameRate, measured modulo 256
				if (table != null)
				{
					// The search keeps the smallest (frameRate - entry) & 255, so it chooses the
					// entry at or just below frameRate, wrapping at 256. Example with
					// forwardAngles and frameRate 60: the distances are 60, 28, 252 and so on,
					// which picks index 1, the entry 32.
					int best = (GameScene.frameRate - table[0]) & 255;
					int bestIndex = 0;
					for (int i = 1; i < table.length; i++)
					{
						int d = (GameScene.frameRate - table[i]) & 255;
						if (d < best)
						{
							best = d;
							bestIndex = i;
						}
					}
					overrideFrame = (short) subImg.ids[bestIndex];
				}
				break;
			}
			return;
		}

		// Reached when the chosen image-set slot is null; columns 12 and 13 are then used directly
		// as frame ids.
		if ((stateFlags & FLAG_SELECTED) == 0)
		{
			overrideFrame = GameScene.cellFlags2[typeId][12];
		} else
		{
			overrideFrame = GameScene.cellFlags2[typeId][13];
			if (typeId == 30)
			{
				// Type 30 adds bits 8 and 9 of GameScreen.paused, a value from 0 to 3; for
				// example, paused 0x2A0 adds 2.
				overrideFrame += (GameScreen.paused >> 8 & 3);
			}
		}
	}

	/**
	 * Draws nothing when flag 32 is set. Otherwise it draws the frame chosen by updateByTime from
	 * the image set named in column 10, mostly at the sprite's offset plus the per-type offsets in
	 * columns 7 and 8.
	 */
	public final void drawObject(Graphics g)
	{
		int nx, ny, baseX, baseY;

		if ((stateFlags & 32) == 0)
		{
			short assetSourceType = GameScene.cellFlags2[typeId][10];
			short assetSourceIndex = GameScene.cellFlags2[typeId][11];

			switch (assetSourceType)
			{
			case 512:

				// Flag 16 positions the object from GameScene.coinCount2 and touchY instead of
				// from its own projected offset.
				if ((stateFlags & 16) == 0)
				{
					baseX = offsetX + GameScene.cellFlags2[typeId][7];
					baseY = offsetY + GameScene.cellFlags2[typeId][8];
				} else
				{

					baseX = GameScene.cellFlags2[typeId][7] + GameScene.coinCount2;
					baseY = GameScene.cellFlags2[typeId][8] + GameScene.touchY;
				}

				if (typeId == 4)
				{
					baseX += 0;
				}
				if (typeId == 0)
				{
					baseX += 0;
				}
				if (typeId == 3)
				{
					baseX += 0;
				}

				if (overrideFrame != -1)
					GameScene.cacheArray[assetSourceIndex].drawFrameMirrored(g, overrideFrame, baseX, baseY, false);

				break;
			case 256:

				// Blocks are drawn at GameScene.menuCursor horizontally and at 0 vertically,
				// ignoring the sprite's own offset.
				if (overrideFrame != -1 && assetSourceIndex != -1)
					GameScene.blocks[assetSourceIndex].drawFrameMirrored(g, overrideFrame, GameScene.menuCursor + 0, 0, false);

				break;
			case 1024:

				// Type 45 is not drawn while GameScreen.world reports that it is active.
				if (typeId == 45 && GameScreen.world.isActive())
				{
					return;
				}

				baseX = offsetX + GameScene.cellFlags2[typeId][7];
				baseY = offsetY + GameScene.cellFlags2[typeId][8];

				if (overrideFrame != -1)
					GameScene.fontLarge.drawFrameMirrored(g, overrideFrame, baseX, baseY, false);

				break;
			case 768:

				baseX = offsetX + GameScene.cellFlags2[typeId][7];
				baseY = offsetY + GameScene.cellFlags2[typeId][8];

				if (overrideFrame != -1)
					GameScene.arrowSet.drawFrameMirrored(g, overrideFrame, baseX, baseY, false);

				break;
			case 1280:

				nx = offsetX + GameScene.cellFlags2[typeId][7];
				ny = offsetY + GameScene.cellFlags2[typeId][8];

				// Source 1280 draws no image: a filled circle in colorTable[0] whose radius is 14
				// projected at depth spawnZ, then a white 80-degree arc starting at 20 degrees,
				// inset by 3 pixels.
				int w = GameScene.projectSize(14, spawnZ);

				g.setColor(GameScene.colorTable[0]);
				g.fillArc(nx - w, ny - w, w << 1, w << 1, 0, 360);
				g.setColor(0xFFFFFF);
				g.drawArc(nx - (w - 3), ny - (w - 3), (w - 3) << 1, (w - 3) << 1, 20, 80);
				break;
			}
		}
	}
}
