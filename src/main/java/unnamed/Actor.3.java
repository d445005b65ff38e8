package unnamed;

public final class Actor {

    public static final byte[] CODE_TABLE = {1, 6, 7, -1, -1, -1, -1, -1, -121, -1, -1, -1, -1, -1, -1, -1};
    public static final int[][] SCRIPTS;
    public static final int[] TRANSITION_ACTIONS;
    public static final int[] TRANSITION_X;

    // ---- Per-element delays and animation-slot tables ----
    public int[] angles;
    public int[] heights;
    public int[] colorValues;
    public int[] chaseAnims;
    public int[] attackAnims;

    // ---- Reference to the owning screen/engine ----
    public static GameScreen host;

    public static int[] cooldowns;
    public static short[] sharedShortTable;
    public static short[] altShortTable;

    public int health;
    public int repeatCount;
    public int drawMode;
    public boolean dead;
    public boolean active;
    public int variant;
    public int nextAction;
    public int menuState;

    // ---- Position (8.8 fixed point) and projection ----
    public int posX;
    public int pathLength;
    public int posY;
    public int screenX;
    public int screenY;
    public int animBase;
    public int clock;
    public int renderHeading;
    public int combo;
    public int drawFlags;
    public int lives;
    public int scaleFactor;
    public int scaleBoost;
    public int statusFlags;
    public int decayRate;
    public int coins;

    // ---- Flags and misc ----
    public boolean specialUsed;
    public boolean giftPending;
    public boolean grantItemTwo;
    public boolean grantItemOne;
    public boolean grantItemFiftyFour;
    public boolean grantTimeBonus;
    public long feedbackCountdown;
    public int frameCode;
    public boolean longIdle;
    public long cooldown;
    public int pendingState;
    public int cameraHeight;

    // ---- Movement target ----
    public int targetX;
    public int targetY;
    public int pendingHeading;
    public int pendingX;
    public int pendingY;
    public int offsetX;
    public int homeX;
    public int homeY;
    public int elapsed;
    public long elapsedTime;

    // ---- State machine ----
    public int phase;
    public int moveSpeed;
    public boolean animating;
    public boolean dirty;
    public int currentArea;
    public int prevDir;
    public int activeIndex;
    public boolean dirty2;
    public int aggroLevel;
    public int animCode;
    public int animFrame;
    public int currentAction;
    public int actionId;
    public int actionSubState;
    public int sequenceIndex;
    public boolean disabled;
    public boolean flipActive;
    public long dialogTimer;
    public long levelTimeB;
    public boolean active2;
    public long giftCooldownEnd;

    // ---- Levels and their decay ----
    public int energyD;
    public int energyE;
    public long lastAttackTime;
    public int driftX;
    public int driftY;
    public int driftZ;
    public int driftW;
    public int driftV;
    public long lastDecayTime;
    public long deadline;

    // ---- Follow-up actions and selected object ----
    public int effectKind;
    public int bonusId;
    public int pendingSlot;
    public int usedItem;
    public int slotIndex;
    public int slotType;
    public int destX;
    public int destY;
    public int destLayer;
    public int destDir;
    public long blinkTime;
    public int chargeX;
    public int chargeY;
    public int chargeZ;

    public Actor(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9) {
        this(false, false, false, false, false, false, false, false, false);
    }

    public Actor(boolean flag0, boolean flag1, boolean flag2, boolean flag3) {
        this(false, false, false, false, false);
    }

    // ============================================================
    // walkTo - starts moving towards a point, going through a
    // transition point first when the target lies in another area.
    // ============================================================
    public final void walkTo(int x, int y, int heading, int speed, int area) {
        this.moveSpeed = speed;
        if (area != this.currentArea) {
            if (animCode != this.currentArea) {
                posX = TRANSITION_X[this.currentArea % 3 * 3 + area % 3] << 8;
                posY = 2560;
                moveTo(x, pathLength, y);
                prevDir = this.currentArea;
                this.currentArea = area;
                aggroLevel = GameScene.areaFrame(area);
                activeIndex = -1;
            } else {
                this.pendingX = x;
                this.pendingY = y;
                int action = TRANSITION_ACTIONS[this.currentArea % 3 * 3 + area % 3];
                prevDir = this.currentArea;
                activeIndex = area;
                moveTo(action, pathLength, 10);
            }
        } else {
            activeIndex = -1;
            moveTo(x, pathLength, y);
        }
        this.pendingHeading = heading;
    }

