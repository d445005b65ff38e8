package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScene
{
	public static final int[] colorTable;
	public static final byte[] emptyBytes = {};
	public static final short[][] actionTable;
	public static final short[] shortTable;

	private int[] barColors;
	private int[] altBuffer;
	private int[] buffer;
	public int[] frameOffsets;
	public int[] frameSizes;

	public static ScoreFont backdrop;
	public static ScoreFont backdropB;
	public static ScoreFont arrowSet;
	public static int castleIndex;
	public static short[][] slotData;
	public static boolean badgeThreeAwarded;
	public static Actor game;
	public static GameScreen display;
	public static int dragDelta;
	public static Image splashImage;
	public static int[] slotCounts;
	public static ScoreFont backdropCache;
	public static ScoreFont[] blocks;
	public static ScoreFont[] cacheArray;
	public static Sprite[][] cellGrid;
	public static byte[] firstIndex;
	public static byte[] cellFlags;
	public static byte[][] nextIndex;
	public static short[][] linkTable;
	public static int selectedSlot;
	public static int lastSlot;
	public static int frameRate;
	public static int animationStep;

	private int stepIndex;
	private boolean stepDone;
	private int animTick;
	private int offsetX;
	private int offsetY;
	private int limit;
	private char[][] textLines;
	private int textWidth;
	private Image hintImage;
	private int fireCooldown;
	private int comboCount;
	private long shieldUntil;
	private long boostUntil;
	private long slowUntil;
	private long delayUntil;
	private long pauseUntil;
	private long blinkUntil;
	private int cursorA;
	private int cursorX;
	private int hintItemCount;
	private int[] cellAngles;
	private int mode;
	private int difficulty2;
	private int itemCount;
	private int currentIndex;
	private int cellRow;
	private int cellSpan;
	public int focusIndex2;
	public int badgeTier;
	public long lastSaveTime;
	public long dueTime;
	public int lastIndex;
	public boolean busy2;
	public int checkpointX;
	public int checkpointY;
	public Image backImage;
	public Image sheetImage;
	public Actor previewActor;

	private static int weightedDistance(int x1, int y1, int x2, int y2)
	{
		int offset;
		int dy = y2 - y1;
		int dx = x2 - x1;
		int angle = ScoreFont.approxAngle(dx, dy);
		if (angle > 64)
		{
			if (angle > 128)
			{
				if (angle <= 192)
				{
					offset = 192 - angle;
				}
				else
				{
					offset = angle - 192;
				}
			}
			else
			{
				offset = angle - 64;
			}
		}
		else
		{
			offset = 64 - angle;
		}
		long l = ((long)(dx * dx + dy * dy << 8)) << 16;
		int sine = ScoreFont.sin(offset) >> 8;
		if (sine == 0)
		{
			sine = 1;
		}
		return (int)(l / sine >> 8);
	}

	// Draws values (0..100) as a polyline scaled into the given box.
	private static void drawGraph(int[] values, int start, int length, Graphics graphics, int left, int top, int width, int height)
	{
		int index = start + 1;
		int prevY = top + height - ((values[start] - 0) * height) / 100;
		int nextX = 0;
		while (index < start + length)
		{
			int prevX = nextX;
			nextX = prevX + width / (length - 2);
			int nextY = top + height - ((values[index] - 0) * height) / 100;
			++index;
			graphics.drawLine(left + prevX, prevY, left + nextX, nextY);
			prevY = nextY;
		}
	}

	public static final void drawSelector(Graphics graphics)
	{
		if ((game.elapsedTime > GameScreen.pausedTime || game.targetId == 26) && game.dirty2)
		{
			game.computeHome();
			int scaledW = game.scaleX * arrowSet.getWidth(10) / 46;
			int scaledH = game.scaleY * arrowSet.getHeight(10) / 49;
			int left = game.anchorX - scaledW;
			int top = game.anchorY - scaledH;
			int centerX = left + (arrowSet.lineHeight >> 1);
			int centerY = top + (arrowSet.fixedWidth >> 1);
			arrowSet.drawFrameMirrored(graphics, 10, centerX, centerY, false);
			int target = game.targetId;
			if (target > -1)
			{
				arrowSet.drawFrameMirrored(graphics, target, centerX, centerY, false);
			}
		}
	}

	public static final void refreshSelection()
	{
		selectedSlot = firstIndex[game.currentLevel];
		if (selectedSlot != -1 && (cellGrid[game.currentLevel][selectedSlot].stateFlags & 1) == 0)
		{
			selectedSlot = nextReady(game.currentLevel, selectedSlot);
		}
	}

	public static void clearSelected(int slot, int level)
	{
		if (slot != -1 && level < 7)
		{
			GameScene.cellGrid[level][slot].queuedAnim = 0;
			GameScene.cellGrid[level][slot].anchorX = 0;
		}
	}

	public static final void activateSlot(int slot, int level, int anim, int rate)
	{
		if (slot != -1)
		{
			GameScene.cellGrid[level][slot].stateFlags &= ~0x40;
			GameScene.frameRate = rate;
			switch (GameScene.cellGrid[level][slot].category)
			{
			case 29:
			case 31:
			case 55:
				GameScene.cellGrid[level][slot].queuedAnim = anim;
				GameScene.animationStep = (byte)(1 + ScoreFont.randomBelow(6));
				return;
			case 38:
				if (GameScene.badgeThreeAwarded)
				{
					GameScene.cellGrid[level][slot].queuedAnim = anim;
					return;
				}
				break;
			case 56:
				GameScene.cellGrid[level][slot].queuedAnim = anim;
				return;
			default:
				GameScene.cellGrid[level][slot].scale = 2048;
				GameScene.cellGrid[level][slot].queuedAnim = 0;
				GameScene.cellGrid[level][slot].anchorX = 32768;
				break;
			}
		}
	}

	public static void activateStarters()
	{
		int slot = GameScene.findSlot(25, 0);
		if (slot != -1)
		{
			enableSlot(0, slot);
		}
		slot = findSlot(29, 2);
		if (slot != -1)
		{
			enableSlot(2, slot);
		}
		slot = GameScene.findSlot(31, 1);
		if (slot != -1)
		{
			enableSlot(1, slot);
		}
		slot = GameScene.findSlot(39, 4);
		if (slot != -1)
		{
			enableSlot(4, slot);
		}
	}

	public static Sprite findItem(int type, int level)
	{
		if (level == -1)
		{
			level = GameScene.findSlotLevel(type);
		}
		int slot = GameScene.findSlot(type, level);
		if (slot != -1 && level != -1)
		{
			return GameScene.cellGrid[level][slot];
		}
		return null;
	}

	// Follows the slot chain (wrapping to the head) until a slot flagged ready is found.
	public static final int nextReady(int level, int slot)
	{
		if (GameScene.cellFlags[level] < 20)
		{
			do
			{
				slot = GameScene.nextIndex[level][slot];
				if (slot == -1)
				{
					slot = GameScene.firstIndex[level];
				}
			}
			while ((GameScene.cellGrid[level][slot].stateFlags & 1) == 0);
		}
		return slot;
	}

	public static final int countMatching(int type, int level)
	{
		int count = 0;
		int slot = GameScene.firstIndex[level];
		if (slot == -1)
		{
			return 0;
		}
		while (slot != -1)
		{
			if (GameScene.cellGrid[level][slot].typeId == type)
			{
				++count;
			}
			slot = GameScene.nextIndex[level][slot];
		}
		return count;
	}

	public static final boolean isMatchReady(int level, int type)
	{
		int slot = GameScene.firstIndex[level];
		while (slot != -1)
		{
			if (GameScene.cellGrid[level][slot].typeId == type)
			{
				return GameScene.cellGrid[level][slot].isSelected();
			}
			slot = GameScene.nextIndex[level][slot];
		}
		return false;
	}

	public static int findSlot(int type, int level)
	{
		lastSlot = level;
		if (cellFlags[level] != 20)
		{
			int slot = firstIndex[level];
			while (slot != -1)
			{
				if (cellGrid[level][slot].typeId == type)
				{
					return slot;
				}
				slot = nextIndex[level][slot];
			}
		}
		return -1;
	}

	public static final int findTypeSlot(int row, int value)
	{
		for (int i = 0; i < GameScene.slotCounts[row]; ++i)
		{
			int base = i * 4;
			if (GameScene.slotData[row][base + 1] != 7 || GameScene.slotData[row][base + 2] != value)
				continue;
			return i;
		}
		return -1;
	}

	public static final void addEntry(int row, int v0, int v1, int v2, int v3)
	{
		int index = 0;
		while (index < GameScene.slotCounts[row])
		{
			if (GameScene.slotData[row][index * 4 + 0] == -1)
			{
				break;
			}
			++index;
		}
		if (index < GameScene.slotCounts[row])
		{
			int base = index * 4;
			GameScene.slotData[row][base + 0] = (short)v0;
			GameScene.slotData[row][base + 1] = (short)v1;
			GameScene.slotData[row][base + 2] = (short)v2;
			GameScene.slotData[row][base + 3] = (short)v3;
		}
	}

	private void swapCursor()
	{
		if (this.cellAngles[this.currentIndex * 4 + 0] != this.cursorA)
		{
			this.cellAngles[this.currentIndex * 4 + 0] = this.cursorA;
		}
		else
		{
			this.cellAngles[this.currentIndex * 4 + 0] = this.cursorX;
		}
	}

	public static void clearImageCache()
	{
		if (cacheArray != null)
		{
			for (int i = 0; i < cacheArray.length; ++i)
			{
				GameScene.cacheArray[i] = null;
			}
		}
		System.gc();
	}

	public final void release()
	{
		backImage = null;
		if (blocks != null)
		{
			for (int i = 0; i < blocks.length; ++i)
			{
				GameScene.blocks[i] = null;
			}
		}

		linkTable[52][12] = -1;
		linkTable[52][11] = -1;
		linkTable[53][12] = -1;
		linkTable[53][11] = -1;

		GameScene.backdrop = null;
		GameScene.backdropB = null;
		GameScene.splashImage = null;
		GameScene.backdropCache = null;
		GameScene.clearImageCache();
		System.gc();
	}

	public static void clearAll(int row)
	{
		for (int i = 0; i < GameScene.slotCounts[row]; ++i)
		{
			GameScene.clearEntry(row, i);
		}
	}

	public static int findAnySlot(int type)
	{
		int level = 0;
		while (level < 7)
		{
			int slot = GameScene.findSlot(type, level);
			if (slot != -1)
			{
				return slot;
			}
			++level;
		}
		return -1;
	}

	public static int findSlotLevel(int type)
	{
		int level = 0;
		while (level < 7)
		{
			if (findSlot(type, level) != -1)
			{
				return level;
			}
			++level;
		}
		return -1;
	}

	public static int tierOfLevel(int level)
	{
		if (level >= 0 && level <= 2)
		{
			return 0;
		}
		if (level >= 3 && level <= 5)
		{
			return 1;
		}
		return 2;
	}

	public final int resolveKey()
	{
		return (this.mode == 256) && animTick >= 3 ? spriteIndex() : 87;
	}

	// True during the first half of each period.
	public static boolean isBlinkOn(int period)
	{
		if (System.currentTimeMillis() % period >= period / 2)
		{
			return false;
		}
		return true;
	}

	private boolean isSlotFree(int slot)
	{
		if ((this.cellAngles[slot * 4 + 3] & 1) == 0)
		{
			return true;
		}
		return false;
	}

	private int nextFreeSlot(int slot)
	{
		int next = slot + 1;
		while (next < this.itemCount)
		{
			if ((this.cellAngles[next * 4 + 3] & 1) == 0)
			{
				return next;
			}
			next = next + 1;
		}
		return next;
	}

	private int findBlockedSlot(int start)
	{
		int index = start;
		while (index < start + this.currentIndex)
		{
			if ((this.cellAngles[(index % this.currentIndex) * 4 + 3] & 12) == 0)
			{
				return index % this.currentIndex;
			}
			index = index + 1;
		}
		return -1;
	}

	private int countBlocked()
	{
		int count = 0;
		int index = 0;
		while (index < this.currentIndex)
		{
			if ((this.cellAngles[index * 4 + 3] & 12) != 0)
			{
				count = count + 1;
			}
			index = index + 1;
		}
		return count;
	}

	public static final int countFilled(int row)
	{
		int count = 0;
		int index = 0;
		while (index < GameScene.slotCounts[row])
		{
			if (GameScene.slotData[row][index * 4 + 0] != -1)
			{
				++count;
			}
			++index;
		}
		return count;
	}

	public static final boolean clearEntry(int row, int index)
	{
		int base = index * 4;
		GameScene.slotData[row][base + 1] = 0;
		GameScene.slotData[row][base + 3] = 0;
		GameScene.slotData[row][base + 2] = -1;
		if (GameScene.slotData[row][base + 0] != -1)
		{
			GameScene.slotData[row][index * 4 + 0] = -1;
			return true;
		}
		return false;
	}

	public final boolean isActive()
	{
		return this.fireCooldown != 4;
	}

	private boolean isTimerExpired()
	{
		long now = 0;
		return ((this.mode != 256) && (this.boostUntil != -1 && this.boostUntil > MainScreen.updateFrame()
				|| this.slowUntil != -1 && this.slowUntil > MainScreen.updateFrame()
				|| this.comboCount == 3))
				|| this.pauseUntil != -1 && this.pauseUntil > MainScreen.updateFrame()
				|| this.blinkUntil != -1 && this.blinkUntil > MainScreen.updateFrame()
				|| this.shieldUntil != -1 && this.shieldUntil > MainScreen.updateFrame()
				|| this.delayUntil != -1 && this.delayUntil > MainScreen.updateFrame();
	}

	public final void showHint()
	{
		int hint = this.hintItemCount;
		boolean bl = hint == 1 || hint == 6 || hint == 10;
		boolean bl2 = hint != 0 && hint != 8 && hint != 9;
		if (bl)
		{
			if (((PlayScreen) display).items.length == 0)
			{
				GameScreen.setSoftKeyLabels(GameScreen.anyCode, 13);
			}
			else
			{
				GameScreen.setSoftKeyLabels(12, 170);
			}
		}
		else if (!bl2)
		{
			GameScreen.setSoftKeyLabels(12, -1);
		}
		else
		{
			GameScreen.setSoftKeyLabels(12, 13);
		}
	}

	public final void loadMenuImages()
	{
		boolean load = false;
		switch (this.badgeTier)
		{
		case 256:
			load = !MainScreen.itemsHintShown;
			break;
		case 512:
			load = !MainScreen.skillsHintShown;
			break;
		case 768:
			load = !MainScreen.statusHintShown;
			break;
		default:
			break;
		}
		if (load)
		{
			char[][] params = new char[1][];
			int langInd;
			if (this.badgeTier != 256)
			{
				if (this.badgeTier == 512)
				{
					params[0] = GameScreen.dogName;
					MainScreen.skillsHintShown = true;
					langInd = 93;
				}
				else
				{
					langInd = 94;
					MainScreen.statusHintShown = true;
				}
			}
			else
			{
				params[0] = GameScreen.dogName;
				MainScreen.itemsHintShown = true;
				langInd = 92;
			}
			MainScreen.enqueueMessage(langInd, params, "/li.png");
		}
	}

	public GameScene(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9)
	{
		this(false, false, false, false);
		this.barColors = new int[] {};
	}

	public GameScene(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9,
			boolean flag10, boolean flag11)
	{
		this(false, false, false, false, false, false, false, false, false);
		this.focusIndex2 = -1;
		this.frameOffsets = decodeInts(622,
				"");
		this.frameSizes = new int[] {};
		this.lastIndex = -1;
		this.checkpointX = -1;
		this.checkpointY = -1;
	}

	public final void buildMessage()
	{
		int[] messageIds = new int[] { 144, 145, 146, 147, 148, 149, 150, 151, 152, 153, 154, 155, 156, 157 };
		String prefix = new String(GameScreen.getLabelChars(143));
		String msg = prefix + "\n\n" + new String(GameScreen.getLabelChars(messageIds[this.lastIndex]));
		char[][] names = { GameScreen.dogName, GameScreen.playerName };
		this.textLines = GameScreen.wrapText(GameScreen.fonts[0], msg.toCharArray(), this.textWidth, names);
	}

	public final void enter(boolean skipPreview)
	{
		sheetImage = GameScreen.loadImage("/sS.png");
		previewActor = null;
		System.gc();
		if (!skipPreview)
		{
			previewActor = new Actor();
			previewActor.init();
			previewActor.setState(0, true);
		}
		GameScreen.mainActor.setState(0, false);
		resetLayout();
		initMenu();
		hintImage = GameScreen.loadImage("/li.png");
		hintItemCount = 0;
		showPage(0);
	}

	public final void advancePage(boolean bl)
	{
		if (!bl)
		{
			if (this.dueTime != -1 && this.dueTime < MainScreen.updateFrame())
			{
				this.lastSaveTime = this.dueTime;
				this.dueTime = -1;
				if (this.lastIndex < 13)
				{
					++this.lastIndex;
					this.textLines = null;
					this.busy2 = false;
					((PlayScreen) display).showPanel(5, 1);
					return;
				}
			}
		}
		else
		{
			++this.lastIndex;
			if (this.lastIndex >= 14)
			{
				this.lastIndex = 0;
			}
			this.textLines = null;
			this.busy2 = false;
		}
	}

	// The bits 0x700 of the code select the mode, the low bits the variant.
	public final void applyKeyCode(int code)
	{
		int pathIndex = 0;
		this.difficulty2 = code;
		this.mode = code & 0x700;
		int[] array = this.buffer;
		int layoutId = 0;
		if (this.mode == 256)
		{
			if (code == 256)
			{
				layoutId = 1;
				array = this.altBuffer;
			}
			if (code == 257)
			{
				array = this.altBuffer;
				layoutId = 3;
			}
			if (code == 258)
			{
				layoutId = 2;
			}
			if (code == 259)
			{
				layoutId = 4;
			}
			if (code == 260)
			{
				layoutId = 6;
			}
			if (code == 261)
			{
				layoutId = 8;
			}
			if (code == 262)
			{
				layoutId = 10;
			}
		}
		else if (this.mode == 512)
		{
			pathIndex = (code & ~0x700) + 1;
			layoutId = 7;
		}
		else if (this.mode == 768)
		{
			layoutId = 8;
			if (code == 768)
			{
				pathIndex = 1;
			}
			else if (code == 769)
			{
				pathIndex = 2;
			}
			else if (code == 770)
			{
				pathIndex = 4;
			}
			else if (code == 771)
			{
				pathIndex = 4;
			}
			else if (code == 772)
			{
				pathIndex = 6;
			}
			else if (code == 773)
			{
				pathIndex = 6;
			}
			else if (code == 774)
			{
				pathIndex = 6;
			}
		}
		if (layoutId != 0)
		{
			layoutId = this.mode != 256 ? layoutId + 1 : layoutId + 2;
			loadLayout(array, layoutId, pathIndex, false);
		}
	}

	private boolean canMatchNear()
	{
		if (this.mode == 256)
		{
			return this.checkLine(this.currentIndex + 2, this.currentIndex, 2, 0);
		}
		if (this.mode == 512)
		{
			return this.checkSpan(this.cellRow, this.currentIndex, 7);
		}
		if (this.mode == 768)
		{
			int current = this.currentIndex;
			int row = this.cellRow;
			if (this.cellAngles[current * 4 + 2] == this.cellAngles[row * 4 + 2])
			{
				return this.checkLine(current, row, 2, 1) & this.checkLine(current, row, 2, 0);
			}
		}
		return false;
	}

	private boolean canMatchFar()
	{
		if (this.mode == 256)
		{
			return this.checkLine(this.currentIndex + 2, this.currentIndex, 12, 0);
		}
		if (this.mode == 512)
		{
			return this.checkSpan(this.cellRow, this.currentIndex, 21);
		}
		if (this.mode == 768)
		{
			int n = this.currentIndex * 4 + 2;
			int n2 = this.cellRow * 4 + 2;
			if (this.cellAngles[n] == this.cellAngles[n2] && this.checkLine(this.currentIndex, this.cellRow, 12, 1) && this.checkLine(this.currentIndex, this.cellRow, 12, 0))
			{
				return true;
			}
		}
		return false;
	}
}
