package unnamed;

import javax.microedition.lcdui.Graphics;

// Actor state: animation sequence stepping, script and target selection, icon and level-bar
// drawing, level bookkeeping, and static lookup and decode helpers.
public final class Actor {
	public static final byte[] emptyBytes = new byte[]{1,6,7,-1,-1,-1,-1,-1,-121,-1,-1,-1,-1,-1,-1,-1};
	public static final byte[] emptyByteBuffer = new byte[]{-1,1,1,3,13,4,-1,5,6,4,7,8,-1,9,9,10,11,12,-1,10,14,1,1,3,-1};
	public static final int[][] SCRIPTS;
	public int[] angles;
	public int[] chaseAnims;
	public int[] attackAnims;
	public int[] colorValues;
	public static GameScreen host;
	public static int[] cooldowns;
	public static short[] sharedShortTable;
	public static short[] altShortTable;
	private int[] cacheA;
	private int[] cacheB;
	private int currentIndex;
	private int[] drawOrder;
	private int patternLength;
	private int cachedKeyB;
	private int lastKeyB;
	private int lastFrame;
	private int cachedKeyA;
	public int idleCounter;
	public int rangeSize;
	public int health;
	public int colCount;
	public boolean dead;
	public boolean dirty3;
	public int repeatCount;
	public int nextAction;
	public int menuState;
	public int posX;
	public int pathLength;
	public int posY;
	public int animBase;
	public int animId;
	public int combo;
	public int frameCode;
	public int defaultState;
	public int decayRate;
	public int queueSize;
	public int[] actionWeights;
	public int[] actionOffsets;
	public int[] actionDurations;
	public int statusFlags;
	public int savedIndex;
	public long lastSeenTime;
	public int coins;
	public int rate;
	public int targetId;
	public long elapsedTime;
	public int cameraHeight;
	public int slotX;
	public int moveCount;
	public int homeX;
	public int anchorY;
	public int pendingX;
	public int pendingY;
	public int offsetX;
	public int offsetY;
	public int baseFrame;
	public int anchorX;
	public int phase;
	public long lastActionTime2;
	public int modeIndex;
	public boolean active;
	public boolean dirty;
	public boolean animating;
	public int currentArea;
	public int activeIndex;
	public boolean dirty2;
	public int animFrame;
	public int frameTarget;
	public int sequenceIndex;
	public int stepCount;
	public boolean disabled;
	public boolean levelFlag;
	public long dialogTimer;
	public long levelTimeB;
	public int comboCount;
	public int energyD;
	public int energyE;
	public int driftX;
	public int blueDecay;
	public int driftZ;
	public int driftW;
	public int driftV;
	public int centerOffset;
	public long lastDecayTime;
	public int[] history;
	public int slotIndex;
	public int slotType;
	public int flagsB;
	public int destX;
	public int destY;
	public int destLayer;
	public int destDir;
	public int bestIndex;
	public int bestGroup;
	public byte[] eventIds;
	public int[] countsA;
	public int[] countsB;
	public int count;
	public int chargeX;
	public int chargeY;
	public int chargeZ;

	public final int stepEnvelope() {
		int num1 = 1966*this.rate >> 8;
		this.menuState = 0;

		if(num1 > 0) {
			num1 = (int) GameScreen.deltaTime * num1;
			boolean flagA = false;
			boolean wrapAround = false;
			if(this.coins < 0) {
				this.combo -= num1;
				if(this.combo <= this.health)
					flagA = true;
				if(this.combo < this.idleCounter) {
					this.combo += this.rangeSize;
					if(this.combo < this.idleCounter)
						this.combo = this.idleCounter;
					wrapAround = true;
				}
			} else {
				this.combo += num1;
				if(this.combo >= this.health)
					flagA = true;
				if(this.combo > this.idleCounter) {
					this.combo -= this.rangeSize;
					if(this.combo > this.idleCounter)
						this.combo = this.idleCounter;
					wrapAround = true;
				}
			}

			if(this.dead && flagA) {
				if(this.dirty2 && GameScreen.screenState == 9)
					this.triggerCue(this.colCount);
				this.dead = false;
			}

			if(wrapAround) {
				--this.repeatCount;
				if(this.repeatCount > 0) {
					if(this.health > 0) {
						this.dead = true;
						return 0;
					}
				} else if(!this.loadStep(this.sequenceIndex)) {
					if(this.dirty3)
						return 2;
				} else {
					if(this.nextAction == -1)
						return 1;
					this.queueNext(this.nextAction);
				}
			}

			return 0;
		} else {
			return 1;
		}
	}

