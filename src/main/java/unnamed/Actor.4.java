package unnamed;

// Actor behaviour: the per-tick update that decides what the actor does, stepping through
// scripted actions, reacting to pending events and scanning for a target.
public final class Actor
{
    public static final byte[] emptyBytes = new byte[]{1, 6, 7, -1, -1, -1, -1, -1, -121, -1, -1, -1, -1, -1, -1, -1};
    public static final int[][] SCRIPTS;
    public static final int[] TIMING_TABLE;
    public int[] angles;
    public int[] chaseAnims;
    public int[] attackAnims;
    public int[] heights;
    public int[] colorValues;
    public static int[] cooldowns;
    public static short[] altShortTable;
    private long expireTime;
    private int currentIndex;
    private int patternLength;
    public int health;
    public int colCount;
    public int repeatCount;
    public int pathLength;
    public int animBase;
    public int pickedAction;
    public int pickedDuration;
    public long idleResetTime;
    public int queueSize;
    public int[] actionWeights;
    public int[] actionTargets;
    public int[] actionDurations;
    public int statusFlags;
    public int savedIndex;
    public long lastSeenTime;
    public int comboCount;
    public boolean burning;
    public boolean pendingDrop;
    public int animId;
    public int homeX;
    public int homeY;
    public int phase;
    public long lastActionTime2;
    public boolean animating;
    public int currentArea;
    public boolean dirty2;
    public int animFrame;
    public int frameTarget;
    public int aggroLevel;
    public int currentAction;
    public int actionId;
    public int actionSubState;
    public boolean disabled;
    public boolean summonReady;
    public int progressLevel;
    public long lastAttackTime;
    public int animCode;
    public int pendingAction;
    public int bonusId;
    public int slotIndex;
    public int slotType;
    public int behaviourFlags;
    public int destX;
    public int destY;
    public int destLayer;
    public int destDir;
    public long[] lastEventTimes;
    public byte[] eventTypes;
    public int[] eventLevels;
    public int[] activeEvents;
    public int count;
    
