package unnamed;

public class GameScene {
	public static final int[] frameOffsets;
	public static final byte[] layerOrder = {2, 0, 1, 3, 4, 5};
	public static final short[][] shapeTable;
	public static final short[] shapeLookup;
	private int[] barColors;
	private int[] buffer;
	public static ScoreFont fontLarge;
	public static ScoreFont fontSmall;
	public static Sprite cursor2;
	public static int frameCounter;
	public static short[][] slotData;
	public static int gameMode;
	public static int selectedCell;
	public static int cursorCol;
	public static int cursorRow;
	public static int cellCount;
	public static int cameraY;
	public static int cellsPerPage;
	public static int gridRows;
	public static int cursorKind;
	public static int gridX;
	public static int coinCount;
	public static int coinCount2;
	public static Actor game;
	public static GameScreen display;
	public static int castleIndex;
	public static int dragStartX;
	public static int subState;
	public static int dragDelta;
	public static boolean actionHeld;
	public static long idleTicks;
	public static String statusText;
	public static int areaCount;
	public static int animStep;
	public static String[] actionLabels;
	public static boolean[] unlockedFlags;
	public static int gridY;
	public static int cellWidth;
	public static int cellHeight;
	public static int bestScore;
	public static int menuScroll;
	public static short[] cellTypes;
	public static short[] cellRefs;
	public static boolean inSpecialCell;
	public static int[] levelScores;
	public static ScoreFont fontScore;
	public static ScoreFont[] fontSet;
	public static Sprite[][] cellGrid;
	public static byte[] tileData;
	public static byte[][] tileLayers;
	public static int cellIndex;
	public static int lastSlot;
	public static int bestLevel;
	public static long nextIdleAnimTime;
	private int lives;
	private int flowerStyle;
	private int stepCount;
	private int waveIndex;
	private char[][] textLines;
	private int hintIndex;
	public boolean selectionActive;
	public int rowCount;
	public int bonusCount;
	public int scanOffset;
	public int lastRowIndex;
	public int selectedItem;
	public int selectedPet;
	public boolean levelStarted;
	public int menuIndex;
	public Sprite idleSprite;

	public final void updateTitleMenu()
	{
		String[] idleAnimations = new String[3];
		idleAnimations[0] = "flashingshopsign";
		idleAnimations[1] = "notes";
		idleAnimations[2] = "menuballoon";
		//weighted pick of the idle animation
		int[] animationPicks = new int[9];
		animationPicks[0] = 0;
		animationPicks[1] = 0;
		animationPicks[2] = 1;
		animationPicks[3] = 0;
		animationPicks[4] = 1;
		animationPicks[5] = 2;
		animationPicks[6] = 0;
		animationPicks[7] = 2;
		animationPicks[8] = 1;
		boolean animating = idleSprite.advanceFrame();
		if (nextIdleAnimTime != 0L)
		{
			if (nextIdleAnimTime < System.currentTimeMillis())
			{
				nextIdleAnimTime = 0L;
				int pick = animationPicks[ScoreFont.random(9)];
				if (pick != -1)
				{
					idleSprite.playOnce(idleAnimations[pick]);
				}
			}
		}
		else if (!animating)
		{
			nextIdleAnimTime = System.currentTimeMillis() + 2000 + ScoreFont.random(2000);
		}
		if (((GameCanvas2) display).isKeyPressed(17))
		{
			menuIndex--;
			if (!((GameCanvas2) display).hasSaveData() && menuIndex == 3)
			{
				menuIndex--;
			}
			if (!GameCanvas2.hasExtraContent() && menuIndex == 5)
			{
				menuIndex--;
			}
			if (menuIndex < 0)
			{
				menuIndex = 7;
			}
		}
		if (((GameCanvas2) display).isKeyPressed(18))
		{
			menuIndex++;
			if (!((GameCanvas2) display).hasSaveData() && menuIndex == 3)
			{
				menuIndex++;
			}
			if (!GameCanvas2.hasExtraContent() && menuIndex == 5)
			{
				menuIndex++;
			}
			if (menuIndex > 7)
			{
				menuIndex = 0;
			}
		}
		if (((GameCanvas2) display).isKeyPressed(21) || ((GameCanvas2) display).isKeyPressed(5) || ((GameCanvas2) display).isKeyPressed(14))
		{
			switch (menuIndex)
			{
			case 0:
				dragStartX = 0;
				game.targetArea = 0;
				GameScreen.setNextScreen(20);
				game.currentArea = 0;
				game.spawnArea = 0;
				game.checkpointArea = 0;
				game.gameType = 0;
				animStep = -3;
				game.setMode(62);
				game.startLevel();
				levelStarted = true;
				break;
			case 1:
				{
					dragStartX = 0;
					game.targetArea = 3;
					GameScreen.setNextScreen(20);
					game.currentArea = 3;
					game.spawnArea = 3;
					game.checkpointArea = 3;
					game.gameType = 1;
					animStep = -3;
					game.setMode(62);
					game.timeLimit = GameScreen.pausedTime + 60000L;
					int firstSwitch = findAnySlot(36);
					if (firstSwitch != -1)
					{
						if (!game.switchOn)
						{
							cellGrid[3][firstSwitch].flags &= ~2;
							cellGrid[3][firstSwitch].flags |= 1;
						}
						else
						{
							cellGrid[3][firstSwitch].flags |= 2;
							cellGrid[3][firstSwitch].flags &= ~1;
						}
					}
					int secondSwitch = findAnySlot(35);
					if (secondSwitch != -1)
					{
						if (!game.switchOn)
						{
							cellGrid[3][secondSwitch].flags &= ~2;
							cellGrid[3][secondSwitch].flags |= 1;
						}
						else
						{
							cellGrid[3][secondSwitch].flags |= 2;
							cellGrid[3][secondSwitch].flags &= ~1;
						}
					}
					game.startLevel();
					levelStarted = true;
					return;
				}
			case 2:
				dragStartX = 2;
				game.targetArea = 6;
				GameScreen.setNextScreen(29);
				return;
			case 3:
				display.changeState(3);
				((GameCanvas2) display).subScreen = 45;
				return;
			case 4:
				display.changeState(3);
				((GameCanvas2) display).subScreen = 6;
				return;
			case 5:
				display.changeState(3);
				((GameCanvas2) display).subScreen = 8;
				return;
			case 6:
				display.changeState(3);
				((GameCanvas2) display).subScreen = 11;
				return;
			case 7:
				display.changeState(3);
				((GameCanvas2) display).subScreen = 15;
				return;
			default:
				break;
			}
		}
	}