    // ============================================================
    // stepTowardTarget - moves one frame towards the target point.
    // Returns true once the final target has been reached.
    // ============================================================
    public final boolean stepTowardTarget(boolean arrive) {
        int step = (int) (GameScreen.frameTime * moveSpeed / 1000);
        int reach = step >> 8;
        if (ScoreFont.abs(reach) < 2) {
            reach = 2;
        }
        if (isWithinRadius(targetX, targetY, reach) && arrive) {
            clock = offsetX;
            if (activeIndex == -1) {
                posX = targetX << 8;
                posY = targetY << 8;
                if (pendingHeading != -1) {
                    clock = offsetX = pendingHeading;
                }
                pendingHeading = -1;
                return true;
            }
            // transition point reached, continue in the next area
            posX = TRANSITION_X[prevDir % 3 * 3 + activeIndex % 3] << 8;
            posY = 2560;
            moveTo(pendingX, 0, pendingY);
            currentArea = activeIndex;
            activeIndex = -1;
            return false;
        }
        if (sequenceIndex == 19 || sequenceIndex == 20 || sequenceIndex == 131 || sequenceIndex == 47 || actionId == 12) {
            int dx = (targetX << 8) - posX;
            int dy = (targetY << 8) - posY;
            if (step < 0) {
                offsetX = ScoreFont.angleOf(dy, -dx) & 0xff;
            } else {
                offsetX = ScoreFont.angleOf(-dy, dx) & 0xff;
            }
            clock = lerpAngle(offsetX, clock);
            posX += step * ScoreFont.cos(clock) >> 16;
            posY -= step * ScoreFont.sin(clock) >> 16;
        }
        return false;
    }