    public final void updateAction(int action)
    {
        boolean resumed = false;
        if((this.statusFlags & 1024) == 0)
        {
            if((this.statusFlags & 768) != 0)
                switch(this.actionId)
                {
                case 2:
                case 3:
                case 12:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 24:
                case 31:
                case 32:
                case 34:
                case 35:
                case 36:
                case 38:
                case 40:
                case 41:
                    long elapsed = (GameScreen.pausedTime - this.lastSeenTime) / 1000L;
                    if(elapsed < 0L || elapsed > 30L)
                    {
                        this.statusFlags &= -833;
                        break;
                    }
                    if((this.statusFlags & 512) == 0)
                        this.destDir = this.currentArea;
                    else
                    {
                        this.destDir = this.savedIndex;
                        this.statusFlags |= 64;
                    }

                    resumed = true;
                    this.statusFlags &= -769;
                    this.destX = this.homeX;
                    this.destY = this.homeY;
                }

            if(!resumed)
            {
                if(action == 1)
                    switch(this.actionId)
                    {
                    case 4:
                    case 6:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 37:
                    case 42:
                        if(this.pendingAction == 0)
                            if(ScoreFont.randomBelow(10) >= 3)
                                action = 10;
                            else
                                action = 11;
                        else
                            action = this.animCode;
                        boolean needsScript = false;
                        switch(action)
                        {
                        case 2:
                        case 3:
                        case 32:
                        case 90:
                            needsScript = true;
                        }

                        if(needsScript && this.hasCurrent())
                            action = this.pickScriptAction();
                        break;

                    default:
                        if(!this.hasCurrent())
                        {
                            action = this.scanForTarget();
                            if(action == 1)
                                action = this.pickRandomAction();
                        } else
                            action = this.pickScriptAction();
                    }
                else if(action == 90)
                    if(!this.hasCurrent())
                        action = 1;
                    else
                        action = this.pickScriptAction();
            } else
            {
                this.animCode = 11;
                this.pendingAction = 3;
                action = 4;
            }
        } else
        {
            if((this.behaviourFlags & 1792) == 512)
                action = GameScene.game.setCurrent(18);
            else
                action = GameScene.game.setCurrent(17);

            this.statusFlags &= -1025;
        }

        if(!GameScreen.world.isLocked() || action == 11)
            if(this.phase != 103)
                switch(action)
                {
                case 2:
                case 3:
                case 32:
                    this.performAction(action, 1, this.currentAction);
                    break;

                case 4:
                case 6:
                    this.queueNext(0);
                    this.setViewSize(action, 1);
                    this.setPhase(0);
                    break;

                default:
                    break;

                case 8:
                    GameScene.dropEntry(this.slotIndex, this.slotType);
                    this.queueNext(32);
                    this.lastAttackTime = MainScreen.updateFrame();
                    this.animId = 149;
                    this.setViewSize(action, 8);
                    this.setPhase(7);
                    break;

                case 10:
                case 11:
                case 12:
                case 13:
                case 37:
                case 42:
                    int stage;
                    if(this.pendingAction == 0)
                    {
                        boolean searching = true;
                        int range = this.currentArea != 0 ? 10 : 7;

                        // pick random destinations until one is free and on the map
                        while(searching)
                        {
                            int pick = ScoreFont.randomBelow(range);
                            this.destX = spriteData[pick][0];
                            this.destY = spriteData[pick][1];
                            if(!this.isWithinRadius(this.destX, this.destY, 32))
                                searching = false;
                            if(this.destY < 0)
                            {
                                searching = true;
                            }
                        }

                        this.destDir = this.currentArea;
                        stage = 3;
                    } else
                    {
                        stage = this.pendingAction;
                        this.pendingAction = 0;
                    }
                    this.startEffect(this.destX, this.destY, this.destDir, this.destLayer, action, stage);
                    this.destLayer = -1;
                    break;

                case 16:
                case 17:
                case 18:
                case 19:
                case 38:
                    this.handleAttack(action, 1);
                    break;

                case 20:
                case 24:
                case 34:
                case 36:
                case 39:
                    this.handleAttack(action, 4);
                    break;

                case 21:
                case 22:
                    this.handleMove(action, 4);
                    break;

                case 23:
                    int slot = GameScene.findSlot(34, 3);
                    if(slot != -1 && (GameScene.cellGrid[3][slot].stateFlags & 2) != 0)
                    {
                        switch(action)
                        {
                        case 23:
                            this.queueNext(28);
                        }

                        this.setViewSize(action, 4);
                        this.setPhase(8);
                    } else
                        this.performAction(2, 1, 17);
                    break;

                case 31:
                    this.beginRound(3);
                }
    }
    