	// Loads the current step of a sequence; returns true when the sequence has no further step.
	public final boolean loadStep(final int sequence) {
		int index = ((GameScreen.mapData[sequence << 1] & 255) << 8)
				+ (GameScreen.mapData[(sequence << 1) + 1] & 255);

		if(index != 0) {
			index += this.stepCount*6;
			index += this.stepCount==0?0:1;
			int code = GameScreen.mapData[index++]&255;
			if(code == 255) {
				this.stepCount = 0;
				return true;
			}
			if(this.stepCount==0) {
				code = GameScreen.mapData[index++]&255;
			}
			final int startValue = GameScreen.mapData[index++]&255;
			final int endValue = GameScreen.mapData[index++]&255;
			final int temp = GameScreen.mapData[index++]&255;
			final byte event = GameScreen.mapData[index];
			int byte2 = GameScreen.mapData[index+1]&255;
			final int direction = (temp & 128) != 0?-1:1;
			final boolean loop = (temp & 64) != 0;
			this.frameCode = code;
			this.repeatCount = temp & 63;
			this.coins = direction;
			this.rate = (byte2 & 240) << 2;
			this.combo = startValue << 16;
			this.idleCounter = endValue << 16;
			this.rangeSize = (endValue - startValue)* direction << 16;
			byte2 &= 15;
			this.dirty3 = loop;
			if(event >= 0) {
				if(event == 0) {
					if(this.dirty2 && GameScreen.screenState == 9)
						this.triggerCue(byte2);
					this.health = -1;
					this.colCount = 0;
					this.dead = false;
				} else {
					this.health = event << 16;
					this.colCount = byte2;
					this.dead = true;
				}
			} else {
				this.health = -1;
				this.colCount = 0;
			}

			this.sequenceIndex = sequence;
			this.stepCount++;
			return false;
		} else {
			this.stepCount = 0;
			return true;
		}
	}

	// Starts a sequence, playing a transition sequence first when the table lists one.
	public final void queueNext(final int action) {
		this.nextAction = -1;
		final int currentSequence = this.sequenceIndex;
		final int nextOffset = ((GameScreen.mapData[action<<1]&255) << 8) + (GameScreen.mapData[(action<<1)+1]&255);
		final int nextCode = GameScreen.mapData[nextOffset]&255;
		final int nextType = nextCode != 255?(nextCode & 240) >> 4:0;
		final int currentOffset = ((GameScreen.mapData[currentSequence<<1]&255) << 8) + (GameScreen.mapData[(currentSequence<<1)+1]&255);
		final int currentCode = GameScreen.mapData[currentOffset]&255;
		final int currentType = currentCode == 255?0:currentCode & 15;
		final byte newEntry = Actor.emptyByteBuffer[currentType*5+nextType];
		int target = action;
		if(newEntry != -1) {
			this.nextAction = action;
			target = newEntry;
		}
		this.stepCount = 0;
		this.loadStep(target);
	}

	public final void setMode(int modeId, final boolean instant) {
		// four values per mode: animation set, decay rate, default state, unused
		int[] actionData = new int[] {
				0, 0x10000, 0, 1,
				2, 0x11000, 1, 0,
				3, 0xf000, 2, 1,
				0, 0x10000, 3, 0,
				2, 0x11000, 4, 1,
				3, 0xf000, 5, 0};

		if(modeId >= 6)
			modeId = 5;
		this.modeIndex = modeId;
		final int modeType = modeId * 4;
		this.active = instant;
		if(!instant) {
			this.animBase = actionData[modeType] * 10;
			this.decayRate = actionData[modeType+1];
		} else {
			this.decayRate = 40960;
			this.animBase = 10;
		}
		this.defaultState = actionData[2 + modeType];
	}