    // ============================================================
    // update - per-tick update, the central behavior method.
    // Calls updateState(), then drives the phase state machine.
    // ============================================================
    public final void update() {
        // Forget the selected object once it is no longer flagged
        if (slotIndex != -1 && (GameScene.cellGrid[slotType][slotIndex].stateFlags & 2) == 0) {
            slotIndex = -1;
        }
        // Long-idle flag
        if (!longIdle) {
            longIdle = (GameScene.idleTicks > 300000L);
        }
        // Periodic stat decay
        if (deadline <= GameScreen.gameTime) {
            deadline = GameScreen.gameTime + 30000;
            long dv = (GameScreen.gameTime - lastDecayTime) / 90;
            if (dv > 0L) {
                lastDecayTime = GameScreen.gameTime;
                chargeX = (int) (chargeX - (driftX * dv >> 16));
                chargeY = (int) (chargeY - (driftY * dv >> 16));
                chargeZ = (int) (chargeZ - (driftZ * dv >> 16));
                energyE = (int) (energyE - (driftV * dv >> 16));
                energyD = (int) (energyD - (driftW * dv >> 16));
                clampLevels();
            }
        }
        updateState();
        // Per-state tick
        stateSwitch:
        switch (phase) {
        case 0:
            if (stepEnvelope() == 1) {
                updateAction(actionSubState);
            }
            break;
        case 1: {
            short objX = 0;
            short objY = 0;
            boolean finished = stepEnvelope() == 1;
            if (activeIndex == -1) {
                if (actionId == 12) {
                    if (slotIndex != -1) {
                        objX = GameScene.cellGrid[slotType][slotIndex].spawnX;
                        objY = GameScene.cellGrid[slotType][slotIndex].spawnZ;
                        this.setOffset(objX, objY);
                        if (GameScene.cellGrid[slotType][slotIndex].typeId == 55 && finished) {
                            if (sequenceIndex == 20 && ScoreFont.randomBelow(10) < 3) {
                                this.queueNext(22);
                                this.nextAction = 20;
                            }
                        } else if (finished && sequenceIndex == 20 && ScoreFont.randomBelow(10) < 6) {
                            int pick = ScoreFont.randomBelow(3);
                            if (pick != 0) {
                                if (pick == 1) {
                                    this.queueNext(25);
                                } else {
                                    this.queueNext(22);
                                }
                            } else {
                                this.queueNext(104);
                            }
                            this.nextAction = 20;
                        }
                    }
                    if (isWithinRadius(objX, objY, 10)) {
                        // object in reach, advance sub-state
                        updateAction(actionSubState);
                        break;
                    }
                }

                if (actionId == 13) {
                    if (slotIndex != -1) {
                        short hitX = GameScene.cellGrid[slotType][slotIndex].hitX;
                        short hitY = GameScene.cellGrid[slotType][slotIndex].hitX;

                        // movement towards object
                        this.setOffset(hitX, hitY);
                        if (!isWithinRadius(hitX, hitY, 10)) {
                            if (stepTowardTarget(true)) {
                                statusFlags &= ~0x40;
                            }
                            break;
                        }
                        // object in reach, advance sub-state
                        updateAction(actionSubState);
                        break;
                    }
                    this.updateAction(1);
                    break;
                }
            }

            if (stepTowardTarget(true)) {
                this.updateAction(actionSubState);
            }
            break;
        }

        case 2:
            if (stepEnvelope() == 1) {
                if (currentArea != 5) {

                    int slot = -1;

                    if (actionId == 14) {

                        slot = GameScene.findSlot(27, 0);

                        if (this.usedItem != -15) {
                            if (this.usedItem != -16) {
                                if (this.usedItem != -17) {
                                    int item = this.usedItem;
                                    boolean lowNearSpirit = (32767 - chargeX) <= 10813 ? false : true;
                                    boolean lowFarSpirit = lowNearSpirit && (32767 - chargeX) <= 16383 ? true : false;
                                    chargeX += lookupWaveB(item);
                                    chargeZ += lookupWaveA(item);
                                    clampLevels();
                                    boolean stillLowSpirit = (32767 - chargeX) < 10813;

                                    dialogTimer = MainScreen.currentTime() + 30000;

                                    if ((lowFarSpirit & stillLowSpirit) != false) {
                                        applyPenalty();
                                    }

                                    if ((lowNearSpirit & stillLowSpirit) != false) {
                                        setDelayTimer(14);
                                    }
                                } else {
                                    this.scaleBoost = 81920;
                                    ((GameCanvas2) host).showFeedback(5, 1);
                                }
                            } else {
                                this.scaleBoost = 49152;
                                ((GameCanvas2) host).showFeedback(5, 1);
                            }
                        } else {
                            this.lives = 6;
                            ((GameCanvas2) host).showFeedback(5, 1);
                        }
                    }

                    if (actionId == 15) {
                        slot = GameScene.findSlot(28, 0);
                        adjustSpeed(pendingSlot);
                    }

                    if (slot != -1) {
                        GameScene.clearSelected(0, slot);
                    }

                    destX = (posX >> 8) + 32;
                    destY = posY >> 8;
                    this.startEffect(destX, destY, this.currentArea, -1, 37, 90);
                    break;
                }
                destX = (posX >> 8) - 32;
                destY = posY >> 8;
                this.startEffect(destX, destY, this.currentArea, -1, 37, 90);
                adjustSpeed(-1);
            }
            break;

        case 3:
            // rotate towards the wanted heading
            clock = lerpAngle(offsetX, clock);

            if (!hasFlags()) {
                int advanced = stepEnvelope();
                if (advanced != 1) {
                    if (advanced == 2 && !hasCurrent()) {
                        int next = scanForTarget();
                        if (next <= 1 && pickNote() != -1) {
                            next = setCurrent(24);
                        }
                        if (next != 1) {
                            updateAction(next);
                        }
                    }
                    break;
                }
                updateAction(actionSubState);
                break;
            }
            updateAction(1);
            break;

        case 5:
            if (!hasFlags()) {
                boolean finished = stepEnvelope() == 1;

                switch (actionId) {
                case 20:
                    if (this.slotIndex != -1 && dirty2
                            && (GameScene.cellGrid[slotType][slotIndex].category == 4
                                    || GameScene.cellGrid[slotType][slotIndex].category == 0 && GameScene.altMode)) {
                        if (feedbackCountdown != 0L) {
                            if (feedbackCountdown == 1L) {
                                ((GameCanvas2) host).clearFeedback(8);
                            }
                            feedbackCountdown -= 1L;
                            break;
                        }
                        ((GameCanvas2) host).showFeedback(8, 1);
                        feedbackCountdown = 30;
                    }
                    break;

                case 24:
                    // mark object in inventory-hand
                    if (this.slotIndex != -1) {
                        GameScene.cellGrid[slotType][slotIndex].stateFlags |= 0x10;
                    }
                    // fall through

                case 36:
                    // rotate towards the wanted heading
                    clock = lerpAngle(offsetX, clock);
                    break;

                case 34:
                    if (this.slotIndex != -1) {
                        GameScene.cellGrid[slotType][slotIndex].stateFlags &= ~0x4;
                        GameScene.cellGrid[slotType][slotIndex].stateFlags |= 0x8;
                        int row = this.slotType;
                        int col = this.slotIndex;

                        // set sprite coordinates to animation base
                        GameScene.cellGrid[row][col].midX = (short) GameScreen.animFrames[animBase + 3][13];
                        GameScene.cellGrid[row][col].midY = (short) GameScreen.animFrames[animBase + 4][13];

                        int bob = (int) (GameScreen.pausedTime >> 6) & 0xf;

                        switch (GameScene.cellGrid[slotType][slotIndex].category) {
                        case 20:
                            GameScene.cellGrid[slotType][slotIndex].midX += bob >> 1;
                            GameScene.cellGrid[slotType][slotIndex].midY += bob;
                            break;

                        case 22:
                        case 23:
                        case 24:
                            // centre on screen
                            GameScene.cellGrid[slotType][slotIndex].midX = (short) (GameScreen.screenWidth >> 1);
                            GameScene.cellGrid[slotType][slotIndex].midY = (short) (GameScreen.screenHeight >> 1);

                            // toggle flag 0x20 every 500 ms
                            if (GameScreen.pausedTime - blinkTime > 500) {
                                if ((GameScene.cellGrid[slotType][slotIndex].stateFlags & 0x20) != 0) {
                                    GameScene.cellGrid[slotType][slotIndex].stateFlags &= ~0x20;
                                } else {
                                    GameScene.cellGrid[slotType][slotIndex].stateFlags |= 0x20;
                                }

                                blinkTime = GameScreen.pausedTime;
                            }
                            break;

                        default:
                            GameScene.cellGrid[slotType][slotIndex].midX += 15 - bob;
                            break;
                        }
                    }
                    break;

                case 40:
                    if (menuState == 7) {
                        GameScene.dropEntry(this.slotIndex, this.slotType);
                    }

                    if (finished) {
                        updateAction(4);
                        adjustLeft(65, true);
                    }
                    break stateSwitch;

                case 41:
                    if (finished) {
                        if (dirty2 && (ScoreFont.randomBelow(8) == 0 || giftPending || grantItemTwo || grantItemOne
                                || grantItemFiftyFour || grantTimeBonus)) {
                            char[][] msgArgs = new char[2][];
                            msgArgs[0] = GameScreen.dogName;
                            int[] rewards = new int[4];
                            rewards[0] = 2;
                            rewards[1] = 1;
                            rewards[2] = 54;
                            rewards[3] = 58;

                            int reward = rewards[ScoreFont.randomBelow(rewards.length)];

                            if (grantItemTwo) {
                                reward = rewards[0];
                            } else if (grantItemOne) {
                                reward = rewards[1];
                            } else if (grantItemFiftyFour) {
                                reward = rewards[2];
                            } else if (grantTimeBonus) {
                                reward = rewards[3];
                            }

                            switch (reward) {
                            case 1:
                                if (GameScene.findTypeSlot(2, reward) == -1 && GameScene.findSlot(reward, 2) == -1) {
                                    GameScene.addEntry(2, 515, 7, 1, 20);
                                    msgArgs[1] = GameScreen.getLabelChars(190);
                                    break;
                                }
                                reward = -1;
                                break;

                            case 2:
                                if (GameScene.findTypeSlot(2, reward) == -1 && GameScene.findSlot(reward, 2) == -1) {
                                    GameScene.addEntry(2, 515, 7, 2, 8);
                                    msgArgs[1] = GameScreen.getLabelChars(189);
                                    break;
                                }
                                reward = -1;
                                break;

                            case 54:
                                if (GameScene.findTypeSlot(2, reward) == -1 && GameScene.findSlot(reward, 2) == -1) {
                                    GameScene.addEntry(2, 515, 7, 54, 25);
                                    msgArgs[1] = GameScreen.getLabelChars(183);
                                    break;
                                }
                                reward = -1;
                                break;

                            case 58:
                                GameScreen.timerLimit += 50;
                                msgArgs[1] = GameScreen.getLabelChars(184);
                                break;

                            default:
                                break;
                            }

                            if (reward != -1) {
                                MainScreen.enqueueMessage(182, msgArgs, "/pi.png");
                                ((GameCanvas2) host).showFeedback(5, 1);
                            }

                            grantTimeBonus = false;
                            grantItemFiftyFour = false;
                            grantItemOne = false;
                            grantItemTwo = false;
                        }

                        giftCooldownEnd = GameScreen.pausedTime + 60000L;
                        adjustLeft(65, true);
                        updateAction(4);
                    }
                    break stateSwitch;

                default:
                    break;
                }

                if (!finished && this.slotIndex != -1) {
                    break;
                }

                long ticksPassed;

                if (this.slotIndex != -1) {
                    ticksPassed = (GameScreen.pausedTime - GameScene.cellGrid[slotType][slotIndex].nextTickTime) / 1000;
                } else {
                    ticksPassed = 100;
                }

                switch (actionId) {
                case 16:
                case 17:
                case 18:
                case 38:
                    if (ticksPassed >= 0L && ticksPassed <= 20) {
                        GameScene.applyEffect(slotIndex, slotType, clock);
                        bonusId = 16;
                        updateAction(12);
                        break stateSwitch;
                    }
                    this.playFromTable(slotIndex, slotType);
                    updateAction(2);
                    break stateSwitch;

                case 19:
                    if (ticksPassed >= 0L && ticksPassed <= 20) {
                        GameScene.applyEffect(slotIndex, slotType, clock);
                        bonusId = 19;
                        updateAction(12);
                        break stateSwitch;
                    }
                    playFromTable(slotIndex, slotType);
                    updateAction(2);
                    break stateSwitch;

                case 20:
                    if (ticksPassed >= 0L && ticksPassed <= 20) {
                        if (sequenceIndex == 31 && ScoreFont.randomBelow(10) < 5) {
                            int pick = ScoreFont.randomBelow(3);
                            if (pick != 0) {
                                if (pick != 1) {
                                    this.queueNext(42);
                                } else {
                                    this.queueNext(25);
                                }
                            } else {
                                this.queueNext(104);
                            }
                            this.nextAction = 31;
                            break stateSwitch;
                        }
                        this.queueNext(31);
                        break stateSwitch;
                    }
                    playFromTable(slotIndex, slotType);
                    GameScene.dropEntry(slotIndex, slotType);
                    updateAction(4);
                    break stateSwitch;

                case 24:
                    if (ticksPassed >= 0L && ticksPassed <= 20) {
                        this.queueNext(38);
                        break stateSwitch;
                    }
                    playFromTable(slotIndex, slotType);
                    if (this.slotIndex != -1) {
                        GameScene.cellGrid[slotType][slotIndex].stateFlags &= ~0x10;
                    }
                    updateAction(4);
                    break stateSwitch;

                case 34: {
                    if (ticksPassed >= 0L && ticksPassed <= 20 || this.slotIndex == -1) {
                        if (this.slotIndex != -1) {
                            this.queueNext(39);
                            break stateSwitch;
                        }
                        break;
                    }
                    byte typeId = GameScene.cellGrid[slotType][slotIndex].typeId;
                    adjustRight(typeId, false);
                    GameScene.cellGrid[slotType][slotIndex].stateFlags &= ~8;
                    GameScene.cellGrid[slotType][slotIndex].stateFlags |= 4;
                    GameScene.dropEntry(slotIndex, slotType);
                    updateAction(4);
                    if (typeId == 46) {
                        this.queueNext(24);
                    }
                    if (typeId == 30) {
                        this.queueNext(102);
                    }
                    if (typeId == 67) {
                        this.queueNext(29);
                        specialUsed = true;
                    }
                    if (typeId == 68) {
                        this.queueNext(28);
                        specialUsed = true;
                    }
                    if (typeId == 69) {
                        this.queueNext(22);
                        specialUsed = true;
                    }
                    break stateSwitch;
                }

                case 36:
                    if (ticksPassed >= 0L && ticksPassed <= 20) {
                        switch (ScoreFont.randomBelow(10)) {
                        case 4:
                            this.queueNext(171);
                            break;
                        default:
                            this.queueNext(116);
                            break;
                        }
                        break stateSwitch;
                    }
                    playFromTable(slotIndex, slotType);
                    updateAction(4);
                    break stateSwitch;

                default:
                    break;
                }

                updateAction(actionSubState);
                break;
            }
            playFromTable(this.slotIndex, this.slotType);
            updateAction(1);
            break;

        case 6:
            if (stepEnvelope() == 1) {
                switch (actionId) {
                case 21:
                    if (this.disabled) {
                        this.disabled = false;
                        this.dialogTimer = 0L;

                        // check for tower entry
                        boolean nearTower;
                        if (this.active2) {
                            int dx = (posX >> 8) - 140;
                            int dy = (posY >> 8) - 210;
                            nearTower = dx * dx + dy * dy <= 256;
                        } else {
                            nearTower = false;
                        }

                        int xOff;
                        int yOff;
                        if (!nearTower) {
                            int aheadX = (posX >> 8) - ((36 * ScoreFont.cos(clock)) >> 16);
                            int aheadY = (posY >> 8) + ((36 * ScoreFont.sin(clock)) >> 16);

                            // clamp to spawn area borders
                            xOff = ScoreFont.clamp(aheadX, 80, 192);
                            yOff = ScoreFont.clamp(aheadY, 64, 200);
                            advanceStage(false);
                        } else {
                            yOff = 210;
                            xOff = 140;
                            advanceStage(true);
                        }

                        GameScene.spawnEntry(this.currentArea, 49, xOff, 0, yOff, 7, GameScreen.pausedTime);

                        // show tutorial message once
                        if (animFrame == 1 && !MainScreen.tipShownB) {
                            MainScreen.enqueueMessage(129, null, "/pi.png");
                            MainScreen.tipShownB = true;
                        }
                    }
                    break;

                case 22:
                    flipActive = false;
                    levelTimeB = 0L;
                    break;

                default:
                    break;
                }

                this.queueNext(16);
                updateAction(2);
            }
            break;

        case 7: {
            int anim;
            if (ScoreFont.randomBelow(2) != 0) {
                anim = 161;
            } else {
                anim = 34;
            }

            // rotate towards the wanted heading
            clock = lerpAngle(offsetX, clock);

            switch (sequenceIndex) {
            case 32:
            case 33:
                if ((this.statusFlags & 0x200) == 0 && (this.statusFlags & 0x400) == 0) {
                    break;
                }
                this.bonusId = 1;
                this.queueNext(anim);
                setHighlight(5, false);
                setHighlight(6, false);
                break stateSwitch;
            default:
                break;
            }

            if (stepEnvelope() == 1) {
                switch (sequenceIndex) {
                case 32:
                    this.queueNext(33);
                    setHighlight(5, true);
                    setHighlight(6, true);
                    break;

                case 33:
                    if (!longIdle && MainScreen.currentTime() - lastAttackTime > 30000) {
                        int next = pickRandomAction();
                        if (this.bonusId != 8 && next != 1) {
                            this.bonusId = next;
                            this.queueNext(anim);
                            setHighlight(5, false);
                            setHighlight(6, false);
                        }
                    }
                    break;

                default:
                    updateAction(this.bonusId);
                    break;
                }
            }
            break;
        }

        case 8:
            if (stepEnvelope() == 1) {
                if (this.sequenceIndex == 28) {
                    adjustRight(66, true);
                    this.queueNext(29);
                    break;
                }

                destX = this.homeX;
                destY = this.homeY;
                destLayer = 7;
                destDir = this.animCode;
                this.effectKind = 11;
                this.bonusId = 3;
                this.currentAction = 29;
                updateAction(4);
            }
            break;

        case 9:
            if (!hasFlags()) {
                // circle around the centre at a time-based rate
                this.elapsed = (int) (this.elapsed + 92 * (GameScreen.pausedTime - GameScreen.lastGameTime) / 1000);
                this.elapsed &= 0xff;

                this.setOffset(128 + ((40 * ScoreFont.cos(this.elapsed)) >> 16), 128 + ((40 * ScoreFont.sin(this.elapsed)) >> 16));

                stepTowardTarget(false);

                if (stepEnvelope() == 1 && MainScreen.currentTime() - this.elapsedTime > 20) {
                    adjustLeft(62, false);
                    updateAction(2);
                }
                break;
            }
            updateAction(1);
            break;

        case 10: {
            this.currentArea = this.animCode;
            this.prevDir = this.currentArea;
            this.aggroLevel = this.animFrame;
            boolean completed = stepEnvelope() == 1 ? true : false;

            if (completed != false) {
                switch (this.actionId) {
                case 25:
                    this.queueNext(36);
                    this.actionId = 26;
                    break;

                case 27:
                    if (disabled && active2) {
                        handleMove(21, 4);
                        break;
                    }
                    performAction(2, 1, 17);
                    break;

                default:
                    break;
                }
            }

            int xOff;
            int yOff;
            if (disabled && active2 && currentArea == 0) {
                xOff = 140;
                yOff = 210;
            } else {
                xOff = this.homeX;
                yOff = this.homeY;
            }

            // interpolate towards target position
            int nx = xOff - (posX >> 8);
            int ny = yOff - (posY >> 8);

            if (ScoreFont.abs(nx) < 16) {
                posX = xOff << 8;
            } else {
                posX += nx >> 4 << 8;
            }

            if (ScoreFont.abs(ny) >= 16) {
                posY += ny >> 4 << 8;
                break;
            }
            posY = yOff << 8;
            break;
        }

        case 11:
            if (stepEnvelope() == 1) {
                if (!GameScene.actionHeld) {
                    if (actionId == 30) {
                        switch (sequenceIndex) {
                        case 27:
                        case 40:
                            this.queueNext(151);
                            break stateSwitch;
                        default:
                            break;
                        }
                    }

                    if (actionId == 30) {
                        adjustTurn(2);
                    }
                    if (actionId == 29) {
                        adjustTurn(1);
                    }
                    if (actionId == 28) {
                        adjustTurn(0);
                    }

                    this.updateAction(2);
                    break;
                }
                switch (actionId) {
                case 28:
                    this.queueNext(23);
                    break;
                case 29:
                    this.queueNext(24);
                    break;
                case 30:
                    switch (sequenceIndex) {
                    case 27:
                        this.queueNext(40);
                        break;
                    case 28:
                        this.queueNext(27);
                        break;
                    default:
                        break;
                    }
                    break;
                default:
                    break;
                }
            }
            break;

        case 99:
            if (stepEnvelope() != 1 && 0 == 0) {
                break;
            }

            switch (ScoreFont.randomBelow(4)) {
            case 1:
                this.queueNext(21);
                break;
            case 2:
                this.queueNext(25);
                break;
            case 3:
                this.queueNext(22);
                break;
            default:
                this.queueNext(17);
                break;
            }
            break;

        case 101:
            stepEnvelope();
            break;

        case 102:
            if (stepEnvelope() == 1) {
                updateAction(1);
            }
            // falls through to the default reset
        default:
            updateAction(0);
            break;

        case 103:
            clock = lerpAngle(offsetX, clock);
            if (stepEnvelope() == 1) {
                GameScreen.world.finish();
            }
            break;
        }

        GameScene.updateSprite(posX >> 8, posY >> 8, currentArea);

        // ---- set screen position ----
        if (animating) {
            screenX = GameScene.projectX(posX >> 8, posY >> 8);
            screenY = GameScene.projectY(posX >> 8, this.pathLength, posY >> 8);
            cameraHeight = GameScene.projectSize((int) ((long) scaleFactor * scaleBoost >> 16), posY >> 8);
            cameraHeight = ScoreFont.clamp(cameraHeight, 20480, 65536);
            renderHeading = clock;
        } else {
            screenX = posX >> 8;
            screenY = posY;
            renderHeading = clock;
        }

        this.dirty2 = this.animCode == this.currentArea;

        GameScene.updateAllSprites();

        if (dirty2 || dirty) {
            applyPose(screenX, screenY, posY, renderHeading, combo, cameraHeight);
        }
    }
}