    public final int pickScriptAction()
    {
        int action = 3;
        if(this.expireTime == -1L || this.expireTime <= MainScreen.updateFrame())
        {
            if(this.patternLength >= SCRIPTS[this.currentIndex].length)
            {
                this.destX = this.homeX;
                this.destY = this.homeY;
                this.destLayer = -1;
                this.animCode = 10;
                this.pendingAction = 3;
                this.currentIndex = -1;
                return 4;
            } else
            {
                if(this.currentIndex >= 0)
                {
                    int interrupts = SCRIPTS[this.currentIndex][1];
                    int interruptAction;
                    Item item;
                    if(interrupts != 0)
                    {
                        if((interrupts & 1) == 0 || this.animFrame != 0 || !GameScene.findItem(27, 0).isSelected())
                        {
                            if((interrupts & 2) != 0 && this.animFrame == 0 && GameScene.findItem(28, 0).isSelected())
                                interruptAction = 7;
                            else if((interrupts & 4) != 0 && this.animFrame == 0 && GameScene.findFlagged(2) != -1)
                                interruptAction = 19;
                            else
                                interruptAction = -1;
                        } else
                            interruptAction = 6;
                    } else
                        interruptAction = -1;

                    if(interruptAction != -1)
                        return this.setCurrent(interruptAction);
                    int step = SCRIPTS[this.currentIndex][this.patternLength];
                    if(step <= 0)
                    {
                        int scriptTarget = SCRIPTS[this.currentIndex][0];
                        this.pendingAction = 90;
                        if(step == -4)
                        {
                            this.setTarget(0, 140, 160, 85);
                            this.animCode = 10;
                            action = 4;
                        }

                        if(step == -3)
                        {
                            this.setTarget(0, 90, 100, 199);
                            this.animCode = 10;
                            action = 4;
                        }

                        if(step == -5)
                        {
                            this.setTarget(2, 160, 145, 96);
                            this.animCode = 10;
                            action = 4;
                        }

                        if(step == -1)
                        {
                            this.tryAssign(scriptTarget, -1, -1, -1);
                            this.animCode = 10;
                            action = 4;
                        }

                        if(step == -29)
                        {
                            this.setTarget(5, 200, 256, 96);
                            action = 4;
                            this.animCode = 11;
                        }

                        if(step == -30)
                        {
                            this.setTarget(3, 64, 160, 110);
                            this.animCode = 11;
                            action = 4;
                        }

                        if(step == -16)
                        {
                            this.destX = this.homeX;
                            this.destY = this.homeY;
                            this.destLayer = 14;
                            this.destDir = this.frameTarget;
                            this.animCode = 42;
                            action = 4;
                            this.pendingAction = 3;
                        }

                        if(step == -6)
                        {
                            this.destX = this.homeX;
                            this.destY = this.homeY;
                            this.destLayer = 21;
                            this.destDir = this.frameTarget;
                            this.animCode = 11;
                            this.pendingAction = 3;
                            action = 4;
                        }

                        if(step == -10)
                        {
                            this.destX = 160;
                            this.destY = this.homeY;
                            action = 4;
                            this.destLayer = 0;
                            this.destDir = this.frameTarget;
                            this.animCode = 11;
                        }

                        if(step == -7)
                        {
                            if(this.currentArea == this.frameTarget)
                            {
                                this.setDelayTimer(-1);
                                this.queueNext(17);
                                this.setPhase(103);
                                this.animId = 248;
                                GameScreen.world.notifyArrival(this.behaviourFlags);
                            } else
                            {
                                this.currentIndex = -1;
                                this.actionSubState = 1;
                                this.pendingAction = 0;
                            }
                        }

                        if(step == -14)
                        {
                            this.destX = this.homeX - 10;
                            this.destY = this.homeY + 20;
                            this.destLayer = -1;
                            this.destDir = this.frameTarget;
                            this.animCode = 10;
                            action = 4;
                        }

                        if(step == -15)
                        {
                            this.destX = this.homeX;
                            this.destY = this.homeY;
                            this.destLayer = -1;
                            this.destDir = this.frameTarget;
                            this.animCode = 11;
                            action = 4;
                        }

                        if(step == -11)
                        {
                            GameScreen.world.advance();
                            int anySlot = GameScene.findAnySlot(36);
                            if(anySlot != -1)
                                GameScene.setPosition(5, anySlot, 3);
                        }

                        if(step == -9)
                        {
                            this.pendingAction = 2;
                            if(GameScreen.world.queuedAction == -1)
                            {
                                action = this.prepareMode(GameScreen.world.nextAction());
                                this.updateLength();
                            } else
                            {
                                GameScreen.world.acceptQueued();
                                action = this.prepareMode(GameScreen.world.queuedAction);
                            }
                        }

                        if(step == -12)
                        {
                            this.animCode = 90;
                            this.expireTime = GameScreen.world.delayFor(-2) + MainScreen.updateFrame();
                            action = this.prepareMode(17);
                        }

                        if(step == -8)
                        {
                            int flaggedSlot = GameScene.findFlagged(2);
                            if(flaggedSlot != -1)
                            {
                                byte type = GameScene.cellGrid[2][flaggedSlot].typeId;
                                if(this.tryAssign(type, 2, -1, -1))
                                {
                                    this.slotIndex = flaggedSlot;
                                    this.slotType = 2;
                                    this.updateLength();
                                    action = this.selectAnimation(type);
                                }
                            }
                        }

                        if(step == -27)
                        {
                            this.animCode = 11;
                            int note = this.pickNote();
                            if(note != -1)
                                action = note;
                        }

                        if(step == -28)
                        {
                            int roll = ScoreFont.randomBelow(3);
                            switch(roll)
                            {
                            case 0:
                                action = this.prepareMode(105);
                                break;

                            case 1:
                                action = this.prepareMode(25);
                                break;

                            case 2:
                                action = this.prepareMode(21);
                                break;

                            case 3:
                                action = this.prepareMode(22);
                            }
                        }

                        if(step == -2)
                        {
                            action = 0;
                            int nextPhase = 101;
                            item = GameScene.findItem(scriptTarget, this.currentArea);
                            if(item != null)
                            {
                                switch(scriptTarget)
                                {
                                case 27:
                                    item.copyStateTo(this);
                                    nextPhase = 2;
                                    if(this.bonusId != 13)
                                        this.queueNext(this.heights[ScoreFont.randomBelow(this.heights.length)]);
                                    else
                                        this.queueNext(59);
                                    action = 14;
                                    break;
                                case 28:
                                case 40:
                                    if(scriptTarget == 28)
                                        item.copyStateTo(this);
                                    this.queueNext(this.colorValues[ScoreFont.randomBelow(this.colorValues.length)]);
                                    nextPhase = 2;
                                    action = 15;
                                }
                            }

                            this.setViewSize(action, 4);
                            this.setPhase(nextPhase);
                        }

                        if(step == -18)
                        {
                            this.animCode = 10;
                            this.pendingAction = 3;
                            action = 31;
                            this.beginRound(3);
                        }

                        if(step == -19)
                        {
                            action = 31;
                            this.animCode = 42;
                            this.pendingAction = 3;
                            this.beginRound(3);
                        }

                        if(step == -23)
                        {
                            int roll = ScoreFont.randomBelow(3);
                            switch(roll)
                            {
                            case 0:
                                action = this.prepareMode(24);
                                break;

                            case 1:
                                action = this.prepareMode(23);
                                break;

                            default:
                                step = -13;
                            }
                        }

                        if(step == -24)
                        {
                            int roll = ScoreFont.randomBelow(3);
                            switch(roll)
                            {
                            case 0:
                                action = this.prepareMode(29);
                                break;

                            case 1:
                                action = this.prepareMode(23);
                                break;

                            default:
                                action = this.prepareMode(169);
                            }
                        }

                        if(step == -13)
                        {
                            action = 31;
                            this.animCode = 11;
                            this.pendingAction = 3;
                            this.beginRound(3);
                        }

                        if(step == -21)
                        {
                            int roll = ScoreFont.randomBelow(2);
                            if(roll != 0)
                                action = this.prepareMode(25);
                            else
                                action = this.prepareMode(105);
                        }

                        if(step == -31)
                        {
                            int roll = ScoreFont.randomBelow(2);
                            if(roll != 0)
                                action = this.prepareMode(26);
                            else
                                action = this.prepareMode(186);
                        }

                        if(step == -32)
                        {
                            int roll = ScoreFont.randomBelow(2);
                            if(roll == 0)
                                action = this.prepareMode(186);
                            else
                                action = this.prepareMode(107);
                        }

                        if(step == -22)
                        {
                            int roll = ScoreFont.randomBelow(2);
                            if(roll != 0)
                                action = this.prepareMode(42);
                            else
                                action = this.prepareMode(105);
                        }

                        if(step == -17)
                        {
                            int roll = ScoreFont.randomBelow(2);
                            if(roll == 0)
                                action = this.prepareMode(105);
                            else
                                action = this.prepareMode(42);
                        }

                        if(step == -33)
                        {
                            int roll = ScoreFont.randomBelow(2);
                            if(roll == 0)
                                action = this.prepareMode(106);
                            else
                                action = this.prepareMode(154);
                        }

                        if(step == -34)
                        {
                            int roll = ScoreFont.randomBelow(2);
                            if(roll != 0)
                                action = this.prepareMode(38);
                            else
                                action = this.prepareMode(165);
                        }

                        if(step == -35)
                        {
                            int roll = ScoreFont.randomBelow(2);
                            if(roll != 0)
                                action = this.prepareMode(105);
                            else
                                action = this.prepareMode(183);
                        }

                        if(step == -20)
                        {
                            this.destDir = this.frameTarget;
                            this.animCode = 10;
                            item = GameScene.findItem(49, this.currentArea);
                            this.destX = this.homeX;
                            this.destY = this.homeY;
                            action = 4;
                            if(item != null)
                            {
                                this.destLayer = 199;
                                this.destX = item.spawnX + 20;
                                this.destY = item.spawnZ;
                            }
                        }

                        if(step == -25 && (this.progressLevel < 5 || this.aggroLevel != 0))
                        {
                            this.setDelayTimer(-1);
                            this.handleMove(21, 4);
                            action = 21;
                        }

                        if(step == -26)
                        {
                            this.handleMove(22, 4);
                            action = 22;
                        }
                    } else
                    {
                        // positive steps hold the action in the low byte; 0x200 marks it as waiting for the scene
                        int code = step & 255;
                        if((step & 512) != 0)
                        {
                            if(!GameScene.isReady())
                            {
                                this.pendingAction = 90;
                                action = 3;
                            } else
                                this.prepareMode(code);
                        } else
                            action = this.prepareMode(code);
                    }

                    ++this.patternLength;
                }

                return action;
            }
        } else
        {
            this.pendingAction = 90;
            action = 3;
            return action;
        }
    }
    