	//key codes: 15 up, 16 down, 17 left, 18 right, 14 and 5 fire, 21 and 22 soft keys
	public final void updateMapState()
	{
		idleTicks += GameScreen.deltaTime;
		if (((GameCanvas2) display).isKeyPressed(14) || ((GameCanvas2) display).isKeyPressed(5))
		{
			idleTicks = 0L;
		}
		if (subState != 2)
		{
			if (subState != 3)
			{
				subState = 0;
				if (subState != 2 && dragStartX != 2 && !display.dialogVisible && ((GameCanvas2) display).isKeyPressed(21))
				{
					int slot = findAnySlot(51);
					if (slot != -1 && lastSlot != game.frameTarget)
					{
						unlinkEntry(slot, lastSlot);
					}
					if (slot == -1)
					{
						addEntry(game.frameTarget, 51, 50, 50, 0, 522, GameScreen.pausedTime);
						game.markDone();
					}
					idleTicks = 0L;
					((GameCanvas2) display).setKeyState(2, 1);
				}
				switch (animStep)
				{
				case -8:
					if (!game.hasDistinctTarget() && game.dirty2)
					{
						if (lastRowIndex > 0)
						{
							updateCursorRow(false);
							if (((GameCanvas2) display).isKeyPressed(15))
							{
								seekVertical(game.screenX, game.screenY, true);
							}
							if (((GameCanvas2) display).isKeyPressed(16))
							{
								seekVertical(game.screenX, game.screenY, false);
								return;
							}
							break;
						}
						updateCursorRow(true);
						return;
					}
					animStep = 0;
					return;
				case -7:
					if (!game.hasDistinctTarget() && game.dirty2)
					{
						if (rowCount > 1 && bonusCount > 1)
						{
							updateCursorColumn(false);
							if (((GameCanvas2) display).isKeyPressed(15))
							{
								seekVertical(game.screenX, game.screenY, true);
							}
							if (((GameCanvas2) display).isKeyPressed(16))
							{
								seekVertical(game.screenX, game.screenY, false);
								return;
							}
							break;
						}
						updateCursorColumn(true);
						return;
					}
					animStep = 0;
					return;
				case -6:
					if (rowCount > 1)
					{
						updateCursorTab(false);
						if (!display.dialogVisible)
						{
							if (((GameCanvas2) display).isKeyPressed(15))
							{
								seekVertical(cellGrid[game.frameTarget][cellIndex].offsetX, cellGrid[game.frameTarget][cellIndex].offsetY, true);
							}
							if (((GameCanvas2) display).isKeyPressed(16))
							{
								seekVertical(cellGrid[game.frameTarget][cellIndex].offsetX, cellGrid[game.frameTarget][cellIndex].offsetY, false);
								return;
							}
						}
						break;
					}
					updateCursorTab(true);
					return;
				case -5:
				case -4:
				case -3:
					if (dragDelta != 4)
					{
						refreshSelection();
						syncCursor();
						return;
					}
					selectionActive = false;
					animStep = -1;
					return;
				case -2:
					if (((GameCanvas2) display).isKeyPressed(14) || ((GameCanvas2) display).isKeyPressed(5) || ((GameCanvas2) display).isKeyPressed(15) || ((GameCanvas2) display).isKeyPressed(16) || ((GameCanvas2) display).isKeyPressed(17)
							|| ((GameCanvas2) display).isKeyPressed(18) || ((GameCanvas2) display).isKeyPressed(0) || ((GameCanvas2) display).isKeyPressed(1) || ((GameCanvas2) display).isKeyPressed(2) || ((GameCanvas2) display).isKeyPressed(3)
							|| ((GameCanvas2) display).isKeyPressed(4) || ((GameCanvas2) display).isKeyPressed(5) || ((GameCanvas2) display).isKeyPressed(6) || ((GameCanvas2) display).isKeyPressed(7) || ((GameCanvas2) display).isKeyPressed(8)
							|| ((GameCanvas2) display).isKeyPressed(9) || ((GameCanvas2) display).isKeyPressed(10) || ((GameCanvas2) display).isKeyPressed(11))
					{
						int index = findSlot(45, game.frameTarget);
						if (index != -1)
						{
							cellIndex = index;
							handleCell(cellIndex, game.frameTarget);
						}
					}
					if (game.frameTarget != game.currentArea)
					{
						GameScreen.setNextScreen(20);
						game.targetArea = game.currentArea;
						int index = findSlot(45, game.frameTarget);
						if (index != -1)
						{
							cellIndex = index;
							handleCell(cellIndex, game.frameTarget);
						}
						int targetIndex = findSlot(45, game.targetArea);
						if (targetIndex != -1)
						{
							cellIndex = targetIndex;
							handleCell(cellIndex, game.targetArea);
						}
					}
					break;
				case -1:
					if (!game.hasDistinctTarget() && game.dirty2)
					{
						selection:
						{
							if (game.actionId != 25)
							{
								int previousDelta = dragDelta;
								if (!((GameCanvas2) display).isKeyDown(14) && !((GameCanvas2) display).isKeyDown(5))
								{
									if (dragDelta != 4)
									{
										dragDelta = 0;
									}
									actionHeld = false;
								}
								else if (!actionHeld)
								{
									actionHeld = true;
									switch (game.groupIndex)
									{
									case 1:
										dragDelta = 4;
										break;
									case 2:
										dragDelta = 1;
										break;
									case 4:
										animStep = -7;
										break selection;
									case 13:
										dragDelta = 2;
										break;
									case 24:
										dragDelta = 3;
										break;
									default:
										break;
									}
									if (!game.handleKeyPress(dragDelta))
									{
										dragDelta = 0;
									}
								}
								if (((GameCanvas2) display).isKeyPressed(17))
								{
									actionHeld = false;
									if (dragDelta == 0)
									{
										switch (game.groupIndex)
										{
										case 1:
											game.groupIndex = 24;
											break;
										case 2:
											game.groupIndex = 1;
											break;
										case 4:
											game.groupIndex = 2;
											break;
										case 13:
											{
												boolean shopping = false;
												scanOffset = 0;
												for (int flag = 0; flag < unlockedFlags.length; flag += 7)
												{
													scanOffset += 256;
													if (unlockedFlags[flag])
													{
														shopping = true;
														break;
													}
												}
												if (!shopping)
												{
													game.groupIndex = 2;
													break;
												}
												game.groupIndex = 4;
												break;
											}
										case 24:
											game.groupIndex = 13;
											break;
										default:
											break;
										}
									}
								}
								if (((GameCanvas2) display).isKeyPressed(18))
								{
									actionHeld = false;
									if (dragDelta == 0)
									{
										switch (game.groupIndex)
										{
										case 1:
											{
												scanOffset = 0;
												boolean shopping = false;
												for (int flag = 0; flag < unlockedFlags.length; flag += 7)
												{
													scanOffset += 256;
													if (unlockedFlags[flag])
													{
														shopping = true;
														break;
													}
												}
												if (shopping)
												{
													game.groupIndex = 4;
													break;
												}
												game.groupIndex = 2;
												break;
											}
										case 2:
											game.groupIndex = 13;
											break;
										case 4:
											game.groupIndex = 2;
											break;
										case 13:
											game.groupIndex = 24;
											break;
										case 24:
											game.groupIndex = 1;
											break;
										default:
											break;
										}
									}
								}
								if (game.frameTarget == game.currentArea)
								{
									int labelId = -1;
									switch (game.groupIndex)
									{
									case 1:
										if (game.actionId != 25)
										{
											labelId = 63;
											if (dragDelta == 4)
											{
												labelId = 64;
											}
											break;
										}
										labelId = -1;
										break;
									case 2:
										labelId = 57;
										break;
									case 4:
										labelId = 60;
										break;
									case 13:
										labelId = 58;
										break;
									case 24:
										labelId = 59;
										break;
									default:
										break;
									}
									game.selectGroup(game.groupIndex);
									int fx = game.slotX;
									int fy = game.moveCount;
									if (previousDelta != dragDelta)
									{
										cursor2.reset();
										cursor2.setAnimation(actionLabels[dragDelta]);
									}
									cursor2.setAnchor(fx, fy);
									cursor2.advanceFrame();
									placeCell(labelId, fx, fy - GameScreen.fonts[0].height - 12, 8);
								}
							}
							else
							{
								game.selectGroup(game.groupIndex);
								cursor2.setAnchor(game.slotX, game.moveCount);
								cursor2.advanceFrame();
							}
						}
						if (dragDelta == 4)
						{
							if (((GameCanvas2) display).isKeyPressed(17))
							{
								int index = findSlot(47, game.frameTarget);
								if (index != -1)
								{
									cellIndex = index;
									syncCursor();
								}
							}
							if (((GameCanvas2) display).isKeyPressed(18))
							{
								int index = findSlot(48, game.frameTarget);
								if (index != -1)
								{
									cellIndex = index;
									syncCursor();
									return;
								}
							}
							break;
						}
						if (((GameCanvas2) display).isKeyPressed(15) && !actionHeld)
						{
							seekVertical(game.screenX, game.screenY, true);
						}
						if (((GameCanvas2) display).isKeyPressed(16) && !actionHeld)
						{
							seekVertical(game.screenX, game.screenY, false);
							return;
						}
						break;
					}
					animStep = 0;
					return;
				case 0:
					refreshSelection();
					syncCursor();
					return;
				case 1:
					syncCursor();
					if (dragDelta != 4)
					{
						if (((GameCanvas2) display).isKeyPressed(17))
						{
							updateCursorTabHelper(cellGrid[game.frameTarget][cellIndex].offsetX, cellGrid[game.frameTarget][cellIndex].offsetY, true);
						}
						if (((GameCanvas2) display).isKeyPressed(18))
						{
							updateCursorTabHelper(cellGrid[game.frameTarget][cellIndex].offsetX, cellGrid[game.frameTarget][cellIndex].offsetY, false);
						}
						if (((GameCanvas2) display).isKeyPressed(15))
						{
							seekVertical(cellGrid[game.frameTarget][cellIndex].offsetX, cellGrid[game.frameTarget][cellIndex].offsetY, true);
						}
						if (((GameCanvas2) display).isKeyPressed(16))
						{
							seekVertical(cellGrid[game.frameTarget][cellIndex].offsetX, cellGrid[game.frameTarget][cellIndex].offsetY, false);
						}
					}
					else
					{
						if (((GameCanvas2) display).isKeyPressed(17) && findSlot(48, game.frameTarget) == cellIndex)
						{
							selectionActive = false;
							animStep = -1;
						}
						if (((GameCanvas2) display).isKeyPressed(18) && findSlot(47, game.frameTarget) == cellIndex)
						{
							selectionActive = false;
							animStep = -1;
						}
					}
					if (!((GameCanvas2) display).isKeyPressed(14) && !((GameCanvas2) display).isKeyPressed(5))
					{
						break;
					}
					cellIndex = handleCell(cellIndex, game.frameTarget);
					return;
				case 2:
					if (!game.hasDistinctTarget() && game.dirty2)
					{
						trackActor();
						if (((GameCanvas2) display).isKeyPressed(17))
						{
							updateCursorTabHelper(game.screenX, game.screenY, true);
						}
						if (((GameCanvas2) display).isKeyPressed(18))
						{
							updateCursorTabHelper(game.screenX, game.screenY, false);
						}
						if (((GameCanvas2) display).isKeyPressed(15))
						{
							seekVertical(game.screenX, game.screenY, true);
						}
						if (((GameCanvas2) display).isKeyPressed(16))
						{
							seekVertical(game.screenX, game.screenY, false);
						}
						if (!((GameCanvas2) display).isKeyPressed(14) && !((GameCanvas2) display).isKeyPressed(5))
						{
							break;
						}
						selectionActive = false;
						animStep = -1;
						return;
					}
					animStep = 0;
					return;
				default:
					break;
				}
			}
			else
			{
				//buy for 6 coins
				if (((GameCanvas2) display).isKeyPressed(21))
				{
					if (GameScreen.coins >= 6)
					{
						GameScreen.coins -= 6;
						addEntry(game.frameTarget, 38, 192, 0, 192, 6, System.currentTimeMillis());
						int index = findSlot(37, game.frameTarget);
						cellGrid[game.frameTarget][index].flags &= ~1;
						animStep = 0;
					}
					else
					{
						MessageBox.show(108, new char[][]{GameScreen.coinsLabel}, null);
					}
					display.closeDialog();
					GameScreen.setSoftKeyLabels(62, 30);
					subState = 0;
				}
				if (((GameCanvas2) display).isKeyPressed(22))
				{
					display.closeDialog();
					GameScreen.setSoftKeyLabels(62, 30);
					subState = 0;
					return;
				}
			}
		}
		else
		{
			placeCell(-1, 0, 0, 8);
			if (dragStartX != 2) {}
			int start = cursorCol / cameraY * cameraY;
			if (((GameCanvas2) display).isKeyPressed(14) || ((GameCanvas2) display).isKeyPressed(5) || ((GameCanvas2) display).isKeyPressed(21))
			{
				int cell = cursorRow * cellsPerPage + cursorCol;
				int index;
				short ref;
				if (cursorCol != -1)
				{
					if (cell < cellCount)
					{
						index = cellTypes[cell];
						ref = cellRefs[cell];
					}
					else
					{
						ref = 0;
						index = 0;
					}
				}
				else
				{
					index = cursorKind;
					ref = 0;
				}
				switch (index)
				{
				case 1:
					GameScreen.soundOn = false;
					if (dragStartX == 2)
					{
						selectedCell = cell;
						subState = 1;
						showPrompt(2);
						break;
					}
					slotData[0][cursorCol * 4 + 0] = -1;
					slotData[0][cursorCol * 4 + 1] = 0;
					slotData[0][cursorCol * 4 + 3] = 0;
					markSelected(0, findSlot(27, 0));
					game.bonusId = ref;
					subState = 1;
					GameScreen.setSoftKeyLabels(62, 30);
					return;
				case 2:
					GameScreen.soundOn = false;
					if (dragStartX == 2)
					{
						selectedCell = cell;
						subState = 1;
						showPrompt(2);
						break;
					}
					slotData[0][cursorCol * 4 + 0] = -1;
					slotData[0][cursorCol * 4 + 1] = 0;
					slotData[0][cursorCol * 4 + 3] = 0;
					markSelected(0, findSlot(28, 0));
					game.baseAction = ref;
					subState = 1;
					GameScreen.setSoftKeyLabels(62, 30);
					return;
				case 7:
					{
						GameScreen.soundOn = false;
						selectedCell = cell;
						if (dragStartX == 2)
						{
							if (bestScore == 8 && inSpecialCell)
							{
								showPrompt(3);
							}
							else
							{
								showPrompt(2);
							}
							subState = 1;
							break;
						}
						activateFirst(game.frameTarget);
						short itemType = slotData[game.frameTarget][cell * 4 + 2];
						if (itemType == 6)
						{
							addEntry(game.frameTarget, itemType, 100, 196, 110, 7, GameScreen.pausedTime);
						}
						else if (itemType == 7)
						{
							addEntry(game.frameTarget, itemType, 100, 196, 110, 1031, GameScreen.pausedTime);
						}
						else if (itemType == 54)
						{
							game.setFullLevels();
							((GameCanvas2) display).setKeyState(5, 1);
						}
						else if (itemType == 56)
						{
							addEntry(game.frameTarget, 6, 100, 196, 110, 7, GameScreen.pausedTime);
							((GameCanvas2) display).setKeyState(5, 1);
						}
						else
						{
							addEntry(game.frameTarget, itemType, 100, 0, 110, 7, GameScreen.pausedTime);
						}
						slotData[game.frameTarget][cell * 4 + 0] = -1;
						slotData[game.frameTarget][cell * 4 + 1] = 0;
						slotData[game.frameTarget][cell * 4 + 3] = 0;
						subState = 1;
						GameScreen.setSoftKeyLabels(62, 30);
						return;
					}
				default:
					break;
				}
			}
			if (((GameCanvas2) display).isKeyPressed(22))
			{
				GameScreen.soundOn = false;
				switch (cursorKind)
				{
				case 3:
				case 4:
				case 5:
				case 9:
					GameScreen.setSoftKeyLabels(62, 30);
					subState = 1;
					return;
				case 10:
					subState = 1;
					showPrompt(0);
					return;
				default:
					break;
				}
			}
			if (((GameCanvas2) display).isKeyPressed(17))
			{
				if (cursorCol % cameraY == 0)
				{
					cursorRow--;
					if (cursorRow < 0)
					{
						cursorRow = gridRows - 1;
					}
				}
				cursorCol--;
				if (cursorCol < start)
				{
					cursorCol += cameraY;
					if (cursorCol >= cellsPerPage)
					{
						cursorCol = cellsPerPage - 1;
					}
				}
			}
			if (((GameCanvas2) display).isKeyPressed(18))
			{
				if (cursorCol % cameraY == cameraY - 1)
				{
					cursorRow++;
					if (cursorRow >= gridRows)
					{
						cursorRow = 0;
					}
				}
				cursorCol++;
				if (cursorCol >= cellsPerPage)
				{
					cursorCol = start;
				}
				if (cursorCol >= start + cameraY)
				{
					cursorCol -= cameraY;
				}
			}
			if (((GameCanvas2) display).isKeyPressed(15))
			{
				cursorCol = (cursorCol - cameraY + cellsPerPage) % cellsPerPage;
			}
			if (((GameCanvas2) display).isKeyPressed(16))
			{
				cursorCol = (cursorCol + cameraY) % cellsPerPage;
			}
			int row = cursorCol / cameraY;
			int gridX2 = row * cameraY;
			int px = (cursorCol - gridX2) * cellWidth + coinCount + gridX;
			int py = row * cellHeight + gridY + menuScroll;
			setFocus(5, px + (cellWidth >> 1), py + (cellHeight >> 1));
			if (dragStartX == 0 || dragStartX == 0 || dragStartX == 2 && gameMode == 1)
			{
				int index = cursorRow * cellsPerPage + cursorCol;
				if (index < cellCount)
				{
					if (cellTypes[index] != 0)
					{
						if (bestScore == 8)
						{
							short type = slotData[8][index * 4 + 2];
							int category;
							if (type <= 9)
							{
								category = 2;
							}
							else
							{
								category = 4;
							}
							boolean in;
							if (findTypeSlot(category, type) == -1 && findSlot(type, category) == -1)
							{
								in = false;
							}
							else
							{
								in = true;
							}
							if (!in)
							{
								inSpecialCell = false;
								GameScreen.setSoftKeyLabels(105, GameScreen.noneCode);
								return;
							}
							inSpecialCell = true;
							GameScreen.setSoftKeyLabels(106, GameScreen.noneCode);
							return;
						}
						if (bestScore != 7 && bestScore != 6)
						{
							GameScreen.setSoftKeyLabels(171, 13);
							return;
						}
						GameScreen.setSoftKeyLabels(105, GameScreen.noneCode);
						return;
					}
					if (dragStartX == 2)
					{
						GameScreen.setSoftKeyLabels(GameScreen.anyCode, GameScreen.noneCode);
						return;
					}
					GameScreen.setSoftKeyLabels(GameScreen.anyCode, 13);
					return;
				}
				if (dragStartX == 2)
				{
					GameScreen.setSoftKeyLabels(GameScreen.anyCode, GameScreen.noneCode);
					return;
				}
				GameScreen.setSoftKeyLabels(GameScreen.anyCode, 13);
				return;
			}
		}
	}
}
