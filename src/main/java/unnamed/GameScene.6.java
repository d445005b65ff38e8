package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScene
{

	public final static int[] colorTable;

	public final static byte[] emptyBytes = new byte[] { 2, 0, 1, 3, 4, 5 };

	public final static short[][] actionTable;

	public final static short[] shortTable;

	private int[] barColors;

	private int[] buffer;

	private boolean active2;

	private int coinCount;

	private int animPhase;

	private int lastKeyState;

	private int overlayHeight;

	private int scrollOffset;

	private int overlayWidth;

	private int lastIndex2;

	private char[][] textLines;

	private int count;

	private int hudY;

	private int backdropY;

	private Image backBuffer;

	private int attackTimer;

	private int animTick;

	public static ScoreFont backdrop;
	public static ScoreFont backdropB;
	public static ScoreFont arrowSet;
	public static Sprite cursor;
	public static int castleIndex;
	public static short[][] slotData;
	public static int gameMode;
	public static int lives;
	public static int cursorCol;
	public static int cursorRow;
	public static int cellCount;
	public static int cameraY;
	public static int playerX;
	public static int cellsPerPage;
	public static int gridRows;
	public static int speedY;
	public static int levelBase;
	public static int panelHeight;
	public static int gridHeight;
	public static int cellSpacing;
	public static int gridX;
	public static Actor game;
	public static GameScreen display;
	public static int dragStartX;
	public static int subState;
	public static int dragDelta;
	public static String castleName;
	public static int animStep;
	public static boolean[] unlockedFlags;
	public static int hintIndex;
	public static int cellWidth;
	public static int cellHeight;
	public static boolean hasExtra;
	public static int bestScore;
	public static int bestLevel;
	public static short[] cellKinds;
	public static short[] cellTypes;
	public static short[] cellRefs;
	public static short[] cellAux;
	public static ScoreFont[] blocks;
	public static ScoreFont[] cacheArray;
	public static Sprite[][] cellGrid;
	public static byte[] flagBytes;
	public static short[][] cellFlags2;

	public boolean active;

	public int goalIndex;

	public boolean busy;

	public long lastTime;

	public int lastIndex;

	public Image background;

	public Actor currentStage;

	public int flashTimer;

	public Image bossImage;

	public ScoreFont bossSprite;

	public Sprite bossLayer;

	public final int handleCell(int i, int j) {
		boolean flag = true;
		boolean refresh = true;
		byte type = cellGrid[j][i].typeId;
		boolean select = (cellGrid[j][i].stateFlags & 2) == 0;
		switch (type) {
			case 25:
				if (select) {
					setupBoard(0, 3, 6, 56, false);
				}
				flag = false;
				break;

			case 42:
				if (select) {
					if (countFilled(6) != 0) {
						showPrompt(1);
						setupBoard(6, 10, 17, 101, true);
						if (cacheArray[0] == null) {
							clearImageCache();
							releaseSlot(0);
						}
					} else {
						MainScreen.enqueueMessage(112, new char[][] { GameScreen.playerName }, null);
					}

					flag = false;
				}
				break;

			case 39:
				if (select) {
					setupBoard(4, 9, 10, 56, false);
				}
				flag = false;
				break;

			case 31:
				if (select) {
					setupBoard(2, 5, 10, 56, false);
				}
				flag = false;
				break;

			case 44:
				if (select) {
					showPrompt(1);
					setupBoard(8, 10, 20, 103, true);
					if (cacheArray[3] == null) {
						clearImageCache();
						releaseSlot(3);
						releaseSlot(4);
					}
					flag = false;
				}
				break;

			case 43:
				if (select) {
					if (countFilled(7) != 0) {
						showPrompt(1);
						setupBoard(7, 10, 5, 102, true);
						if (cacheArray[1] == null) {
							clearImageCache();
							releaseSlot(1);
						}
					} else {
						MainScreen.enqueueMessage(113, (char[][]) null, null);
					}

					flag = false;
				}
				break;

			case 37:
				if (findSlot(38, game.frameTarget) == -1) {
					char[] label = GameScreen.getLabelChars(134);
					char[][] args = new char[1][];
					int j1 = 6;
					args[0] = Integer.toString(j1).toCharArray();
					int i2 = GameScreen.HEIGHT >> 1;
					int j2 = GameScreen.WIDTH - 10;
					int k2 = (GameScreen.HEIGHT >> 1) + 0;
					display.showDialog(label, args, 5, i2, j2, k2, null, 16);
					GameScreen.setSoftKeyLabels(105, 165);
					subState = 3;
				}
				flag = false;
				break;

			case 35:
				display.replaceState(3);
				flag = false;
				((GameCanvas2) display).pendingState = 55;
				break;

			case 34:
			case 40:
				cellGrid[j][i].timeStamp = GameScreen.pausedTime;
				break;

			case 36:
				flag = false;
				animStep = -6;
				refresh = false;
				break;

			case 32:
				if (display.getCurrentState() != 7) {
					flag = false;
					active = true;
					active2 = true;
					GameScreen.setSoftKeyLabels(-1, -1);
				}
				break;

			case 30:
				cellGrid[j][i].timeStamp = GameScreen.pausedTime;
				if (select) {
					((GameCanvas2) display).openScreenAt(3, 0);
				} else {
					((GameCanvas2) display).openScreen(3);
				}
				break;

			case 46:
				flag = false;
				refresh = false;
				dragStartX = 3;
				GameScreen.setNextScreen(28);

				game.clearSelection();
				game.posX = 32768;
				game.posY = 20480;
				game.baseFrame = 32;
				game.animId = game.baseFrame;
				game.setPhase(3);
				game.setViewSize(2, 1);
				busy = false;
				goalIndex = -1;
				break;

			case 49:
			case 50:
				i = unlinkEntry(i, j);
				flag = false;
				break;

			case 47:
			case 48:
				int i1;
				if (type != 47) {
					i1 = nextInRing(game.frameTarget);
					game.targetArea = i1;
					i1 = -5;
					animStep = i1;
				} else {
					i1 = prevInRing(game.frameTarget);
					game.targetArea = i1;
					i1 = -4;
					animStep = i1;
				}
				GameScreen.setNextScreen(20);
				if (dragDelta == 4) {
					game.currentArea = game.targetArea;
				}
				refresh = false;
				flag = false;
				break;

			case 45:
				if (select) {
					busy = false;
					refresh = false;
					placeCell(-1, 0, 0, 8);
				}
				animStep = -2;
				break;

			case 27:
			case 28:
				break;

			case 26:
				if (select) {
					cellGrid[j][i].timeStamp = GameScreen.pausedTime;
				} else {
					flag = true;
				}
				break;

			case 41:
				if (select) {
					castleName = new StringBuffer().append("castle").append(ScoreFont.randomBelow(3) + 1).toString();
					cellFlags2[41][13] = (short) blocks[5].indexOfName(castleName);
					cellGrid[j][i].stateFlags &= ~1;

					animStep = 0;
					refresh = false;
				}
				cellGrid[j][i].timeStamp = GameScreen.pausedTime;
				break;

			case 29:
				if (select) {
					setupBoard(1, 4, 5, 56, false);
				}
				flag = false;
				break;

			default:
				if (type != -1 && cellGrid[j][i].category >= 27) {
					flag = false;
					if (select) {
						markSelected(j, i);
						cellGrid[j][i].spawnX = 128;
						cellGrid[j][i].spawnZ = 80;
					} else {
						clearSelected(j, i);
						i = dropEntry(i, j);
					}
				}
				break;
		}

		if (flag) {
			if (select) {
				markSelected(j, i);
			} else {
				clearSelected(j, i);
			}
		}
		if (refresh) {
			refreshCursor();
		}

		return i;
	}

	public static void showPrompt(int mode) {
		gameMode = mode;
		int x = GameScreen.HEIGHT >> 1;
		int y = GameScreen.WIDTH - 10;
		int w = (GameScreen.HEIGHT >> 1) - GameScreen.fonts[1].lineHeight;
		char[][] args = new char[4][];
		char[] localC = null;
		switch (mode) {
		case 0:
			GameScreen.setSoftKeyLabels(-1, -1);
			return;
		case 1:
			GameScreen.setSoftKeyLabels(105, 13);
			return;
		case 2:
			if (cellRefs[lives] == 55)
				localC = GameScreen.getLabelChars(220);
			else
				localC = GameScreen.getLabelChars(107);
			args[0] = Integer.toString(slotData[bestScore][lives * 4 + 3]).toCharArray();
			display.showDialog(localC, args, 5, x, y, w, null, 16);
			if (!display.isLastTextPage())
				GameScreen.setSoftKeyLabels(166, GameScreen.noneCode);
			else
				GameScreen.setSoftKeyLabels(105, 13);
			break;
		case 3:
			localC = GameScreen.getLabelChars(110);
			args[0] = Integer.toString(slotData[bestScore][lives * 4 + 3]).toCharArray();
			display.showDialog(localC, args, 5, x, y, w, null, 16);
			if (!display.isLastTextPage())
				GameScreen.setSoftKeyLabels(166, GameScreen.noneCode);
			else {
				GameScreen.setSoftKeyLabels(106, 13);
				return;
			}
			break;

		case 4:
			args[0] = GameScreen.playerName;
			MainScreen.enqueueMessage(108, args, null);
			showPrompt(0);
			break;

		case 5:
			MainScreen.enqueueMessage(109, (char[][]) null, null);
			showPrompt(0);
			break;

		case 6:
			args[0] = GameScreen.playerName;
			if (castleIndex == 0)
				MainScreen.enqueueMessage(99, args, null);
			else
				MainScreen.enqueueMessage(100, args, null);
			break;
		}
	}

	public final static void setupBoard(int level, int levelbase, int key, int stringid, boolean unlock) {
		GameScreen.repaintAll = true;
		subState = 2;
		cursorCol = 0;
		cursorRow = 0;
		levelBase = levelbase;
		cellCount = key;
		cameraY = 3;
		playerX = 2;
		cellsPerPage = cameraY * playerX;
		gridRows = cellCount / cellsPerPage;
		if (cellCount % cellsPerPage != 0) {
			gridRows++;
		}

		hasExtra = unlock;
		bestScore = level;
		speedY = stringid;

		cellKinds = null;
		cellTypes = null;
		cellRefs = null;
		cellAux = null;

		cellKinds = new short[cellCount];
		cellTypes = new short[cellCount];
		cellRefs = new short[cellCount];
		if (unlock) {
			cellAux = new short[cellCount];
		}
		for (int i = 0; i < cellCount; i++) {
			cellKinds[i] = slotData[bestScore][i * 4 + 0];
			cellTypes[i] = slotData[bestScore][i * 4 + 1];
			cellRefs[i] = slotData[bestScore][i * 4 + 2];
			if (hasExtra) {
				cellAux[i] = slotData[bestScore][i * 4 + 3];
			}
		}
		bestLevel = GameScreen.fonts[1].lineHeight + 2;
		cellWidth = arrowSet.getWidth(9) + 2;
		cellHeight = arrowSet.getHeight(9) + 2;

		panelHeight = playerX * cellHeight + bestLevel * 2;
		int j = cameraY * cellWidth;
		int k = GameScreen.measureText(GameScreen.getLabelChars(speedY), 1);
		cellSpacing = (k - j) / (cameraY + 1);
		if (cellSpacing < 0) {
			cellSpacing = 0;
		}
		gridHeight = k <= j ? j : k;
		gridX = GameScreen.WIDTH - gridHeight >> 1;
		hintIndex = GameScreen.HEIGHT - GameScreen.fonts[1].lineHeight - panelHeight >> 1;
	}

	public static void drawBoard(Graphics g) {
		int cartridge = 6;
		int x1 = gridX;
		int y1 = hintIndex;
		int x11 = x1 + cellSpacing;
		int i1 = cellWidth + cellSpacing;
		int i3 = cellHeight;
		int theme = 10727841;
		g.setClip(0, 0, GameScreen.WIDTH, GameScreen.HEIGHT);

		switch (tierOfLevel(game.frameTarget)) {
		case 0:
			theme = 10727841;
			cartridge = 7;
			break;

		case 1:
			theme = 12497816;
			cartridge = 8;
			break;

		case 2:
			theme = 8546157;
			cartridge = 6;
			break;

		default:
			break;
		}
		g.setColor(theme);
		g.fillRect(0, y1, GameScreen.WIDTH, panelHeight);
		int j = arrowSet.getWidth(cartridge);
		int k = arrowSet.getHeight(cartridge);
		int j1 = y1 - k / 2;
		int i = y1;
		i += panelHeight;
		i += k / 2;
		i--;
		int k1 = GameScreen.WIDTH / j + 1;
		for (int l1 = 0; l1 <= k1; l1++) {
			arrowSet.drawFrameMirrored(g, cartridge, l1 * j, j1, false);
			arrowSet.drawFrameMirrored(g, cartridge, l1 * j, i, false);
		}
		int l = GameScreen.measureText(GameScreen.getLabelChars(speedY), 1);
		GameScreen.drawText(g, GameScreen.getLabelChars(speedY), 1, x1 + (gridHeight - l >> 1), y1);
		if (dragStartX == 2) {
			int worldIndex = cursorRow * cellsPerPage + cursorCol;
			if (worldIndex < cellCount && cellTypes[worldIndex] != 0) {
				short price = slotData[bestScore][worldIndex * 4 + 3];
				char[][] args = { Integer.toString(price).toCharArray() };

				char[][] subArr = GameCanvas2.formatLines(GameScreen.fonts[1], GameScreen.getLabelChars(207), GameScreen.WIDTH, args);
				char[] chars = subArr[0];
				l = GameScreen.measureText(chars, 1);

				GameScreen.drawText(g, chars, 1, x1 + (gridHeight - l >> 1), y1 + panelHeight - GameScreen.fonts[0].lineHeight);
			}
		}
		if (gridRows > 1) {
			j = arrowSet.getWidth(0);
			arrowSet.drawFrameMirrored(g, 0, j, y1 + panelHeight / 2, false);
			arrowSet.drawFrameMirrored(g, 1, GameScreen.WIDTH - j, y1 + panelHeight / 2, false);
		}
		int iIdx = 0;
		int idx = cursorRow * cellsPerPage;
		int idxEnd = idx + cellsPerPage;
		int idx1 = x11;

		int coord1 = y1 + bestLevel;
		for (int idx4 = idx; idx4 < idxEnd; idx4++) {
			j = arrowSet.getWidth(9);
			k = arrowSet.getHeight(9);
			arrowSet.drawFrameMirrored(g, 9, idx1 + j / 2, coord1 + k / 2, false);
			if (idx4 < cellCount) {
				int kind = cellKinds[idx4] & 65280;
				int type2 = cellKinds[idx4] & 255;
				switch (kind) {
				case 512:
					int frame;
					if (cellRefs[idx4] < 0) {
						frame = shortTable[Math.abs(cellRefs[idx4]) - 1];
					} else {
						frame = cellFlags2[cellRefs[idx4]][2];
					}
					if (frame >= 0) {
						cacheArray[type2].drawFrameMirrored(g, frame, idx1 + j / 2, coord1 + k / 2, false);
					}
					break;

				case 1280:
					g.setColor(colorTable[0]);
					g.fillArc(idx1 + j / 2 - 7, coord1 + k / 2 - 7, 14, 14, 0, 360);
					g.setColor(16777215);
					g.drawArc(idx1 + j / 2 - 4, coord1 + k / 2 - 4, 8, 8, 20, 80);
					break;

				default:
					break;
				}
				iIdx++;
				idx1 += i1;
				if (iIdx == cameraY) {
					coord1 += i3;
					idx1 = x11;
					iIdx = 0;
					continue;
				}
			} else {
				iIdx++;
				idx1 += i1;
				if (iIdx == cameraY) {
					iIdx = 0;
					coord1 += i3;
					idx1 = x11;
					continue;
				}
			}
		}

	}

	public final void drawOverlay(Graphics g) {
		g.setColor(6065601);
		g.fillRect(0, 0, GameScreen.WIDTH, GameScreen.HEIGHT);
		for (int j = 0; j < GameScreen.WIDTH; j += backdrop.getWidth(0)) {
			backdrop.drawFrameMirrored(g, 0, j, 0, false);
			backdrop.drawFrame(g, 1, j, GameScreen.HEIGHT, 4);
		}
		if (active2) {
			int k = animPhase;
			int l = scrollOffset;
			int i1 = count;
			int j1 = overlayWidth;
			drawThickLine(g, k, k + i1 - 1, l + j1 / 2, 0, 5592405);
			drawCross(g, k, l, k, l + j1 - 1, 0, 5592405, 1, 0);
			for (int i = 1; i <= 10; i++) {
				int tick = j1 / 10;
				g.setColor(5592405);
				g.drawLine(k + (i1 * i) / 10, (l + j1 / 2) - tick, k + (i1 * i) / 10, (l + j1 / 2) + tick);
			}

			// each of the five series takes 40 entries of the history
			for (int j3 = 0; j3 < 5; j3++) {
				int[] history = game.history;
				int k3 = barColors[j3 * 2 + 1];
				int l3 = barColors[j3 * 2];
				g.setColor(k3);
				int k2 = j3 * 40;
				drawGraph(history, k2, 40, g, k, l - 1, i1, j1);
				drawGraph(history, k2, 40, g, k, l + 1, i1, j1);
				int j2 = k2;
				g.setColor(l3);
				drawGraph(history, j2, 40, g, k, l, i1, j1);
			}

			g.setClip(0, 0, GameScreen.WIDTH, GameScreen.HEIGHT);
			int k1 = 0;
			int l1 = animPhase;
			int i2 = lastKeyState;
			int k2 = GameScreen.WIDTH / 10;
			int j2 = GameScreen.fonts[1].lineHeight;
			do {
				if (k1 >= 5) {
					break;
				}
				int l2 = i2 + j2 * k1;
				int j3 = 141;
				switch (k1) {
				case 1:
					j3 = 142;
					break;

				case 2:
					j3 = 139;
					break;

				case 3:
					j3 = 138;
					break;

				case 4:
					j3 = 140;
					break;

				default:
					break;
				}
				int i3 = l1;
				if (k1 >= 3) {
					l2 = i2 + j2 * (k1 - 3);
					i3 = l1 + GameScreen.WIDTH / 2;
				}
				drawThickLine(g, i3, i3 + k2, l2 + j2 / 2, barColors[k1 * 2 + 1], barColors[k1 * 2]);
				GameScreen.drawText(g, GameScreen.getLabelChars(j3), 0, i3 + k2, l2);

				k1++;
			} while (true);
			if (lastIndex >= 0) {
				drawBar(g, 2, true);
			}
		} else {
			int i4 = GameCanvas2.countLines(GameScreen.fonts[0], overlayHeight);
			int k4 = 0;
			if (i4 < textLines.length) {
				int j4 = GameScreen.HEIGHT / 10;
				if ((k4 = lastIndex2) > 0) {
					arrowSet.drawFrame(g, 2, GameScreen.WIDTH, hudY + j4, 8);
				}
				if (k4 < textLines.length - i4) {
					arrowSet.drawFrame(g, 3, GameScreen.WIDTH, hudY + overlayHeight - j4, 8);
				}
			}
			GameCanvas2.drawList(g, GameScreen.fonts[0], textLines, animPhase, hudY, count, k4, i4, false);
			drawBar(g, 4, true);
		}
		drawBar(g, 3, false);
	}

	public final void drawStatusBar(Graphics g) {
		if (bossImage != null) {
			int x = bossImage.getWidth();
			int y = bossImage.getHeight();
			g.setColor(7763574);
			if (x < GameScreen.WIDTH)
				g.fillRect(x, 0, GameScreen.WIDTH - x, GameScreen.HEIGHT);
			if (y < GameScreen.HEIGHT)
				g.fillRect(0, y, GameScreen.WIDTH, GameScreen.HEIGHT - y);
			g.drawImage(bossImage, 0, backdropY, 0);
		}
		if (bossSprite != null)
			bossSprite.drawFrameMirrored(g, flashTimer, 0, backdropY, false);

		if (bossLayer != null)
			bossLayer.paint(g);

		int[] labels = { 3, 4, 5, 160, 7, 6, 8, 9 };
		if (((GameCanvas2) display).isOnline()) {
			if (GameCanvas2.platformCode().equals("IPC"))
				labels[3] = 160;
			else if (GameCanvas2.platformCode().equals("SPR") || GameCanvas2.platformCode().equals("NXT"))
				labels[3] = 159;
			else
				labels[3] = 158;
		}
		char[] chars = GameScreen.getLabelChars(labels[flashTimer]);
		int w = 0;
		int h = GameScreen.fonts[1].lineHeight + 2;
		int y = GameScreen.HEIGHT - GameScreen.fonts[1].lineHeight * 3 / 2 - h;
		g.setColor(7047014);
		g.fillRect(0, y, GameScreen.WIDTH, h);
		g.setColor(16573781);
		g.drawLine(0, y, GameScreen.WIDTH, y);
		g.drawLine(0, y + h, GameScreen.WIDTH, y + h);
		w = GameScreen.measureText(chars, 1);
		GameScreen.drawText(g, chars, 1, (GameScreen.WIDTH - w) / 2, y + 1);
		w = arrowSet.getWidth(0);
		arrowSet.drawFrameMirrored(g, 0, w, y + (h >> 1), false);
		arrowSet.drawFrameMirrored(g, 1, GameScreen.WIDTH - w, y + (h >> 1), false);
	}

	public final void drawBackdrop(Graphics g) {
		g.drawImage(background, 0, 0, 20);
		if (currentStage != null)
			currentStage.drawActor(g);
		GameScreen.actor.drawActor(g);
		if (attackTimer == 4) {
			int i = arrowSet.getWidth(0);
			arrowSet.drawFrame(g, 0, i, GameScreen.HEIGHT * 3 / 4, 1);
			arrowSet.drawFrame(g, 1, GameScreen.WIDTH, GameScreen.HEIGHT * 3 / 4, 8);
		}
		if (attackTimer == 1 || attackTimer == 6 || attackTimer == 10) {
			String s = new String(((GameCanvas2) display).inputText);
			String sShown = new StringBuffer().append(s).append("_").toString();
			char[] shownChars = sShown.toCharArray();
			char[] chars;
			// the cursor underscore blinks; the text stays centred on its width with the cursor
			if (!isBlinkOn(500))
				chars = ((GameCanvas2) display).inputText;
			else
				chars = shownChars;
			int l = GameScreen.measureText(shownChars, 1);
			int y = GameScreen.HEIGHT / 2;
			GameScreen.drawText(g, chars, 1, (GameScreen.WIDTH - l) / 2, y);
		}
	}

	public final void tick() {
		boolean commit = true;
		boolean textEntry = attackTimer == 1 || attackTimer == 6 || attackTimer == 10;
		boolean okPressed = ((GameCanvas2) display).isKeyPressed(21);
		boolean backPressed = ((GameCanvas2) display).isKeyPressed(22);
		if (okPressed) {
			if (display.dialogVisible && !display.isLastTextPage()) {
				display.advanceTextPage();
				showHint();
			} else
			if (attackTimer == 8 || attackTimer == 11) {
				GameScreen.cache.clear();
				display.clearDialog();
				backBuffer = null;
				background = null;
				currentStage = null;
				GameScreen.actor.startLevel();
				System.gc();
				((GameCanvas2) display).inputText = new char[0];
				GameScreen.setNextScreen(28);
				commit = false;
			} else
			if (textEntry) {
				boolean accepted = ((GameCanvas2) display).inputText.length != 0;
				if (accepted) {
					if (attackTimer == 1) {
						GameScreen.playerName = ((GameCanvas2) display).inputText;
					}

					if (attackTimer == 6 || attackTimer == 10) {
						GameScreen.dogName = ((GameCanvas2) display).inputText;
					}
				}
				if (accepted) {
					enterState(1);
				}
			} else {
				enterState(1);
			}
		}
		else if (backPressed) {
			boolean enter = attackTimer != 0 && attackTimer != 8 && attackTimer != 9;
			if (textEntry) {
				enter = !((GameCanvas2) display).isInputLocked();
				showHint();
			}
			if (enter) {
				enterState(-1);
			}
		}

		Actor actor = GameScreen.actor;
		GameScreen.update(false);

		if (attackTimer == 1 || attackTimer == 6 || attackTimer == 10) {
			((GameCanvas2) display).setFrameRate(display.getElapsedMillis());
		}

		if (attackTimer == 4) {
			if (((GameCanvas2) display).isKeyPressed(0x11) || ((GameCanvas2) display).isKeyPressed(4)) {
				actor.modeIndex--;
				if (actor.modeIndex < 0) {
					actor.modeIndex += 6;
				}

				currentStage.setMode(actor.modeIndex, false);

				actor.setMode(actor.modeIndex, actor.active);
				triggerEvent();

			}
			if (((GameCanvas2) display).isKeyPressed(0x12) || ((GameCanvas2) display).isKeyPressed(6)) {
				actor.modeIndex++;
				if (actor.modeIndex >= 6) {
					actor.modeIndex -= 6;
				}

				currentStage.setMode(actor.modeIndex, false);

				actor.setMode(actor.modeIndex, actor.active);
				triggerEvent();

			}
		}
		if (commit) {
			commitFrame();
		}
	}
	
}