	public final int pickNote()
	{
		int bestCount = 0;
		int bestGroup = -1;
		int bestSlot = -1;

		int startGroup = 0;
		int endGroup = 0;
		if(this.animFrame == 1) {
			startGroup = 3;
			endGroup = 3;
		}

		for(int group = startGroup; group < 3 + endGroup; group++) {
			int count = 0;
			final int slot = GameScene.findFlagged(group);
			if(slot != -1) {
				if(++count == 1 && this.currentArea == group)
					++count;
			}
			if(count > bestCount) {
				bestCount = count;
				bestSlot = slot;
				bestGroup = group;
			}
		}

		this.bestIndex = bestSlot;
		this.bestGroup = bestGroup;
		byte typeId;
		if(this.bestIndex != -1) {
			int destX = -1;
			int destY = -1;
			typeId = GameScene.cellGrid[this.bestGroup][this.bestIndex].typeId;
			switch(typeId) {
				case 30:
					destX = 160;
					destY = 180;
					break;
				case 34:
					destX = 100;
					destY = 160;
					break;
				case 38:
					destX = destY = 192;
			}

			if(!this.tryAssign(typeId, this.bestGroup, destX, destY)) {
				typeId = 0;
			} else {
				this.slotIndex = this.bestIndex;
				this.slotType = this.bestGroup;
			}

		} else {
			typeId = 0;
		}

		return typeId != 0?this.selectAnimation(typeId):-1;
	}

	public final boolean tryAssign(final int itemType, final int groupIndex, final int destX, final int destY)
	{
		int group = groupIndex;
		if(groupIndex == -1) {
			group = GameScene.findSlotLevel(itemType);
		}

		final Sprite item = GameScene.findItem(itemType, group);
		if(item != null && (item.stateFlags & 258) != 0) {
			if(destX != -1) {
				this.destX = destX;
			} else {
				this.destX = item.hitX;
			}

			if(destY == -1) {
				this.destY = item.hitY;
			} else {
				this.destY = destY;
			}

			this.destDir = group;
			this.destLayer = -1;
			return true;
		} else {
			return false;
		}
	}

	public final int startEffect(final int targetX, final int targetY, final int cycleCount, final int speed, final int effectId, final int effectData)
	{
		int velocity = 15360;
		switch(effectId) {
			case 10:
				velocity = 15360;
				queueNext(19);
				break;
			case 11:
			case 12:
			case 13:
				queueNext(20);
				velocity = 17920;
				break;
			case 37:
				velocity = -15360;
				queueNext(47);
				break;
			case 42:
				queueNext(131);
				velocity = 12800;
				break;
			default:
				break;
		}

		this.setDestination(targetX, targetY, speed, velocity, cycleCount);
		this.setViewSize(effectId, effectData);
		this.setPhase(1);
		return effectId;
	}

	public final void drawIcon(final Graphics ig, final int row, final int scale, final int palette)
	{
		final int heightA = GameScreen.animFrames[this.animBase + 7][row];
		final int colorA = GameScreen.animFrames[this.animBase + 8][row];
		int color;
		if((colorA & 0x1000000) != 0) { // highlighted: use the alternate colour index in bits 4-7
			color = GameScreen.paletteColors[palette*8 + ((colorA & 240) >> 4)];
		} else {
			color = GameScreen.paletteColors[palette*8 + (colorA & 15)];
		}

		final int radius = (heightA*scale >> 16) + 1;
		fillCircle(ig, GameScreen.animFrames[this.animBase + 3][row]-radius, GameScreen.animFrames[this.animBase + 4][row]-radius, radius << 1, color);
	}

	public final void drawBadge(final Graphics graphics, final int row, final int scale, final int palette)
	{
		final int radius = (GameScreen.animFrames[this.animBase + 7][row]*scale >> 16) + 1;
		final int yOffset = GameScreen.animFrames[this.animBase + 9][row];
		if(yOffset != 0)
			fillCircle(graphics, GameScreen.animFrames[this.animBase + 3][row]-radius, GameScreen.animFrames[this.animBase + 4][row]-radius+yOffset, radius*2, GameScreen.paletteColors[palette*8]);
	}

	public final void drawLevelBars(final Graphics graphics) {
		graphics.setColor(16711680);
		graphics.fillRect(0, 0, 10, (32767-this.chargeX)*100/32767);
		graphics.setColor(0);
		graphics.drawRect(0, 0, 10, 100);
		graphics.setColor(255);
		graphics.fillRect(10, 0, 10, (32767-this.chargeY)*100/32767);
		graphics.setColor(0);
		graphics.drawRect(10, 0, 10, 100);
		graphics.setColor(16776960);
		graphics.fillRect(20, 0, 10, (32767-this.chargeZ)*100/32767);
		graphics.setColor(0);
		graphics.drawRect(20, 0, 10, 100);
		graphics.setColor(65280);
		graphics.fillRect(30, 0, 10, (32767-this.energyD)*100/32767);
		graphics.setColor(0);
		graphics.drawRect(30, 0, 10, 100);
		graphics.setColor(16711935);
		graphics.fillRect(40, 0, 10, (32767-this.energyE)*100/32767);
		graphics.setColor(0);
		graphics.drawRect(40, 0, 10, 100);
		if(this.hasCurrent())
			graphics.drawString(new StringBuffer().append("MOD ").append(this.currentIndex).append(",").append((this.patternLength-2)).toString(), 1, 99+2, 0);
	}