    public final int pickRandomAction()
    {
        this.statusFlags &= -65;
        if(!this.disabled)
        {
            for(int index = 0; index < this.count; ++index)
            {
                int event = this.activeEvents[index];
                byte type = this.eventTypes[event];
                if(cooldowns[type] <= (int)(MainScreen.updateFrame() - this.lastEventTimes[event]))
                {
                    this.lastEventTimes[event] = MainScreen.updateFrame();
                    int strength = 32767 - this.eventLevels[event];
                    switch(type)
                    {
                    case 1:
                        if(this.animFrame != 0)
                            break;
                        if(strength <= 21626)
                        {
                            if(strength <= 16383)
                            {
                                if(strength <= 10813)
                                    break;
                                return this.setCurrent(0);
                            }
                            this.setDelayTimer(15);
                            return this.setCurrent(1);
                        }
                        this.setDelayTimer(16);
                        return this.setCurrent(2);

                    case 2:
                        if(this.animFrame != 0)
                            break;
                        if(strength <= 21626)
                        {
                            if(strength <= 16383)
                            {
                                if(strength <= 10813)
                                    break;
                                return this.setCurrent(3);
                            }
                            this.setDelayTimer(12);
                            return this.setCurrent(4);
                        }
                        this.setDelayTimer(13);
                        return this.setCurrent(5);

                    case 3:
                        if(this.animFrame != 0)
                            break;
                        if(strength <= 21626)
                        {
                            if(strength <= 16383)
                            {
                                if(strength <= 10813)
                                    break;
                                return this.setCurrent(11);
                            }
                            this.setDelayTimer(18);
                            return this.setCurrent(12);
                        }
                        this.setDelayTimer(19);
                        return this.setCurrent(13);

                    case 4:
                        if(this.animFrame != 0)
                            break;
                        if(strength <= 21626)
                        {
                            if(strength <= 16383)
                            {
                                if(strength <= 10813)
                                    break;
                                if(GameScene.countMatching(49, this.currentArea) <= 0)
                                    return this.setCurrent(14);
                                return this.setCurrent(20);
                            }
                            this.setDelayTimer(24);
                            if(GameScene.countMatching(49, this.currentArea) <= 0)
                                return this.setCurrent(15);
                            return this.setCurrent(21);
                        }
                        this.setDelayTimer(25);
                        return this.setCurrent(16);

                    case 5:
                        if(this.animFrame != 0)
                            break;
                        if(strength <= 21626)
                        {
                            if(strength <= 16383)
                            {
                                if(strength <= 10813)
                                    break;
                                return this.setCurrent(8);
                            }
                            this.setDelayTimer(21);
                            return this.setCurrent(9);
                        }
                        this.setDelayTimer(22);
                        return this.setCurrent(10);
                    }
                }
            }

            if(this.pickNote() == -1)
            {
                if(this.summonReady && this.aggroLevel == 1 && !GameScene.isMatchReady(3, 34))
                    return this.setCurrent(26);
                if(this.phase == 3 || this.phase == 7)
                {
                    if(this.pendingDrop)
                    {
                        this.pendingDrop = false;
                        this.currentAction = 15;
                        return 8;
                    }

                    long idleSeconds = (GameScreen.pausedTime - this.lastActionTime2) / 1000L;
                    int idleLimit = 10 + ScoreFont.randomBelow(10);
                    if(this.idleResetTime < MainScreen.updateFrame())
                    {
                        this.comboCount = 0;
                        this.idleResetTime = MainScreen.updateFrame() + 60000L;
                        return this.setCurrent(23);
                    }
                    if(idleSeconds > idleLimit)
                        return 4;
                    if(this.comboCount < 0)
                    {
                        switch(this.actionId)
                        {
                        case 2:
                            this.currentAction = this.chaseAnims[ScoreFont.randomBelow(this.chaseAnims.length)];
                            this.comboCount = 1 + ScoreFont.randomBelow(3);
                            return 2;

                        case 32:
                            this.currentAction = this.attackAnims[ScoreFont.randomBelow(this.attackAnims.length)];
                            this.comboCount = 1 + ScoreFont.randomBelow(3);
                            return 32;

                        default:
                            this.currentAction = this.angles[ScoreFont.randomBelow(this.angles.length)];
                            this.comboCount = 1 + ScoreFont.randomBelow(2);
                            return 3;
                        }
                    }
                    if(this.comboCount <= 0)
                    {
                        this.comboCount = -1;
                        this.queueSize = 0;
                        switch(this.actionId)
                        {
                        case 32:
                            this.addSample(224, 60, 27, 32);
                            this.addSample(80, 40, 25, 2);
                            this.addSample(144, 40, 24, 2);
                            this.addSample(160, 40, 26, 2);
                            this.addSample(224, 40, 22, 3);
                            this.addSample(144, 40, 43, 3);
                            this.addSample(160, 40, 42, 3);
                            this.addSample(144, 40, 160, 32);
                            this.addSample(144, 40, 175, 32);
                            this.addSample(144, 40, 176, 32);
                            break;

                        default:
                            if(this.animFrame == 1)
                                this.addSample(160, 100, 105, 31);
                            this.addSample(112, 40, 2, 32);
                            this.addSample(32, 40, 52, 3);
                            this.addSample(96, 40, 25, 2);
                            this.addSample(144, 40, 24, 2);
                            this.addSample(160, 40, 26, 2);
                            this.addSample(224, 40, 22, 3);
                            this.addSample(144, 40, 43, 3);
                            this.addSample(160, 40, 42, 3);
                        }

                        int totalWeight = 0;

                        for(int slot = 0; slot < this.queueSize; ++slot)
                            totalWeight += this.actionWeights[slot];

                        // weighted random choice among the queued actions
                        int picked = -1;
                        if(totalWeight > 0)
                        {
                            int roll = ScoreFont.randomBelow(totalWeight);
                            int accumulated = 0;

                            for(int slot = 0; slot < this.queueSize; ++slot)
                            {
                                accumulated += this.actionWeights[slot];
                                if(roll < accumulated)
                                {
                                    picked = slot;
                                    this.pickedAction = this.actionTargets[slot];
                                    this.pickedDuration = this.actionDurations[slot];
                                    break;
                                }
                            }
                        }

                        if(picked != -1)
                        {
                            this.currentAction = this.pickedAction;
                            return this.pickedDuration;
                        }
                    } else
                    {
                        switch(this.actionId)
                        {
                        case 2:
                            this.queueNext(this.chaseAnims[ScoreFont.randomBelow(this.chaseAnims.length)]);
                            break;

                        case 32:
                            this.queueNext(this.attackAnims[ScoreFont.randomBelow(this.attackAnims.length)]);
                            break;

                        default:
                            this.queueNext(this.angles[ScoreFont.randomBelow(this.angles.length)]);
                        }
                        --this.comboCount;
                    }
                }
                return 1;
            }
            return this.setCurrent(24);
        } else
        {
            this.setDelayTimer(26);
            return this.setCurrent(22);
        }
    }
    
    public final int scanForTarget()
    {
        for(int index = 0; index < this.count; ++index)
        {
            int event = this.activeEvents[index];
            byte type = this.eventTypes[event];
            int strength = 32767 - this.eventLevels[event];

            switch(type)
            {
            case 1:
                if(this.animFrame == 0 && strength > 10813)
                {
                    Item item = GameScene.findItem(27, 0);
                    if(item != null && item.isSelected())
                        return this.setCurrent(6);
                }
                break;

            case 2:
                if(this.animFrame == 0 && strength > 10813)
                {
                    Item item = GameScene.findItem(28, 0);
                    if(item != null && item.isSelected())
                        return this.setCurrent(7);
                }

                if(this.animFrame == 1 && strength > 10813)
                {
                    Item item = GameScene.findItem(40, 5);
                    if(item != null && item.isSelected())
                        return this.setCurrent(25);
                }
                break;

            case 3:
                if(strength > 10813 && this.pickNote() != -1)
                    return this.setCurrent(24);
                break;

            default:
                break;
            }
        }

        return 1;
    }
    
}
