package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Actor {
	public static final byte[] INITIAL_CODES = {1, 6, 7, -1, -1, -1, -1, -1, -121, -1, -1, -1, -1, -1, -1, -1};
	public static final int[][] OFFSET_TABLE;
	public int[] slotValues;
	public int[] slotLimits;
	public int[] slotStates;
	public int[] slotOrder;
	public static int[] sharedValues;
	public static short[] sharedShorts;
	private int currentIndex;
	private int[] drawOrder;
	public int health;
	public boolean dead;
	public int posX;
	public int pathLength;
	public int posY;
	public int animBase;
	public int baseFrame;
	public int combo;
	public int animSet;
	public int colorIndex;
	public int lives;
	public int targetId;
	public long elapsedTime;
	public int cameraHeight;
	public int stageNumber;
	public int animationId;
	public int spawnX;
	public int spawnY;
	public int phase;
	public int clock;
	public boolean dirty;
	public boolean animating;
	public int currentArea;
	public int prevDir;
	public int activeIndex;
	public boolean dirty2;
	public int animFrame;
	public int frameTarget;
	public int prevDir2;
	public int actionId;
	public int animId;
	public boolean disabled;
	public boolean levelTimerExpired;
	public long dialogTimer;
	public long levelTimeB;
	public int energyTotal;
	public boolean active2;
	public int comboCount;
	public int energyD;
	public int energyE;
	public int driftX;
	public int driftZ;
	public int driftY;
	public int driftW;
	public int driftV;
	public int refWidth;
	public int centerOffset;
	public long lastDecayTime;
	public long historyTime;
	public int[] history;
	public long deadline;
	public int animCode;
	public int pendingAction;
	public int slotIndex;
	public int slotType;
	public int destLayer;
	public long lastActionTime;
	public long[] lastEventTimes;
	public byte[] eventCodes;
	public int[] countsA;
	public int[] countsB;
	public int[] countsC;
	public int count;
	public int chargeX;
	public int chargeY;
	public int chargeZ;

	public final void drawActor(Graphics g) {
		int colorId = colorIndex;
		if (lives != -1) colorId = lives;
		dirty2 = frameTarget == currentArea;
		if (dirty2 || animating) {
			g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
			if (Engine.startStage != -1) {
				g.setColor(Engine.paletteColors[colorId * 8]);
				int scale;
				if (cameraHeight < (1 << 16)) {
					scale = (Engine.startStage * cameraHeight) >> 16;
					if (scale < 1) scale = 1;
				} else
					scale = Engine.startStage;
				for (int dy = 0; dy < Engine.spriteCount; dy++) {
					int oi = drawOrder[dy] >>> 8;
					if (oi != 0) {
						oi++;
						int occlusionCount = drawOrder[oi - 1];
						for (int occ_p = 0; occ_p < occlusionCount; occ_p++) {
							int j = drawOrder[oi];
							int radius = scale + ((Engine.animFrames[animBase + 7][j] * cameraHeight) >> 16);
							radius++;
							fillCircle(g, Engine.animFrames[animBase + 3][j] - radius,
									Engine.animFrames[animBase + 4][j] - radius,
									radius << 1,
									Engine.paletteColors[colorId * 8]);
							oi++;
						}
					} else {
						int j = drawOrder[dy] & 0xFF;
						if (j != 0) {
							int radius = scale + ((Engine.animFrames[animBase + 7][j] * cameraHeight) >> 16);
							radius++;
							fillCircle(g, Engine.animFrames[animBase + 3][j] - radius,
									Engine.animFrames[animBase + 4][j] - radius,
									radius << 1,
									Engine.paletteColors[colorId * 8]);
						}
					}
				}
			}
			for (int dy = 0; dy < Engine.spriteCount; dy++) {
				int oi = drawOrder[dy] >>> 8;
				if (oi != 0) {
					oi++;
					int occlusionCount = drawOrder[oi - 1];
					for (int occlusion_p = 0; occlusion_p < occlusionCount; occlusion_p++)
						if (Engine.animFrames[animBase + 9][drawOrder[oi + occlusion_p]] != 0)
							drawBadge(g, drawOrder[oi + occlusion_p], cameraHeight, colorId);
					for (int occlusion_p = 0; occlusion_p < occlusionCount; occlusion_p++)
						drawIcon(g, drawOrder[oi++], cameraHeight, colorId);
				} else {
					int j = drawOrder[dy] & 0xFF;
					if (j != 0) {
						if (Engine.animFrames[animBase + 9][j] != 0)
							drawBadge(g, j, cameraHeight, colorId);
						drawIcon(g, j, cameraHeight, colorId);
					}
				}
			}
		}
	}

	public final void applyPose(int rootX, int rootY, int rootZ, int orientation, int frameIndex, int limbScale) {
		int[] pose = new int[Engine.tileCount * 3];
		int frameIndexB = frameIndex >> 16;
		int prevIndex = 0;
		int upperIndex = 0;
		int sin = MathUtil.sin(-orientation);
		int cos = MathUtil.cos(-orientation);
		int frameSetIndex = Engine.spriteOffsets[animSet];
		int firstScaleFrame = frameSetIndex + 1;
		byte scalesAmount = Engine.spriteData[frameSetIndex];
		int scanIndex = 0;
		int lowerIndex;
		// find the two key frames around the requested frame
		while (true) {
			lowerIndex = upperIndex;
			upperIndex = prevIndex;
			if (scanIndex >= scalesAmount) {
				break;
			}
			if ((Engine.spriteData[firstScaleFrame + scanIndex * 3] & 0xFF) == frameIndexB) {
				upperIndex = scanIndex;
				lowerIndex = scanIndex;
				break;
			}
			if ((Engine.spriteData[firstScaleFrame + scanIndex * 3] & 0xFF) > frameIndexB) {
				lowerIndex = upperIndex;
				upperIndex = scanIndex;
				break;
			}
			prevIndex = scanIndex;
			scanIndex++;
		}

		int topFrame = Engine.spriteData[firstScaleFrame + lowerIndex * 3] & 0xFF;
		int frameSpan = (Engine.spriteData[firstScaleFrame + upperIndex * 3] & 0xFF) - topFrame;
		if (scanIndex == scalesAmount) {
			lowerIndex = scalesAmount - 1;
			upperIndex = lowerIndex;
		}
		if (frameSpan != 0) {
			int[] firstFrame = getPoseFrame(animSet, lowerIndex, upperIndex);
			int[] secondFrame = getPoseFrame(animSet, upperIndex, lowerIndex);
			int t = (frameIndex - (topFrame << 16)) / frameSpan;
			for (int k = 0; k < Engine.tileCount * 3; k += 3) {
				int n0 = firstFrame[k + 0];
				int n1 = firstFrame[k + 1];
				int n2 = firstFrame[k + 2];
				int x = n0 + ((secondFrame[k + 0] - n0) * t + 32767 >> 16) >> 1;
				int y = n1 + ((secondFrame[k + 1] - n1) * t + 32767 >> 16) >> 1;
				int z = n2 + ((secondFrame[k + 2] - n2) * t + 32767 >> 16) >> 1;
				pose[k + 0] = x;
				pose[k + 1] = y;
				pose[k + 2] = z;
			}
		} else {
			int[] singleFrame = getPoseFrame(animSet, lowerIndex, -1);
			for (int k = 0; k < Engine.tileCount * 3; k++)
				pose[k] = singleFrame[k] >> 1;
		}

		int rootLocalX = -pose[0];
		int rootLocalZ = pose[2];
		int rootDepth = cos * rootLocalZ - sin * rootLocalX >> 16;
		int rootScreenY = rootY + (63162 * pose[1] - 17479 * rootDepth >> 16);
		Engine.animFrames[animBase + 3][0] = rootX + (sin * rootLocalZ + cos * rootLocalX >> 16);
		Engine.animFrames[animBase + 4][0] = rootScreenY;
		Engine.animFrames[animBase + 5][0] = rootZ + rootDepth;
		// every other joint is placed relative to its parent
		for (int joint = 1; joint < Engine.tileCount; joint++) {
			int parentIndex = Engine.animFrames[animBase + 6][joint];
			int parentX = Engine.animFrames[animBase + 3][parentIndex];
			int parentY = Engine.animFrames[animBase + 4][parentIndex];
			int parentZ = Engine.animFrames[animBase + 5][parentIndex];
			int localX = -(pose[joint * 3 + 0] * limbScale) >> 16;
			int localY = 63162 * (pose[joint * 3 + 1] * limbScale >> 16);
			int localZ = pose[joint * 3 + 2] * limbScale >> 16;
			Engine.animFrames[animBase + 3][joint] = parentX + (sin * localZ + cos * localX >> 16);
			int depth = cos * localZ - sin * localX >> 16;
			Engine.animFrames[animBase + 4][joint] = parentY + (localY - 17479 * depth >> 16);
			Engine.animFrames[animBase + 5][joint] = parentZ + depth;
		}
		World.coinCount2 = Engine.animFrames[animBase + 3][4];
		boolean swapped = true;
		int passes = 0;
		World.touchY = Engine.animFrames[animBase + 4][3];
		// sort the draw order back to front by depth
		while (swapped) {
			swapped = false;
			for (int oi = 1; oi < Engine.spriteCount - passes; oi++) {
				if (Engine.animFrames[animBase + 5][drawOrder[oi - 1] & 0xFF] < Engine.animFrames[animBase + 5][drawOrder[oi] & 0xFF]) {
					int temp = drawOrder[oi - 1];
					swapped = true;
					drawOrder[oi - 1] = drawOrder[oi];
					drawOrder[oi] = temp;
				}
			}
			passes++;
		}
	}

	public static void decodeFrame(int frameIndex, int setIndex, int[] frameBuf) {
		int bottomIndex = Engine.spriteOffsets[setIndex];
		int firstScaleFrame = bottomIndex + 1;
		byte scalesAmount = Engine.spriteData[bottomIndex];
		if (frameIndex < 0) frameIndex = 0;
		if (frameIndex > scalesAmount - 1) frameIndex = scalesAmount - 1;
		if (frameBuf == null) {
			frameBuf = new int[Engine.tileCount * 3];
		}
		for (int k = 0; k < Engine.tileCount * 3; k += 3) {
			frameBuf[k + 0] = 0;
			frameBuf[k + 1] = 0;
			frameBuf[k + 2] = 0;
		}
		for (int fwdI = 0; fwdI <= frameIndex; fwdI++) {
			int ft = 0;
			int c = ((Engine.spriteData[firstScaleFrame + fwdI * 3 + 1] & 0xFF) << 8 | Engine.spriteData[firstScaleFrame + fwdI * 3 + 2] & 0xFF) + (firstScaleFrame - 1);
			while (Engine.spriteData[c] != -1) {
				if ((Engine.spriteData[c] & 0xC0) == 0) {
					// three 10-bit components packed into one int, each offset by 512
					int f = (((Engine.spriteData[c] & 0xFF) << 8 | Engine.spriteData[c + 1] & 0xFF) << 8 | Engine.spriteData[c + 2] & 0xFF) << 8
							| Engine.spriteData[c + 3] & 0xFF;
					frameBuf[ft * 3 + 0] += (f >> 20 & 0x3FF) - 512;
					frameBuf[ft * 3 + 1] += (f >> 10 & 0x3FF) - 512;
					c += 4;
					frameBuf[ft * 3 + 2] += (f & 0x3FF) - 512;
					ft++;
					continue;
				}
				if ((Engine.spriteData[c] & 0x40) == 0) {
					ft = Engine.spriteData[c] & 0x3F;
					c++;
					continue;
				}
				// a full key pose replaces all joints
				int p = (Engine.spriteData[c + 1] & 0xFF) * (Engine.tileCount * 4);
				for (int joint = 0; joint < Engine.tileCount; joint++) {
					int f = (((Engine.keyPoseData[p] & 0xFF) << 8 | Engine.keyPoseData[p + 1] & 0xFF) << 8 | Engine.keyPoseData[p + 2] & 0xFF) << 8
							| Engine.keyPoseData[p + 3] & 0xFF;
					p += 4;
					frameBuf[joint * 3 + 0] = (f >> 20 & 0x3FF) - 512;
					frameBuf[joint * 3 + 1] = (f >> 10 & 0x3FF) - 512;
					frameBuf[joint * 3 + 2] = (f & 0x3FF) - 512;
				}
				break;
			}
		}
	}

	public final void updateState() {
		int indexA, indexB;
		energyTotal = World.countMatching(49, 0);
		energyTotal += World.countMatching(49, 1);
		energyTotal += World.countMatching(49, 2);
		count = 0;
		addEvent((byte) 1, chargeX, 491);
		addEvent((byte) 2, chargeY, 589);
		addEvent((byte) 3, chargeZ, 262);
		addEvent((byte) 5, energyE, 262);
		addEvent((byte) 4, energyD, 327);
		if ((dialogTimer != 0L) && (dialogTimer < TimeSource.now()))
		{
			disabled = true;
			dialogTimer = 0L;
		}
		if ((levelTimeB != 0L) && (levelTimeB < TimeSource.now()))
		{
			levelTimerExpired = true;
			levelTimeB = 0L;
		}
		if (historyTime < TimeSource.now() && Engine.screenState != 18) {
			historyTime = TimeSource.now() + 30000;
			for (indexA = 0; indexA < 5; indexA++) {
				for (indexB = 0; indexB < 40 - 1; indexB++)
					history[indexB + (indexA * 40)] = history[(indexB + 1) + (indexA * 40)];
			}
			history[39] = (countsA[indexOfValue(1)] * 100) / 32767;
			history[79] = (countsA[indexOfValue(2)] * 100) / 32767;
			history[119] = (countsA[indexOfValue(3)] * 100) / 32767;
			history[159] = (countsA[indexOfValue(5)] * 100) / 32767;
			history[199] = (countsA[indexOfValue(4)] * 100) / 32767;
		}
		for (indexA = 1; indexA <= count - 1; indexA++) {
			for (indexB = 0; indexB < count - indexA; indexB++) {
				int first = countsC[indexB];
				int second = countsC[indexB + 1];
				if (countsB[first] < countsB[second]) {
					countsC[indexB] = second;
					countsC[indexB + 1] = first;
				}
			}
		}
		if (count > 0) {
			byte topCode = eventCodes[countsC[0]];
		}
	}

	public final void reset() {
		for (int k = 0; k < countsC.length; k++)
			countsC[k] = k;
		for (int k = 0; k < 6; k++)
			lastEventTimes[k] = TimeSource.now();
		currentIndex = -1;
		spawnX = 128;
		spawnY = 80;
		driftX = 110;
		driftZ = 125;
		driftY = 100;
		driftW = 50;
		driftV = 75;
		refWidth = 960;
		driftX <<= 16;
		driftZ <<= 16;
		driftY <<= 16;
		driftW <<= 16;
		driftV <<= 16;
		driftX /= refWidth / 2;
		driftZ /= refWidth / 2;
		driftY /= refWidth / 2;
		driftW /= refWidth / 2;
		driftV /= refWidth / 2;
		posX = spawnX << 8;
		posY = spawnY << 8;
		baseFrame = 0;
		elapsedTime = Engine.pausedTime;
		targetId = -1;
		Engine.updateTimers(true);
		Engine.lastGameTime = Engine.gameTime;
		deadline = Engine.gameTime + 30000;
		dirty = true;
		active2 = true;
		resetState();
	}

	public final void resetState() {
		Engine.playedSeconds = 0;
		lastDecayTime = TimeSource.now();
		resetLevels();
		Engine.updateTimers(true);
		deadline = Engine.gameTime + 30000;
		prevDir = currentArea = 0;
		clock = 17920;
		activeIndex = -1;
		posX = 61440;
		pathLength = 0;
		posY = 2560;
		combo = 0;
		dead = false;
		health = 0;
		baseFrame = 0;
		actionId = 11;
		animId = 1;
		pendingAction = 0;
		comboCount = 0;
		active2 = true;
	}

	public final void setIdleState() {
		posX = 32768;
		posY = 20480;
		prevDir = currentArea = 0;
		animFrame = 0;
		frameTarget = 0;
		prevDir2 = 0;
		baseFrame = 32;
		animationId = baseFrame;
		setPhase(3);
		setViewSize(2, 1);
		animating = true;
		dirty = true;
		queueNext(108);
	}

	public final void startLevel() {
		Engine.inWorld = true;
		setPhase(3);
		setViewSize(3, 1);
		animating = true;
		dirty = true;
		queueNext(15);
		resetState();
		centerOffset = MathUtil.randomRange(32, 208);
		Engine.updateClock();
		setIdleState();
	}

	public final int performAction(int action, int arg, int key) {
		switch (action) {
			case 2:
			case 3:
				if (key == 17) {
					if (baseFrame <= 128)
						animationId = 32;
					else
						animationId = 240;
				}
			case 32:
				queueNext(key);
				setViewSize(action, arg);
				setPhase(3);
				return action;
			default:
				queueNext(15);
				setViewSize(action, 1);
				setPhase(0);
				return action;
		}
	}

	public final int handleAttack(int action, int arg) {
		if ((slotIndex != -1) && (World.cellGrid[slotType][slotIndex].firstSeenTime == 0L)) World.cellGrid[slotType][slotIndex].firstSeenTime = Engine.pausedTime;
		switch (action) {
			case 16:
				World.clearSlot(slotIndex, slotType);
				queueNext(30);
				break;
			case 17:
				queueNext(21);
				break;
			case 18:
				queueNext(2);
				break;
			case 19:
				arg = 12;
				queueNext(22);
				pendingAction = 19;
				break;
			case 24:
				loadParams(slotIndex, slotType);
				queueNext(38);
				break;
			case 20:
				loadParams(slotIndex, slotType);
				queueNext(2);
				break;
			case 36:
				animationId = 85;
				queueNext(116);
				break;
			case 38:
				queueNext(22);
				arg = 12;
				pendingAction = 38;
				break;
			case 34:
				loadParams(slotIndex, slotType);
				queueNext(39);
				break;
			case 39:
				if (World.isMatchReady(5, 41)) {
					action = 40;
					queueNext(163);
				} else {
					action = 41;
					queueNext(162);
				}
				break;
		}
		setViewSize(action, arg);
		setPhase(5);
		return action;
	}

	public final int handleMove(int action, int arg) {
		World.dropEntry(slotIndex, slotType);
		switch (action) {
			case 21:
				queueNext(44);
				break;
			case 22:
				queueNext(45);
				break;
		}
		setViewSize(action, arg);
		setPhase(6);
		return action;
	}

	public final void handleSkill(int skill) {
		if (phase == 7) {
			setHighlight(5, false);
			setHighlight(6, false);
		}
		switch (skill) {
			case 28:
				queueNext(23);
				break;
			case 29:
				queueNext(23);
				break;
			case 30:
				queueNext(28);
				break;
		}
		setViewSize(skill, 2);
		setPhase(11);
	}

	/**
	 * @param key the chosen command, or -1 for none
	 */
	public final boolean handleKeyPress(int key) {
		if ((posX >> 8) <= 192 && currentArea == frameTarget) {
			if (key != -1) {
				switch (key) {
					case 1:
						handleSkill(28);
						return true;
					case 2:
						handleSkill(29);
						return true;
					case 3:
						handleSkill(30);
						return true;
					case 4:
						if (phase == 10 && actionId != 27) {
							queueNext(37);
							setViewSize(27, 4);
							return false;
						}
						setDelayTimer(-1);
						setViewSize(25, 26);
						queueNext(35);
						setHighlight(5, false);
						setHighlight(6, false);
						setPhase(10);
						break;
				}
			}
			return true;
		}
		return false;
	}

	public final int selectAnimation(int code) {
		switch (code) {
			case -1:
				break;
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 9:
			case 38:
			case 64:
			case 65:
			case 67:
				if (actionId != 20) {
					pendingAction = 20;
					animCode = 13;
					return 13;
				} else
					return 20;
			case 10:
			case 11:
			case 13:
				if (actionId != 24) {
					pendingAction = 24;
					animCode = 13;
					return 13;
				} else
					return 24;
			case 5:
			case 8:
			case 66:
			case 68:
				pendingAction = 38;
				animCode = 12;
				return 38;
			case 6:
			case 7:
				pendingAction = 19;
				animCode = 12;
				return 19;
			case 30:
			case 70:
				if (actionId != 36) {
					pendingAction = 36;
					animCode = 11;
					return 11;
				} else
					return 36;
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
				lastActionTime = Engine.pausedTime;
				if (actionId != 34) {
					pendingAction = 34;
					animCode = 11;
					return 11;
				} else
					return 34;
			case 34:
				if (actionId != 23) {
					pendingAction = 23;
					animCode = 11;
					destLayer = 192;
					return 11;
				} else
					return 23;
			case 12:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
				pendingAction = 16;
				animCode = 12;
				return 12;
			case 41:
				pendingAction = 39;
				animCode = 11;
				return 11;
		}
		return -1;
	}

	public final void adjustSpeed(int btIndex) {
		boolean noBTA = 32767 - chargeY > 10813;
		boolean maxBTA = noBTA && (32767 - chargeY <= 16383);
		chargeY += lookupWaveB(btIndex);
		chargeZ += lookupWaveA(btIndex);

		clampLevels();

		boolean maxBT = (32767 - chargeY) < 10813;
		levelTimeB = TimeSource.now() + 60000L;
		if (maxBTA & maxBT) applyPenalty();
		if (noBTA & maxBT) setDelayTimer(11);
	}

	public final void adjustTurn(int btIndex) {
		boolean noBTB = (32767 - energyE) > 10813;
		boolean maxBTB = noBTB && (32767 - energyE <= 16383);
		energyE += lookupWaveA(btIndex);

		clampLevels();

		boolean maxBT = (32767 - energyE) < 10813;
		if (maxBTB & maxBT) applyPenalty();
		if (noBTB & maxBT) setDelayTimer(20);
	}

	public final void adjustLeft(int btIndex, boolean isPayloadMode) {
		boolean noBTC = (32767 - chargeZ) > 10813;
		boolean maxBTC = noBTC && (32767 - chargeZ <= 16383);
		chargeZ += lookupWaveA(btIndex);
		if (isPayloadMode)
			energyD += lookupWaveB(btIndex);
		else
			chargeX += lookupWaveB(btIndex);

		clampLevels();

		boolean maxBT = (32767 - chargeZ) < 10813;
		if (maxBTC & maxBT) applyPenalty();
		if (noBTC & maxBT) setDelayTimer(17);
	}

	public final void adjustRight(int btIndex, boolean isPayloadMode) {
		boolean noBTD = (32767 - energyD) > 10813;
		boolean maxBTD = noBTD && (32767 - energyD <= 16383);
		energyD += lookupWaveB(btIndex);
		if (isPayloadMode)
			chargeZ += lookupWaveA(btIndex);
		else
			energyE += lookupWaveA(btIndex);

		clampLevels();

		boolean maxBT = (32767 - energyD) < 10813;
		if (maxBTD & maxBT) applyPenalty();
		if (noBTD & maxBT) setDelayTimer(23);
	}

	private void applyPenalty() {
		int penalties = 0;
		penalties += ((32767 - chargeX) < 10813) ? 1 : 0;
		penalties += (32767 - chargeY) >= 10813 ? 0 : 1;
		penalties += (32767 - chargeZ) >= 10813 ? 0 : 1;
		penalties += (32767 - energyE) >= 10813 ? 0 : 1;
		penalties += ((32767 - energyD) < 10813) ? 1 : 0;
		Engine.highScore += penalties * 50;
	}
}