	public final void resetLevels()
	{
		this.chargeX = 18021;
		this.chargeY = 19660;
		this.chargeZ = 21298;
		this.energyE = 16383;
		this.energyD = 26213;

		for(int i = 0; i < 40; ++i) {
			this.history[i] = this.chargeX*100/32767;
			this.history[40 + i] = this.chargeY*100/32767;
			this.history[80 + i] = this.chargeZ*100/32767;
			this.history[120 + i] = this.energyE*100/32767;
			this.history[160 + i] = this.energyD*100/32767;
		}

		this.disabled = false;
		this.levelFlag = false;
		this.dialogTimer = 0;
		this.levelTimeB = 0;
	}

	public final void allocBuffers() {
		this.cacheA = new int[GameScreen.tileCount*3];
		this.cacheB = new int[GameScreen.tileCount*3];
		this.drawOrder = new int[GameScreen.frameIndexes.length];

		for(int i = 0; i < GameScreen.frameIndexes.length; i++) {
			this.drawOrder[i] = (GameScreen.frameIndexes[i]);
		}

	}

	public final int setCurrent(final int index) {
		if(index < 0 || index >= SCRIPTS.length)
			return 1;
		else {
			if(this.currentIndex == -1
					|| (SCRIPTS[this.currentIndex][1] & 8) == 0) {
				this.currentIndex = index;
				this.patternLength = 2;
			}

			return this.pickScriptAction();
		}
	}

	public final int indexOfValue(final int value)
	{
		for(int index=0;index < this.eventIds.length;index++) {
			if(this.eventIds[index] == value)
				return index;
		}
		return -1;
	}

	public final void setOffset(final int x, final int y)
	{
		if(this.activeIndex == -1) {
			this.pendingX = x;
			this.pendingY = y;
		} else {
			this.offsetX = x;
			this.offsetY = y;
		}
	}

	public final void playFromTable(final int slotIndex, final int level)
	{
		int animType = level;
		if(slotIndex != -1)
			animType = GameScene.cellGrid[level][slotIndex].category;
		this.adjustLeft(animType, false);
	}

	public final void loadParams(final int slotIndex, final int level)
	{
		if(slotIndex != -1) {
			this.baseFrame = this.animId = GameScene.cellGrid[level][slotIndex].angle;
			this.posX = GameScene.cellGrid[level][slotIndex].hitX << 8;
			this.pathLength = GameScene.cellGrid[level][slotIndex].spawnY;
			this.posY = GameScene.cellGrid[level][slotIndex].hitY << 8;
		}
	}

	public final void startAnim(final int animType, final boolean var2) {
		this.animating = true;
		this.dirty = false;
		if(var2) {
			this.posX = 34304;
			this.pathLength = 0;
			this.posY = 24576;
			this.setMode(animType, false);
			this.queueNext(100);
		} else {
			this.posX = 25088;
			this.pathLength = 0;
			this.posY = 20480;
			this.setMode(animType, true);
			this.queueNext(17);
		}
	}

	public final void setHighlight(final int spriteIndex, final boolean highlight)
	{
		if(highlight) {
			GameScreen.animFrames[this.animBase + 8][spriteIndex] |= 0x1000000;
		} else {
			GameScreen.animFrames[this.animBase + 8][spriteIndex] &= 0xfeffffff;
		}
	}

	public static int lerpAngle(int from, int to)
	{
		if(ScoreFont.abs(to - from) > 128) {
			if(to > from) {
				from += 256;
			} else {
				to += 256;
			}
		}

		final int half = to - from >> 1;
		if(ScoreFont.abs(half) > 1) {
			if(ScoreFont.abs(half) >= 21) {
				if(half >= 0) {
					from = to - 21;
				} else {
					from = to + 21;
				}
			} else {
				from = to - half;
			}
		}

		return from & 255;
	}

	public final static int lookupWaveA(final int value)
	{
		if(value < 0) {
			final short[] table = new short[] {
					0x1555, 0x1fff, 0x2aaa, 0x0000, 0x0000, 0xaaa, 0xaaa, 0xaaa,
					0x2aaa, 0x3fff, 0x3554, 0x0000, 0x0000, 0xaaa, 0x1555, 0xaaa,
					0xaaa};
			final int seed = -(value + 1);
			return seed < table.length ? table[seed] : 0;
		} else {
			return value < altShortTable.length ? altShortTable[value] : 0;
		}
	}

	public final static int lookupWaveB(final int value)
	{
		if(value < 0) {
			final int[] table = new int[] {
					21844, 24575, 27305, 13652, 10922, 19114, 16383, 16383,
					8191, 16383, 8191, 13652, 21844, 16383, 2730, 8191,
					2730};
			final int seed = -(value + 1);
			return seed < table.length ? table[seed] : 0;
		} else {
			return value < sharedShortTable.length ? sharedShortTable[value] : 0;
		}
	}

	public final void resetCurrent()
	{
		this.currentIndex = -1;
	}

	public final void clearCurrent()
	{
		this.currentIndex = -1;
	}

	public Actor()
	{
		this(false);
	}

	public final void setFullLevels()
	{
		this.chargeX = this.chargeY = this.chargeZ = this.energyE = this.energyD = 32767;
	}

	public final void fillLevels()
	{
		this.chargeX = this.chargeY = this.energyE = this.chargeZ = this.energyD = 32767;
	}

	public final void clampLevels()
	{
		this.chargeX = ScoreFont.clamp(this.chargeX, 0, 32767);
		this.chargeY = ScoreFont.clamp(this.chargeY, 0, 32767);
		this.chargeZ = ScoreFont.clamp(this.chargeZ, 0, 32767);
		this.energyD = ScoreFont.clamp(this.energyD, 0, 32767);
		this.energyE = ScoreFont.clamp(this.energyE, 0, 32767);
	}

	public final void decayLevels()
	{
		final long elapsed = (GameScreen.gameTime - this.lastDecayTime)/90;
		if(elapsed > 0L) {
			this.lastDecayTime = GameScreen.gameTime;
			this.chargeX -= elapsed*(long)this.driftX >> 17;
			this.chargeY -= elapsed*(long)this.blueDecay >> 17;
			this.chargeZ -= elapsed*(long)this.driftZ >> 17;
			this.energyE -= elapsed*(long)this.driftV >> 17;
			this.energyD -= elapsed*(long)this.driftW >> 16;

			this.clampLevels();
		}

		this.updateState();
	}

	public final void setDelayTimer(final int delay) {
		if(delay != -1) {
			this.targetId = delay;
			this.elapsedTime = GameScreen.pausedTime+3000L;
		} else {
			this.targetId = delay;
			this.elapsedTime = GameScreen.pausedTime;
		}
	}

	public final void triggerCue(final int index)
	{
		final byte note = emptyBytes[index & 15];
		if(note != -1) {
			if((note & 128) == 0) {
				if(((BusyPuppy)GameScene.display).hintsEnabled) {
					((BusyPuppy)GameScene.display).queueEvent(note, 2);
				}
			} else {
				this.menuState = note & 127;
			}
		}
	}

	public final void advanceStage(final boolean success)
	{
		if(this.comboCount < 5) {
			if(!success) {
				this.comboCount = 0;
				((BusyPuppy)host).queueEvent(4, 1);
			} else {
				this.setDelayTimer(36 + this.comboCount);
				++this.comboCount;
				if(this.comboCount == 5) {
					MainScreen.enqueueMessage(136, new char[][]{GameScreen.dogName}, "/li.png");
				}
				((BusyPuppy)host).queueEvent(5, 1);
			}
		}
	}

	public final int[] getCachedTable(final int frame, final int keyA, final int keyB)
	{
		if(this.lastFrame == frame && this.lastKeyB == keyA) {
			return this.cacheA;
		} else if(this.cachedKeyA == frame && this.cachedKeyB == keyA) {
			return this.cacheB;
		} else if(this.lastFrame == frame && this.lastKeyB == keyB) {
			decodeFrame(keyA, frame, this.cacheB);
			this.cachedKeyA = frame;
			this.cachedKeyB = keyA;
			return this.cacheB;
		} else {
			decodeFrame(keyA, frame, this.cacheA);
			this.lastFrame = frame;
			this.lastKeyB = keyA;
			return this.cacheA;
		}
	}

	public final void markDone()
	{
		if((this.statusFlags & 64) == 0) {
			this.savedIndex = this.frameTarget;
			this.lastSeenTime = GameScreen.pausedTime;
			this.statusFlags |= 512;
		}
	}

	public final void setPhase(final int newPhase)
	{
		if(this.phase != newPhase) {
			this.phase = newPhase;
			this.lastActionTime2 = GameScreen.pausedTime;
		}
	}

	public final void addSample(final int hintId, final int category, final int animFrame, final int duration)
	{
		if(this.queueSize < 12) {
			final int weight = category*256/(256-ScoreFont.abs(hintId-this.centerOffset));
			if(weight > 0) {
				this.actionWeights[this.queueSize] = weight;
				this.actionOffsets[this.queueSize] = animFrame;
				this.actionDurations[this.queueSize] = duration;
				++this.queueSize;
			}
		}
	}

	public final void addEvent(final byte eventId, final int value, final int scale)
	{
		if(this.count < 6) {
			this.eventIds[this.count] = eventId;
			this.countsA[this.count] = value;
			this.countsB[this.count] = ((32767-value)*scale) >> 8;
			++this.count;
		}
	}

	// True when the actor's position lies strictly inside the given circle.
	public final boolean addColor(final int x, final int y, final int radius)
	{
		final int dx = (this.posX >> 8) - x;
		final int dy = (this.posY >> 8) - y;
		return dx*dx + dy*dy < radius*radius;
	}

	public final boolean hasFlags()
	{
		return (this.statusFlags & 1792) != 0;
	}

	public final boolean hasCurrent()
	{
		return this.currentIndex != -1;
	}

	public final boolean hasDistinctTarget()
	{
		return this.activeIndex != -1 && this.activeIndex != this.frameTarget;
	}

	public final static int[] decodeIntArray(final int index, final String encodeStr) {
		final char length = encodeStr.charAt(index);
		final int mask = (1 << encodeStr.charAt(index+1))-1;

		int charIndex = index + 2;
		final int[] values = new int[length];

		for(int i=0;i < length;charIndex++) {
			final int code = encodeStr.charAt(charIndex);
			values[i] = code > mask?mask-code:code;
			i++;
		}

		return values;
	}

	public final static short[] decodeShortArray(final int index, final String encodeStr) {
		final char length = encodeStr.charAt(index);
		final short[] ret = new short[length];
		int charindex = index + 1;

		for(int i = 0; i < length; i++) {
			final int code = encodeStr.charAt(charindex++);
			ret[i] = (short)(code > 32767?32767-code:code);
		}
		return ret;
	}

	public final static void fillCircle(final Graphics ig, final int x, final int y, final int size, final int color)
	{
		ig.setColor(color);
		ig.fillArc(x, y, size, size, 0, 360);
	}

	public final void setTarget(final int targetIndex, final int targetX, final int targetY, final int layer)
	{
		this.destX = targetX;
		this.destY = targetY;
		this.destLayer = layer;
		this.destDir = targetIndex;
	}

	public final void setAnchor(final int x, final int ignored, final int y)
	{
		this.pendingX = x;
		this.pendingY = y;
		this.setPhase(1);
	}

	private void updateLength() {
		this.patternLength = Actor.SCRIPTS[this.currentIndex].length-1;
	}

	public final void computeHome()
	{
		final int x = GameScreen.animFrames[this.animBase + 3][2];
		final int y = GameScreen.animFrames[this.animBase + 4][2] - (GameScreen.animFrames[this.animBase + 7][2]*this.cameraHeight >> 16);
		this.homeX = x;
		this.anchorY = y;
	}

	public final void computeAnchorY(final int index)
	{
		final int x = GameScreen.animFrames[this.animBase + 3][index];
		final int y = GameScreen.animFrames[this.animBase + 4][index] - (GameScreen.animFrames[this.animBase + 7][index]*this.cameraHeight >> 16);
		this.slotX = x;
		this.moveCount = y;
	}

	public final void setMarker(final int flags)
	{
		this.flagsB = flags;
		this.statusFlags |= 1024;
	}
}
