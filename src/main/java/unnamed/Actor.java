/*
 * Models one animated actor that walks between map areas, keeps five levels that drift down over
 * time, and chooses what to do from scripts, from its needs and from flagged scene objects. Each
 * tick, update() decays the levels, ranks the needs in updateState, and advances the current
 * animation step through stepEnvelope, loadStep and queueNext. It then runs the branch of its
 * phase switch; a finished phase calls updateAction, which takes its choice from pickScriptAction,
 * pickRandomAction, scanForTarget or pickNote and starts it through startEffect and walkTo,
 * handleAttack, handleMove or performAction. After that, update() projects the position, and
 * applyPose fills this actor's rows of GameScreen.animFrames, which drawActor reads to paint
 * filled circles. allocBuffers must run before any posing or drawing, reset() seeds the event
 * order, and the static tables and the GameScene and GameScreen arrays are shared by every actor.
 */
package unnamed;
import javax.microedition.lcdui.Graphics;

/**
 * No instance field has an initializer; the constructor chain, reset() and resetState() give the
 * fields their starting values, and the static tables are shared by every Actor.
 */
public final class Actor {

	/**
	 * triggerCue reads this table with the cue index masked to its low four bits: -1 means no cue,
	 * an entry with bit 7 clear is an effect number for playEffect, and an entry with bit 7 set
	 * stores its low seven bits in menuState.
	 */
	public static final byte[] emptyBytes = new byte[]{1,6,7,-1,-1,-1,-1,-1,-121,-1,-1,-1,-1,-1,-1,-1};
	/**
	 * queueNext reads this as rows of five: the leaving type of the current sequence picks the row
	 * and the entering type of the requested one picks the column; -1 means switch directly, any
	 * other entry is the number of a sequence played first.
	 */
	public static final byte[] emptyByteBuffer = new byte[]{-1,1,1,3,13,4,-1,5,6,4,7,8,-1,9,9,10,11,12,-1,10,14,1,1,3,-1};
    /**
     * Each row is one script for setCurrent and pickScriptAction. Element 0 is the item type used
     * by the -1 and -2 steps, and element 1 holds interrupt bits: 1, 2 and 4 test for selected
     * items or flagged objects, and 8 stops setCurrent from replacing the script. Elements from
     * index 2 on are steps: a positive step plays the sequence in its low byte, with bit 0x200
     * tying it to GameScene.isReady(), and zero or a negative step is a command handled in
     * pickScriptAction. A row such as {0, 0, 5} plays sequence 5 and, on the next call, ends with
     * a walk home.
     */
    public static final int[][] SCRIPTS = {
        {0, 0, 1}, {0, 0, 2}, {0, 0, 3}, {0, 0, 4}, {0, 0, 5}, {0, 0, 6}, {27, 0, -1, -2}, {28, 0, -1, -2},
        {0, 0, 9}, {0, 0, 10}, {0, 0, 11}, {0, 0, 12}, {0, 0, 13}, {0, 0, 14}, {0, 0, 15}, {0, 0, 16},
        {0, 0, 17}, {0, 0, -30, -7}, {0, 0, -30, -7}, {0, 0, 20}, {0, 0, 21}, {0, 0, 22}, {0, 0, -25}, {0, 0, 24},
        {0, 0, -27}, {40, 0, -1, -2}, {0, 0, 27}, {0, 0, 28}, {0, 0, 29}, {0, 0, 30}, {0, 0, 31}, {0, 0, 32},
        {0, 0, 33}, {0, 0, 34}, {0, 0, 35}, {0, 0, 36}, {0, 0, 37}, {0, 0, 38}, {0, 0, 39}, {0, 0, 40},
        {0, 0, 41}, {0, 0, 42}, {0, 0, 43}, {0, 0, 44}, {0, 0, 45}, {0, 0, 46}, {0, 0, 47}, {0, 0, 48},
        {0, 0, 49}, {0, 0, 50}, {0, 0, 51}, {0, 0, 52}, {0, 0, 53}, {0, 0, 54}, {0, 0, 55}, {0, 0, 56},
        {0, 0, 57}, {0, 0, 58}, {0, 0, 59}, {0, 0, 60}, {0, 0, 61}, {0, 0, 62}, {0, 0, 63}, {0, 0, 64}
    };
    public static final int[] directionTableA = {};
    public static final int[] TIMING_TABLE = {};
    public int[] angles;
    public int[] chaseAnims;
    public int[] attackAnims;
    public int[] heights;
    public int[] colorValues;
    /**
     * Assigned by the eight-argument constructor from AppMidlet.getGameScreen(); because it is
     * static, the last Actor built decides which screen receives playEffect and clearFeedback.
     */
    public static GameScreen host;
    /**
     * Candidate destinations for the random walk in updateAction: entry [pick][0] is x and
     * [pick][1] is y. Only the first 7 entries are drawn from in area 0 and the first 10
     * elsewhere, and an entry with a negative y makes the search draw again.
     */
    public static short[][] spriteData = {
        decodeShortArray(27,
                "\2\50\50\2\120\74\2\170\50\2\240\74\2\310\50\2\74\132\2\144\120\2\214\132\2\264\120\2\170\106"),
        decodeShortArray(15,
                "\2\50\50\2\120\74\2\170\50\2\240\74\2\310\50\2\74\132\2\144\120\2\214\132\2\264\120\2\170\106"),
        decodeShortArray(9,
                "\2\50\50\2\120\74\2\170\50\2\240\74\2\310\50\2\74\132\2\144\120\2\214\132\2\264\120\2\170\106"),
        decodeShortArray(21,
                "\2\50\50\2\120\74\2\170\50\2\240\74\2\310\50\2\74\132\2\144\120\2\214\132\2\264\120\2\170\106"),
        decodeShortArray(18,
                "\2\50\50\2\120\74\2\170\50\2\240\74\2\310\50\2\74\132\2\144\120\2\214\132\2\264\120\2\170\106"),
        decodeShortArray(0,
                "\2\50\50\2\120\74\2\170\50\2\240\74\2\310\50\2\74\132\2\144\120\2\214\132\2\264\120\2\170\106"),
        decodeShortArray(3,
                "\2\50\50\2\120\74\2\170\50\2\240\74\2\310\50\2\74\132\2\144\120\2\214\132\2\264\120\2\170\106"),
        decodeShortArray(24,
                "\2\50\50\2\120\74\2\170\50\2\240\74\2\310\50\2\74\132\2\144\120\2\214\132\2\264\120\2\170\106"),
        decodeShortArray(6,
                "\2\50\50\2\120\74\2\170\50\2\240\74\2\310\50\2\74\132\2\144\120\2\214\132\2\264\120\2\170\106"),
        decodeShortArray(12,
                "\2\50\50\2\120\74\2\170\50\2\240\74\2\310\50\2\74\132\2\144\120\2\214\132\2\264\120\2\170\106")
    };

    /**
     * Minimum gap, in MainScreen.updateFrame() units, between two checks of the same event slot in
     * pickRandomAction, indexed by the event type that addEvent stores (1 to 5).
     */
    public static int[] cooldowns = {20000, 20000, 20000, 20000, 20000, 20000};

    // what each item (by type) does to the needs: sharedShortTable for lookupWaveB, altShortTable for lookupWaveA
    public static short[] sharedShortTable = {
        8191, 8191, 8191, 8191, 8191, 8191, 8191, 8191, 8191, 8191, 8191, 8191,
        8191, 8191, 8191, 8191, 8191, 8191, 8191, 8191, 8191, 8191, 8191, 8191,
        8191, 8191, 8191, 8191, 8191, 8191, 8191, 8191, 8191, 8191, 8191, 8191,
        8191, 8191, 8191, 8191, 8191, 8191, 8191, 8191, 8191, 8191, 8191, 8191,
        8191, 8191, 8191, 8191, 8191, 8191, 8191, 8191, 8191, 8191, 8191, 8191,
        8191, 8191, 8191, 8191, 8191, 8191, 8191, 8191, 8191, 8191, 8191
    };
    public static short[] altShortTable = {
        2730, 2730, 2730, 2730, 2730, 2730, 2730, 2730, 2730, 2730, 2730, 2730,
        2730, 2730, 2730, 2730, 2730, 2730, 2730, 2730, 2730, 2730, 2730, 2730,
        2730, 2730, 2730, 2730, 2730, 2730, 2730, 2730, 2730, 2730, 2730, 2730,
        2730, 2730, 2730, 2730, 2730, 2730, 2730, 2730, 2730, 2730, 2730, 2730,
        2730, 2730, 2730, 2730, 2730, 2730, 2730, 2730, 2730, 2730, 2730, 2730,
        2730, 2730, 2730, 2730, 2730, 2730, 2730, 2730, 2730, 2730, 2730
    };

    private long lastTickTime;

    /**
     * cacheA and cacheB each hold one decoded key pose, tileCount joints times x, y and z, for
     * getCachedTable; allocBuffers creates them.
     */
    private int[] cacheA;

    private int[] cacheB;

    /**
     * Row of SCRIPTS that is running, or -1 when none is; hasCurrent tests it, and
     * pickScriptAction reads steps from it.
     */
    private int currentIndex;

    /**
     * Per-actor copy of GameScreen.frameIndexes. In each of the first spriteCount entries the low
     * byte is a joint index, and 0 draws nothing. A value above 255 instead names, through its
     * upper bits, a slot holding a count followed by that many joint indices drawn together.
     * applyPose reorders these entries by depth.
     */
    private int[] drawOrder;

    /**
     * Index of the next step in SCRIPTS[currentIndex]; setCurrent starts it at 2, past the two
     * header elements, and updateLength jumps it to the last step.
     */
    private int patternLength;

    /**
     * cachedKeyA and cachedKeyB name the frame code and key index held in cacheB, while lastFrame
     * and lastKeyB name those held in cacheA; the constructor sets all four to -1 so the first
     * lookup misses.
     */
    private int cachedKeyB;

    private int lastKeyB;

    private int lastFrame;

    private int cachedKeyA;

    /**
     * idleCounter is the end position of the current step and rangeSize its span, both with 16
     * fractional bits as loadStep sets them; stepEnvelope moves combo towards idleCounter and
     * pulls it back by rangeSize when it passes.
     */
    public int idleCounter;
    public int rangeSize;

    /**
     * Cue marker position within the step (the event byte shifted left by 16), or -1 for none;
     * while dead is true, stepEnvelope fires triggerCue(colCount) once combo reaches it.
     */
    public int health;

    public int colCount;
    public boolean dead;

    /**
     * Loop bit (0x40) of the loaded step; when it is set, stepEnvelope returns 2 right after
     * loading that step.
     */
    public boolean dirty3;

    /**
     * repeatCount is the number of plays left for the step, taken from the low six bits of its
     * flag byte. nextAction is a sequence to queue once the transition now playing ends, or -1
     * when there is none.
     */
    public int repeatCount;
    public int nextAction;

    /**
     * Holds the low seven bits of a cue that has bit 7 set. stepEnvelope clears it at the start of
     * each call, so the value lasts for the rest of that tick only; phase 5 action 40 checks it
     * for 7.
     */
    public int menuState;

    /**
     * posX and posY are kept shifted left by 8, so x 128 is stored as 32768; pathLength is passed
     * unshifted to projectY and set from an object's spawnY.
     */
    public int posX;
    public int pathLength;
    public int posY;

    /**
     * Where the actor is drawn this tick: the projected point when dirty is set, otherwise the raw
     * position.
     */
    public int screenX;
    public int screenY;

    /**
     * First of the ten GameScreen.animFrames rows used by this actor, ten times the animation set
     * chosen in setMode. The relative rows used here are +3 x, +4 y, +5 depth, +6 parent joint, +7
     * size, +8 colour bits and +9 badge y offset.
     */
    public int animBase;
    public int baseFrame;

    /**
     * Heading handed to applyPose, copied from clock at the end of each update.
     */
    public int renderHeading;

    /**
     * combo is the position within the current step, with 16 fractional bits; applyPose uses its
     * upper 16 bits as the frame number. frameCode is the sprite set index from the step, and
     * defaultState is the palette used when lives is -1.
     */
    public int combo;
    public int frameCode;
    public int defaultState;

    /**
     * Palette override for drawActor; the constructor chain sets it to -1, which means
     * defaultState is used, and using item -15 sets it to 6.
     */
    public int lives;

    /**
     * decayRate is set by setMode. scaleFactor is multiplied by scaleBoost before the result is
     * passed to projectSize.
     */
    public int decayRate;
    public int scaleFactor;

    /**
     * Result of the weighted draw in pickRandomAction: pickedAction becomes currentAction and
     * pickedDuration is the action code returned.
     */
    public int pickedAction;
    public int pickedDuration;

    public long timeStamp;

    /**
     * Number of filled entries in the three arrays below, at most 12; it is reset to 0 before each
     * weighted draw.
     */
    public int queueSize;

    /**
     * Parallel arrays filled by addSample: the weight of each entry, its sequence and its action
     * code.
     */
    public int[] actionWeights;
    public int[] actionLimits;
    public int[] actionDurations;

    /**
     * Bit flags used here. 64 is set when a resume uses savedIndex and is cleared by
     * pickRandomAction and by the phase 1 arrival of action 13; while 64 is set, markDone does
     * nothing. 512 is set by markDone and 1024 by setMarker. Any of 256, 512 or 1024 makes
     * hasFlags true, and 512 or 1024 also makes phase 7 leave sequences 32 and 33.
     */
    public int statusFlags;
    /**
     * Area saved by markDone; updateAction uses it as destDir when it resumes with bit 512.
     */
    public int savedIndex;

    /**
     * GameScreen.paused when markDone ran; updateAction resumes only while (paused - lastSeenTime)
     * / 1000 is 0 to 30.
     */
    public long lastSeenTime;

    public int mode;

    public boolean burning;

    public boolean pending;
    public boolean blocked;

    public boolean locked;
    public boolean selected;
    public boolean hidden;

    public long cooldown;

    public int coins;
    public int rate;

    public boolean ready;
    public int auxValue;
    public int auxCount;

    /**
     * targetId is the code stored by setDelayTimer, or -1. elapsedTime is the paused time 3000
     * units ahead for a code, or the current time for -1; phase 9 also compares updateFrame()
     * against it.
     */
    public int targetId;
    public long elapsedTime;

    public int groupIndex;
    public int cameraHeight;

    public int slotX;

    public int moveCount;
    public int anchorX;
    public int anchorY;
    public int pendingX;
    public int pendingY;
    public int pendingState;

    public int offsetX;
    public int offsetY;

    public int animId;

    /**
     * Point the actor returns to, (128, 80) after reset(); walks home and phase 10 use it.
     */
    public int homeX;
    public int homeY;
    /**
     * Angle, 0 to 255, of the circle walked in phase 9; beginRound resets it to 0.
     */
    public int elapsed;

    public long lastActionTime;
    /**
     * Current case of the switch in update(); change it through setPhase so that lastActionTime2
     * is stamped.
     */
    public int phase;
    /**
     * paused time of the last real phase change; pickRandomAction measures the idle limit from it.
     */
    public long lastActionTime2;

    public int modeIndex;

    public boolean active;

    /**
     * Current heading, on the 0 to 255 turn that lerpAngle wraps; stepTowardTarget moves along it,
     * and applyPose receives it through renderHeading.
     */
    public int clock;

    /**
     * When true, update() projects the position through GameScene; when false, the raw position is
     * used as the screen position (startAnim clears it).
     */
    public boolean dirty;

    /**
     * Makes update() build the pose and drawActor draw the actor even when it is outside the
     * frameTarget area.
     */
    public boolean animating;

    /**
     * Area the actor is in; walkTo and stepTowardTarget change it, and area % 3 indexes the
     * transition tables.
     */
    public int currentArea;

    /**
     * prevDir is the area being left during a transition, and activeIndex is the area still to
     * enter, or -1 when no transition is pending. dirty2 is recomputed each tick as frameTarget ==
     * currentArea.
     */
    public int prevDir;
    public int activeIndex;
    public boolean dirty2;

    /**
     * animFrame 0 enables the need-driven scripts and the scans of groups 0 to 2, while 1 moves
     * pickNote to groups 3 to 5 and adds a weighted sample. frameTarget is the area compared with
     * currentArea for visibility. aggroLevel comes from GameScene.tierOfLevel on an area change,
     * and from animFrame in phase 10.
     */
    public int animFrame;
    public int frameTarget;
    public int frameOffset;
    public int aggroLevel;

    /**
     * Sequence passed as the key argument when updateAction hands actions 2, 3 and 32 to
     * performAction.
     */
    public int currentAction;

    /**
     * actionId is the current action code and actionSubState the action passed to updateAction
     * when the phase finishes; both are set through setViewSize. sequenceIndex and stepCount track
     * the sequence and step loaded by loadStep.
     */
    public int actionId;
    public int actionSubState;
    public int sequenceIndex;
    public int stepCount;
    /**
     * Set by updateState once dialogTimer passes. While it is set, pickRandomAction chooses script
     * 22, and phase 6 action 21 clears it when it places an item.
     */
    public boolean disabled;
    public boolean waiting;
    public long dialogTimer;
    public long levelTimeB;
    /**
     * Sum of GameScene.countMatching(49, area) over areas 0 to 2, refreshed by each updateState.
     */
    public int energyTotal;
    public boolean active2;

    /**
     * Shared by two uses. In the combo cycle of pickRandomAction, a negative value asks for a new
     * combo, 0 asks for a weighted draw and a positive value counts the animations still to queue.
     * advanceStage also uses it to count a run of successful drops.
     */
    public int comboCount;
    public long comboTime;
    public int energyLevel;
    public int energyLimit;

    public long lastAttackTime;

    /**
     * Decay rates after reset(): each is its base number shifted left by 16 and divided by
     * refWidth / 2. So driftX = (110 << 16) / 480 = 15018, which removes 110 / 480 from chargeX
     * per 90 units of game time.
     */
    public int driftX;
    public int driftY;
    public int driftZ;
    public int driftW;
    public int driftV;

    /**
     * centerOffset is the point startLevel draws with randomRange(32, 208); addSample weighs each
     * hint by its distance from it.
     */
    public int refWidth;
    public int centerOffset;

    /**
     * Game time up to which decay has been applied.
     */
    public long lastDecayTime;

    public long decayTimer;

    /**
     * Five rows of 40 percentages, one row per level in the order chargeX, chargeY, chargeZ,
     * energyE, energyD; the last element of each row is the newest.
     */
    public int[] history;

    /**
     * Game time of the next decay check in update(); each check moves it 30000 ahead.
     */
    public long deadline;

    /**
     * animCode is the walk action started when updateAction meets action 1 with something pending.
     * pendingAction is the action, or walk stage, to run after that walk: 0 means none and 90
     * means return to the script.
     */
    public int animCode;

    public int pendingAction;
    public int baseAction;

    /**
     * Action that phase 7 passes to updateAction when its exit sequence ends; phase 5 also records
     * the attack action in it before it switches to action 12.
     */
    public int bonusId;

    /**
     * Index into GameScene.cellGrid[slotType] of the object being handled, or -1; update() forgets
     * it once the object's state bit 2 clears.
     */
    public int slotIndex;

    public int slotType;
    /**
     * Key passed to setMarker; when its bits 1792 equal 512, updateAction picks script 18 instead
     * of 17.
     */
    public int flagsB;
    /**
     * Walk request built by pickScriptAction, tryAssign and setTarget: destX and destY give the
     * point, destDir the area, and destLayer the arrival heading, with -1 keeping the current
     * heading.
     */
    public int destX;
    public int destY;
    public int destLayer;
    public int destDir;
    /**
     * Slot and group found by the last pickNote, -1 when none.
     */
    public int bestIndex;
    public int bestGroup;
    public long lastActionTime3;
    /**
     * Parallel event arrays filled by addEvent: eventIds holds the type, countsA the level and
     * countsB its weighted need. countsC lists the slots in order of need after updateState, and
     * lastEventTimes stamps each slot's last check in pickRandomAction.
     */
    public long[] lastEventTimes;
    public byte[] eventIds;
    public int[] countsA;
    public int[] countsB;
    public int[] countsC;
    /**
     * Number of filled event slots, at most 6.
     */
    public int count;
    /**
     * Three of the five levels, each 0 to 32767; the need of a level is 32767 minus its value.
     */
    public int chargeX;
    public int chargeY;
    public int chargeZ;

    public static final byte[] CODE_TABLE = {1, 6, 7, -1, -1, -1, -1, -1, -121, -1, -1, -1, -1, -1, -1, -1};
    /**
     * Both tables are indexed by fromArea % 3 * 3 + toArea % 3 and give the x of a crossing point,
     * which is reached at y 10.
     */
    public static final int[] TRANSITION_ACTIONS = new int[9];
    public static final int[] TRANSITION_X = {128, 16, 224, 224, 128, 16, 16, 224, 128};

    // ---- Per-element delays and animation-slot tables ----

    // ---- Reference to the owning screen/engine ----
    public int drawMode;
    public int variant;

    // ---- Position (8.8 fixed point) and projection ----
    public int drawFlags;
    /**
     * Multiplier with 16 fractional bits, applied to scaleFactor before projectSize; items -16 and
     * -17 set it to 49152 and 81920, which are 0.75 and 1.25.
     */
    public int scaleBoost;

    // ---- Flags and misc ----
    public boolean specialUsed;
    /**
     * Any of these flags makes the gift at the end of phase 5 action 41 certain. The four grant
     * flags also decide which reward is given, and all four are cleared after a gift attempt.
     */
    public boolean giftPending;
    public boolean grantItemTwo;
    public boolean grantItemOne;
    public boolean grantItemFiftyFour;
    public boolean grantTimeBonus;
    /**
     * Ticks left before phase 5 action 20 plays effect 8 again; it restarts at 30 after each play.
     */
    public long feedbackCountdown;
    /**
     * Latches true once GameScene.idleTicks exceeds 300000, and from then on blocks the new need
     * pick in phase 7 sequence 33.
     */
    public boolean longIdle;

    // ---- Movement target ----
    public int targetX;
    public int targetY;
    /**
     * Heading applied on final arrival, or -1 to keep the heading of the walk.
     */
    public int pendingHeading;

    // ---- State machine ----
    public int moveSpeed;
    public boolean flipActive;
    public long giftCooldownEnd;

    // ---- Levels and their decay ----
    public int energyD;
    /**
     * energyE and energyD (declared above) are the other two levels, with the same range as
     * chargeX; energyE drifts with driftV and energyD with driftW.
     */
    public int energyE;

    // ---- Follow-up actions and selected object ----
    public int effectKind;
    /**
     * Item index passed to adjustSpeed when action 15 is used up in phase 2.
     */
    public int pendingSlot;
    /**
     * Item used by action 14: -15, -16 and -17 have fixed effects, and any other value goes
     * through lookupWaveB and lookupWaveA.
     */
    public int usedItem;
    /**
     * paused time of the last toggle of bit 0x20 on a held object of category 22 to 24.
     */
    public long blinkTime;

    /**
     * Chains straight to the empty nine-argument constructor, so an Actor built this way gets none
     * of the groups set by the other constructors: no arrays, lives 0, scale fields 0, and host
     * not assigned.
     */
    public Actor(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9) {
        this(false, false, false, false, false, false, false, false, false);
    }

    /**
     * Runs the chain from the five-argument constructor on, so lives becomes -1, the cache keys -1
     * and the scale fields 65536, but destLayer and the arrays stay unset.
     */
    public Actor(boolean flag0, boolean flag1, boolean flag2, boolean flag3) {
        this(false, false, false, false, false);
    }

    // ============================================================
    // walkTo - starts moving towards a point, going through a
    // transition point first when the target lies in another area.
    // ============================================================
    public final void walkTo(int x, int y, int heading, int speed, int area) {
        // walkTo takes (x, y, heading, speed, area); startEffect passes the arrival heading in its
        // argument named speed.
        this.moveSpeed = speed;
        // A different area takes one of two routes, chosen by whether the actor is in
        // frameTarget's area, the one dirty2 shows. An actor outside it is placed at once at the
        // crossing point of the new area and walks on from there. One inside it first walks to the
        // exit point, and activeIndex keeps the new area for stepTowardTarget.
        if (area != this.currentArea) {
            if (frameTarget != this.currentArea) {
                // Example: from area 1 to area 2 the index is 1 * 3 + 2 = 5 and TRANSITION_X[5] is
                // 16, so posX becomes 16 << 8 = 4096; posY 2560 is y 10.
                posX = TRANSITION_X[this.currentArea % 3 * 3 + area % 3] << 8;
                posY = 2560;
                setAnchor(x, pathLength, y);
                prevDir = this.currentArea;
                this.currentArea = area;
                aggroLevel = GameScene.tierOfLevel(area);
                // -1 tells stepTowardTarget that the coming arrival is final.
                activeIndex = -1;
            } else {
                this.pendingX = x;
                this.pendingY = y;
                int action = TRANSITION_ACTIONS[this.currentArea % 3 * 3 + area % 3];
                prevDir = this.currentArea;
                activeIndex = area;
                setAnchor(action, pathLength, 10);
            }
        } else {
            activeIndex = -1;
            setAnchor(x, pathLength, y);
        }
        // Kept until the final arrival, where stepTowardTarget applies it and sets it back to -1.
        this.pendingHeading = heading;
    }

    // ============================================================
    // stepTowardTarget - moves one frame towards the target point.
    // Returns true once the final target has been reached.
    // ============================================================
    public final boolean stepTowardTarget(boolean arrive) {
        // Speed is scaled by the frame time: with moveSpeed 15360 and deltaTime 50, step is 768
        // and reach is 3. reach is raised to 2 whenever its magnitude is smaller, so slow walks
        // can still finish.
        int step = (int) (GameScreen.deltaTime * moveSpeed / 1000);
        int reach = step >> 8;
        if (ScoreFont.abs(reach) < 2) {
            reach = 2;
        }
        // Arrival means lying strictly within reach of the pending point. With arrive false, as in
        // phase 9, the actor never snaps and only keeps following.
        if (addColor(pendingX, pendingY, reach) && arrive) {
            // The heading stays the walk heading (offsetX) unless a pending heading was requested.
            clock = offsetX;
            if (activeIndex == -1) {
                posX = pendingX << 8;
                posY = pendingY << 8;
                if (pendingHeading != -1) {
                    clock = offsetX = pendingHeading;
                }
                pendingHeading = -1;
                return true;
            }
            // transition point reached, continue in the next area
            posX = TRANSITION_X[prevDir % 3 * 3 + activeIndex % 3] << 8;
            posY = 2560;
            // The second leg aims at pendingX and pendingY inside the new area; setAnchor keeps
            // the actor in phase 1.
            setAnchor(pendingX, 0, pendingY);
            currentArea = activeIndex;
            activeIndex = -1;
            return false;
        }
        // The actor only moves while one of the walking sequences plays (19, 20, 47 and 131 are
        // the ones startEffect queues) or during action 12; otherwise the call only tests for
        // arrival.
        if (sequenceIndex == 19 || sequenceIndex == 20 || sequenceIndex == 131 || sequenceIndex == 47 || actionId == 12) {
            int dx = (pendingX << 8) - posX;
            int dy = (pendingY << 8) - posY;
            // For a negative step the arguments to approxAngle are swapped and negated, and the
            // negative step is then applied along that heading.
            if (step < 0) {
                offsetX = ScoreFont.approxAngle(dy, -dx) & 0xff;
            } else {
                offsetX = ScoreFont.approxAngle(-dy, dx) & 0xff;
            }
            // lerpAngle turns clock by at most 21 units per tick towards the new heading, so a
            // long turn takes several frames.
            clock = lerpAngle(offsetX, clock);
            // y is subtracted, so a positive sin term moves the actor towards smaller y.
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
            // The check runs at most once per 30000 units of game time, but the amount covers the
            // whole gap since lastDecayTime. A gap of 30000 gives dv = 333, and driftX = 15018
            // then removes 15018 * 333 >> 16 = 76 from chargeX.
            deadline = GameScreen.gameTime + 30000;
            long dv = (GameScreen.gameTime - lastDecayTime) / 90;
            if (dv > 0L) {
                // lastDecayTime only moves when at least one 90-unit step has passed, so a short
                // gap is carried over rather than lost.
                lastDecayTime = GameScreen.gameTime;
                chargeX = (int) (chargeX - (driftX * dv >> 16));
                chargeY = (int) (chargeY - (driftY * dv >> 16));
                chargeZ = (int) (chargeZ - (driftZ * dv >> 16));
                energyE = (int) (energyE - (driftV * dv >> 16));
                energyD = (int) (energyD - (driftW * dv >> 16));
                clampLevels();
            }
        }
        // updateState ranks the needs before the phase logic, so scanForTarget and
        // pickRandomAction see this tick's order.
        updateState();
        // Per-state tick
        stateSwitch:
        switch (phase) {
        // Phase 0 waits for the sequence to end and then runs the action stored in actionSubState.
        case 0:
            if (stepEnvelope() == 1) {
                updateAction(actionSubState);
            }
            break;
        // Phase 1 is walking. Actions 12 and 13 follow the selected object's position each tick,
        // and every other action walks to pendingX and pendingY. Arrival runs actionSubState,
        // which is the stage handed to startEffect.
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
                        // For object type 55 only sequence 20 is interrupted, when randomBelow(10)
                        // returns less than 3; other objects are interrupted below 6, by one of
                        // three sequences. Setting nextAction to 20 makes stepEnvelope go back to
                        // sequence 20 afterwards.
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
                    if (addColor(objX, objY, 10)) {
                        // object in reach, advance sub-state
                        updateAction(actionSubState);
                        break;
                    }
                }

                if (actionId == 13) {
                    if (slotIndex != -1) {
                        short hitX = GameScene.cellGrid[slotType][slotIndex].hitX;
                        short hitY = GameScene.cellGrid[slotType][slotIndex].hitY;

                        // movement towards object
                        this.setOffset(hitX, hitY);
                        // Within 10 of the object's hit point the walk ends. Otherwise
                        // stepTowardTarget keeps going, and its final arrival clears status bit
                        // 64.
                        if (!addColor(hitX, hitY, 10)) {
                            if (stepTowardTarget(true)) {
                                statusFlags &= ~0x40;
                            }
                            break;
                        }
                        // object in reach, advance sub-state
                        updateAction(actionSubState);
                        break;
                    }
                    // Action 13 without a selected object gives up and asks updateAction for a new
                    // choice.
                    this.updateAction(1);
                    break;
                }
            }

            if (stepTowardTarget(true)) {
                this.updateAction(actionSubState);
            }
            break;
        }

        // Phase 2 uses up an item once its sequence ends, then walks 32 to the right with effect
        // 37. Effect 37 gives a negative speed, and stage 90 makes arrival call updateAction(90),
        // which continues the running script. In area 5 no item is used; the actor steps left
        // instead and adjustSpeed(-1) applies built-in entry 0.
        case 2:
            if (stepEnvelope() == 1) {
                if (currentArea != 5) {

                    int slot = -1;

                    if (actionId == 14) {

                        // The slot of item 27 in group 0 (item 28 for action 15) is cleared after
                        // use.
                        slot = GameScene.findSlot(27, 0);

                        if (this.usedItem != -15) {
                            if (this.usedItem != -16) {
                                if (this.usedItem != -17) {
                                    int item = this.usedItem;
                                    // The need is 32767 - chargeX. lowNearSpirit means it was
                                    // above 10813, lowFarSpirit that it was also at most 16383,
                                    // and stillLowSpirit that the item brought it under 10813.
                                    // Example: chargeX 18021 gives need 14746, so both of the
                                    // first two are true; an item worth 8191 leaves need 6555, so
                                    // applyPenalty runs and delay timer 14 starts.
                                    boolean lowNearSpirit = (32767 - chargeX) <= 10813 ? false : true;
                                    boolean lowFarSpirit = lowNearSpirit && (32767 - chargeX) <= 16383 ? true : false;
                                    chargeX += lookupWaveB(item);
                                    chargeZ += lookupWaveA(item);
                                    clampLevels();
                                    boolean stillLowSpirit = (32767 - chargeX) < 10813;

                                    // Once this time passes, updateState sets disabled, which
                                    // later leads to the drop in phase 6.
                                    dialogTimer = MainScreen.updateFrame() + 30000;

                                    if ((lowFarSpirit & stillLowSpirit) != false) {
                                        applyPenalty();
                                    }

                                    if ((lowNearSpirit & stillLowSpirit) != false) {
                                        setDelayTimer(14);
                                    }
                                } else {
                                    // Items -17 and -16 change scaleBoost and so the projected
                                    // size; item -15 switches drawActor to palette 6.
                                    this.scaleBoost = 81920;
                                    host.playEffect(5, 1);
                                }
                            } else {
                                this.scaleBoost = 49152;
                                host.playEffect(5, 1);
                            }
                        } else {
                            this.lives = 6;
                            host.playEffect(5, 1);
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

        // Phase 3 plays a standing sequence while turning towards offsetX. Pending status flags go
        // to updateAction(1) at once. Otherwise a finished sequence runs actionSubState, and a
        // loop point (stepEnvelope returning 2) with no script running looks for a target or a
        // flagged object.
        case 3:
            // rotate towards the wanted heading
            clock = lerpAngle(offsetX, clock);

            if (!hasFlags()) {
                int advanced = stepEnvelope();
                if (advanced != 1) {
                    if (advanced == 2 && !hasCurrent()) {
                        int next = scanForTarget();
                        // A scan result of 1 or less counts as nothing found, and a flagged object
                        // then starts script 24.
                        if (next <= 1 && pickNote() != -1) {
                            next = setCurrent(24);
                        }
                        // No call is made for 1, so the standing loop just continues.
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

        // Phase 5 works on the selected object. The first switch runs every tick for the current
        // action. The code after it runs only when the sequence has finished or there is no
        // object, and it decides from how long ago the object's nextTickTime passed whether the
        // action goes on or ends.
        case 5:
            if (!hasFlags()) {
                boolean finished = stepEnvelope() == 1;

                switch (actionId) {
                case 20:
                    // With a visible actor and an object of category 4 (or 0 in altMode), action
                    // 20 replays effect 8 every 31 ticks and clears it on the tick before each
                    // replay.
                    if (this.slotIndex != -1 && dirty2
                            && (GameScene.cellGrid[slotType][slotIndex].category == 4
                                    || GameScene.cellGrid[slotType][slotIndex].category == 0 && GameScene.altMode)) {
                        if (feedbackCountdown != 0L) {
                            if (feedbackCountdown == 1L) {
                                host.clearFeedback(8);
                            }
                            feedbackCountdown -= 1L;
                            break;
                        }
                        host.playEffect(8, 1);
                        feedbackCountdown = 30;
                    }
                    break;

                case 24:
                    // mark object in inventory-hand
                    if (this.slotIndex != -1) {
                        // Bit 0x10 marks the object as held; action 24 clears it when it ends.
                        GameScene.cellGrid[slotType][slotIndex].stateFlags |= 0x10;
                    }
                    // fall through

                case 36:
                    // rotate towards the wanted heading
                    clock = lerpAngle(offsetX, clock);
                    break;

                case 34:
                    if (this.slotIndex != -1) {
                        // Action 34 moves the object from bit 0x4 to bit 0x8 and pins it to the
                        // position of joint 13 of this actor's pose, so the object follows the
                        // animation.
                        GameScene.cellGrid[slotType][slotIndex].stateFlags &= ~0x4;
                        GameScene.cellGrid[slotType][slotIndex].stateFlags |= 0x8;
                        int row = this.slotType;
                        int col = this.slotIndex;

                        // set sprite coordinates to animation base
                        GameScene.cellGrid[row][col].offsetX = (short) GameScreen.animFrames[animBase + 3][13];
                        GameScene.cellGrid[row][col].offsetY = (short) GameScreen.animFrames[animBase + 4][13];

                        // bob is taken from bits 6 to 9 of GameScreen.paused: a value of 0 to 15
                        // that changes every 64 units and repeats every 1024.
                        int bob = (int) (GameScreen.paused >> 6) & 0xf;

                        switch (GameScene.cellGrid[slotType][slotIndex].category) {
                        case 20:
                            GameScene.cellGrid[slotType][slotIndex].offsetX += bob >> 1;
                            GameScene.cellGrid[slotType][slotIndex].offsetY += bob;
                            break;

                        case 22:
                        case 23:
                        case 24:
                            // centre on screen
                            GameScene.cellGrid[slotType][slotIndex].offsetX = (short) (GameScreen.screenWidth >> 1);
                            GameScene.cellGrid[slotType][slotIndex].offsetY = (short) (GameScreen.screenHeight >> 1);

                            // toggle flag 0x20 every 500 ms
                            if (GameScreen.paused - blinkTime > 500) {
                                if ((GameScene.cellGrid[slotType][slotIndex].stateFlags & 0x20) != 0) {
                                    GameScene.cellGrid[slotType][slotIndex].stateFlags &= ~0x20;
                                } else {
                                    GameScene.cellGrid[slotType][slotIndex].stateFlags |= 0x20;
                                }

                                blinkTime = GameScreen.paused;
                            }
                            break;

                        default:
                            // Other categories sway in x by 15 - bob, between 15 and 0.
                            GameScene.cellGrid[slotType][slotIndex].offsetX += 15 - bob;
                            break;
                        }
                    }
                    break;

                // menuState 7 comes from a cue fired during this tick's stepEnvelope, so the
                // object is dropped at that moment of the animation.
                case 40:
                    if (menuState == 7) {
                        GameScene.dropEntry(this.slotIndex, this.slotType);
                    }

                    if (finished) {
                        updateAction(4);
                        adjustLeft(65, true);
                    }
                    break stateSwitch;

                // A gift needs a visible actor and either randomBelow(8) returning 0 or one of the
                // forcing flags. The grant flags are tested in the order item 2, item 1, item 54,
                // time bonus, and replace the random reward.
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

                            // Items 1, 2 and 54 are only given when neither findTypeSlot nor
                            // findSlot finds one already in group 2; otherwise reward becomes -1,
                            // and no message or effect plays. Reward 58 adds 50 to secondsElapsed.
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
                                GameScreen.secondsElapsed += 50;
                                msgArgs[1] = GameScreen.getLabelChars(184);
                                break;

                            default:
                                break;
                            }

                            if (reward != -1) {
                                MainScreen.enqueueMessage(182, msgArgs, "/pi.png");
                                host.playEffect(5, 1);
                            }

                            // The grant flags are cleared even when the forced item was refused.
                            grantTimeBonus = false;
                            grantItemFiftyFour = false;
                            grantItemOne = false;
                            grantItemTwo = false;
                        }

                        giftCooldownEnd = GameScreen.paused + 60000L;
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

                // With no object ticksPassed is 100, outside the 0 to 20 window, so most actions
                // take their ending branch; action 34 instead breaks out to
                // updateAction(actionSubState).
                long ticksPassed;

                if (this.slotIndex != -1) {
                    // Whole thousands of paused units since the object's nextTickTime; values 0 to
                    // 20 count as still active.
                    ticksPassed = (GameScreen.paused - GameScene.cellGrid[slotType][slotIndex].nextTickTime) / 1000;
                } else {
                    ticksPassed = 100;
                }

                switch (actionId) {
                case 16:
                case 17:
                case 18:
                case 38:
                    if (ticksPassed >= 0L && ticksPassed <= 20) {
                        // While the object is active, the attack applies its effect, is kept in
                        // bonusId, and switches to action 12, which updateAction treats as a walk.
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
                        // On sequence 31, a randomBelow(10) result below 5 inserts one of three
                        // sequences before 31 resumes; otherwise 31 is queued again.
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
                    // Within the window, action 34 plays sequence 39 again. After it, the object's
                    // type decides a follow-up sequence, and types 67 to 69 also set specialUsed.
                    if (ticksPassed >= 0L && ticksPassed <= 20 || this.slotIndex == -1) {
                        if (this.slotIndex != -1) {
                            this.queueNext(39);
                            break stateSwitch;
                        }
                        break;
                    }
                    // The object is unpinned (bit 0x8 back to 0x4), its effect applied through
                    // adjustRight, and its entry dropped. The queueNext calls after
                    // updateAction(4) replace the sequence 0 that it queued, while phase 0 stays.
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
                        // randomBelow(10) returning 4 picks sequence 171; any other value picks
                        // 116.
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
            // Pending status flags end the interaction; playFromTable still applies the object's
            // effect before updateAction(1) handles the flags.
            playFromTable(this.slotIndex, this.slotType);
            updateAction(1);
            break;

        // Phase 6 runs while sequence 44 or 45 from handleMove plays. When it ends, action 21 with
        // disabled set places an item of type 49, action 22 clears its timer, and both finish with
        // sequence 16 and updateAction(2).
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
                            // A squared distance of at most 16 * 16 = 256 from (140, 210) counts
                            // as near the tower, and only when active2 is set.
                            nearTower = dx * dx + dy * dy <= 256;
                        } else {
                            nearTower = false;
                        }

                        int xOff;
                        int yOff;
                        if (!nearTower) {
                            // Otherwise the item goes 36 units from the actor, against the
                            // direction stepTowardTarget moves for this heading, and is clamped to
                            // x 80..192 and y 64..200; advanceStage(false) then ends the drop run.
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

                        GameScene.addEntry(this.currentArea, 49, xOff, 0, yOff, 7, GameScreen.paused);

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

                // Both actions end with sequence 16 and updateAction(2) here.
                this.queueNext(16);
                updateAction(2);
            }
            break;

        // Phase 7 is entered through action 8, and on every tick it picks sequence 161 or 34 as
        // the exit animation. Sequences 32 and 33 are left early when status bit 512 or 1024 is
        // set, and the exit then runs with bonusId 1.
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
                    // Sequence 32 leads into the loop sequence 33, during which joints 5 and 6 are
                    // highlighted.
                    this.queueNext(33);
                    setHighlight(5, true);
                    setHighlight(6, true);
                    break;

                case 33:
                    // In sequence 33 a new need is only looked for when longIdle is off and more
                    // than 30000 units have passed since lastAttackTime. A result other than 1
                    // becomes bonusId and starts the exit animation, unless bonusId is already 8.
                    if (!longIdle && MainScreen.updateFrame() - lastAttackTime > 30000) {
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
                    // Once the exit animation ends, the stored bonusId is run.
                    updateAction(this.bonusId);
                    break;
                }
            }
            break;
        }

        // Phase 8 is action 23. Sequence 28 applies item 66 to energyD and chargeZ and plays 29;
        // when that ends, the actor goes back to phase 0 with bonusId 3 and currentAction 29.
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
                destDir = this.frameTarget;
                this.effectKind = 11;
                this.bonusId = 3;
                this.currentAction = 29;
                updateAction(4);
            }
            break;

        // Phase 9 is the round started by beginRound: the target point circles (128, 128) at
        // radius 40 and the actor follows it without ever arriving. At 92 units per 1000 of paused
        // time, a full 256-unit circle takes about 2783 units.
        case 9:
            if (!hasFlags()) {
                // circle around the centre at a time-based rate
                this.elapsed = (int) (this.elapsed + 92 * (GameScreen.paused - GameScreen.lastGameTime) / 1000);
                this.elapsed &= 0xff;

                this.setOffset(128 + ((40 * ScoreFont.cos(this.elapsed)) >> 16), 128 + ((40 * ScoreFont.sin(this.elapsed)) >> 16));

                stepTowardTarget(false);

                // The round ends on a finished sequence once MainScreen.updateFrame() exceeds
                // elapsedTime by more than 20; item 62 is then applied through adjustLeft.
                if (stepEnvelope() == 1 && MainScreen.updateFrame() - this.elapsedTime > 20) {
                    adjustLeft(62, false);
                    updateAction(2);
                }
                break;
            }
            updateAction(1);
            break;

        // Phase 10 is set by key 4 in handleKeyPress. It holds the actor in frameTarget's area and
        // glides it to home, or to (140, 210) when disabled and active2 are set in area 0.
        case 10: {
            this.currentArea = this.frameTarget;
            this.prevDir = this.currentArea;
            this.aggroLevel = this.animFrame;
            boolean completed = stepEnvelope() == 1 ? true : false;

            if (completed != false) {
                switch (this.actionId) {
                // Action 25 switches to sequence 36 and action 26 on its first finish. Action 27
                // drops an item through handleMove(21) when disabled and active2 are set, and
                // otherwise returns to sequence 17 in phase 3.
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

            // Each tick covers a sixteenth of the remaining distance, and the actor snaps within
            // 16. From 100 away it moves 100 >> 4 = 6; from -100 away it moves -7, because >>
            // rounds down.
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

        // Phase 11 is a skill started by handleSkill. If the action key is released when the
        // sequence ends, the skill is applied with adjustTurn (skills 28, 29 and 30 use items 0, 1
        // and 2) and updateAction(2) follows. Action 30 released in sequence 27 or 40 first plays
        // 151. While the key is held, follow-up sequences keep the skill going.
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

        // Phase 99 picks one of four sequences each time the current one ends and does not leave
        // the phase by itself.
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

        // Nothing in this case changes the phase; only the sequence advances.
        case 101:
            stepEnvelope();
            break;

        // Phase 102 comes from prepareMode. Because default follows it in source order, every tick
        // of phase 102 also ends in updateAction(0), and unknown phases reset there. Case 103 is
        // placed after default, so it does not reach it.
        case 102:
            if (stepEnvelope() == 1) {
                updateAction(1);
            }
            // falls through to the default reset
        default:
            updateAction(0);
            break;

        // Phase 103 is set by the -7 script step. When its sequence ends,
        // GameScreen.world.beginPhase() is called and the phase stays 103, in which the dispatch
        // in updateAction is skipped.
        case 103:
            clock = lerpAngle(offsetX, clock);
            if (stepEnvelope() == 1) {
                GameScreen.world.beginPhase();
            }
            break;
        }

        GameScene.alertNearbySprites(posX >> 8, posY >> 8, currentArea);

        // ---- set screen position ----
        if (dirty) {
            // cameraHeight is clamped to 20480..65536, which is 0.3125 to 1.0 with 16 fractional
            // bits, and becomes the limb scale in applyPose.
            screenX = GameScene.projectX(posX >> 8, posY >> 8);
            screenY = GameScene.projectY(posX >> 8, this.pathLength, posY >> 8);
            cameraHeight = GameScene.projectSize((int) ((long) scaleFactor * scaleBoost >> 16), posY >> 8);
            cameraHeight = ScoreFont.clamp(cameraHeight, 20480, 65536);
            renderHeading = clock;
        } else {
            screenX = posX >> 8;
            screenY = posY >> 8;
            renderHeading = clock;
        }

        // dirty2 is refreshed after the phase logic, so a walk that changed currentArea this tick
        // already decides whether the pose is built.
        this.dirty2 = this.frameTarget == this.currentArea;

        GameScene.updateAllSprites();

        if (dirty2 || animating) {
            applyPose(screenX, screenY, posY, renderHeading, combo, cameraHeight);
        }
    }

    // Actor behaviour: the per-tick update that decides what the actor does, stepping through
    // scripted actions, reacting to pending events and scanning for a target.
    private long expireTime;
    /**
     * updateFrame time after which pickRandomAction resets comboCount and starts script 23; the
     * time then moves 60000 ahead.
     */
    public long idleResetTime;
    /**
     * Makes pickRandomAction return action 8 once, in phase 3 or 7, with currentAction 15.
     */
    public boolean pendingDrop;
    /**
     * Together with aggroLevel 1 and no match ready for (3, 34), this makes pickRandomAction start
     * script 26.
     */
    public boolean summonReady;
    /**
     * The -25 script step only acts while this is below 5 or aggroLevel is not 0.
     */
    public int progressLevel;
    public int behaviourFlags;
    
    /**
     * Decides and starts the next action for the value passed in: 1 asks for a fresh choice, 90
     * continues the running script, and other values are started as given. Status bit 1024 from
     * setMarker overrides all of these with script 17 or 18. Bits 256 and 512 turn the call into a
     * walk home within 30 thousand units of markDone. The result is started only when
     * GameScreen.world is not active or the action is 11, and never in phase 103.
     */
    public final void updateAction(int action)
    {
        boolean resumed = false;
        if((this.statusFlags & 1024) == 0)
        {
            // The resume applies only while one of the listed actions is running; for any other
            // action the flags stay set.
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
                    long elapsed = (GameScreen.paused - this.lastSeenTime) / 1000L;
                    // Outside 0 to 30, the return is dropped: -833 clears bits 64, 256 and 512.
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
                    // -769 clears bits 256 and 512 so the resume happens once; the walk home then
                    // uses animCode 11 with stage 3.
                    this.statusFlags &= -769;
                    this.destX = this.homeX;
                    this.destY = this.homeY;
                }

            if(!resumed)
            {
                // For action 1 after a walk-type action (4, 6, 10 to 13, 37, 42): with nothing
                // pending, a random walk starts (10 when randomBelow(10) is 3 or more, else 11);
                // otherwise the walk in animCode starts again, with pendingAction as its stage.
                // After any other action the running script decides, or without one scanForTarget
                // and then pickRandomAction.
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
                        // animCode values 2, 3, 32 and 90 belong to script steps, so while a
                        // script runs it picks the next step instead.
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
            if((this.flagsB & 1792) == 512)
                action = GameScene.game.setCurrent(18);
            else
                action = GameScene.game.setCurrent(17);

            this.statusFlags &= -1025;
        }

        // While GameScreen.world is active only action 11 is started, and in phase 103 nothing is;
        // the choice above has still run with its side effects.
        if(!GameScreen.world.isActive() || action == 11)
            if(this.phase != 103)
                switch(action)
                {
                case 2:
                case 3:
                case 32:
                    this.performAction(action, 1, this.currentAction);
                    break;

                // Actions 4 and 6 stop the actor: sequence 0 in phase 0 with sub-state 1, so the
                // next finished sequence asks for a new action.
                case 4:
                case 6:
                    this.queueNext(0);
                    this.setViewSize(action, 1);
                    this.setPhase(0);
                    break;

                default:
                    break;

                // Action 8 drops the held entry and enters phase 7 with sequence 32;
                // lastAttackTime gates the next pick there.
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
                    // With no pending action a random point is drawn; otherwise the pending action
                    // becomes the walk's stage and is consumed.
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
                            // A point is rejected while it lies within 32 of the actor, or when
                            // its y is negative.
                            if(!this.addColor(this.destX, this.destY, 32))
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
                    // The stage is passed as effectData and stored as actionSubState, so phase 1
                    // runs it on arrival: stage 3 ends in performAction(3), and a pending 20 ends
                    // in handleAttack(20, 4).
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

                // Action 23 needs group 3's slot for item 34 with state bit 2 set; without it, the
                // actor falls back to action 2 with sequence 17.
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
    
    /**
     * Runs the next step of SCRIPTS[currentIndex] and returns the action to start. While
     * expireTime lies ahead it returns 3 and sets pendingAction 90, so the script is continued
     * later. Past the last step it clears the script, sets a walk home and returns 4. Otherwise
     * the interrupt bits may switch to scripts 6, 7 or 19; if not, the step is handled and
     * patternLength advanced. Trace for {0, 0, 5}: step 5 runs prepareMode(5), which returns 90,
     * and patternLength becomes 3; the next call finds 3 >= 3 and returns 4.
     */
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
                    Sprite item;
                    if(interrupts != 0)
                    {
                        // Bit 1 with item 27 selected, bit 2 with item 28 selected and bit 4 with
                        // a flagged object in group 2 switch to scripts 6, 7 and 19. They are
                        // tested in that order and only while animFrame is 0.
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
                    // Steps of 0 or less are commands. pendingAction 90 is set first, so the
                    // script continues after the walk or sequence the command starts; several
                    // commands overwrite it.
                    if(step <= 0)
                    {
                        int scriptTarget = SCRIPTS[this.currentIndex][0];
                        this.pendingAction = 90;
                        if(step == -4)
                        {
                            // setTarget followed by action 4 turns the command into a walk.
                            // updateAction(4) stops the actor; when sequence 0 ends, action 1
                            // finds pendingAction 90 and starts animCode 10 with stage 90; arrival
                            // then calls updateAction(90), which resumes the script.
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
                            // -1 walks to the item type in element 0, in whatever group tryAssign
                            // finds it.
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

                        // -16 and -6 walk home with a fixed arrival heading and stage 3 instead of
                        // 90, so arrival plays currentAction through performAction.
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

                        // -7 in the shown area starts phase 103 with sequence 17 and hands flagsB
                        // to the world; in any other area it ends the script.
                        if(step == -7)
                        {
                            if(this.currentArea == this.frameTarget)
                            {
                                this.setDelayTimer(-1);
                                this.queueNext(17);
                                this.setPhase(103);
                                this.animId = 248;
                                GameScreen.world.applyKeyCode(this.flagsB);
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
                            // -11 turns a page of GameScreen.world and calls
                            // GameScene.setPosition(5, slot, 3) for any slot of item 36.
                            GameScreen.world.advancePage(true);
                            int anySlot = GameScene.findAnySlot(36);
                            if(anySlot != -1)
                                GameScene.setPosition(5, anySlot, 3);
                        }

                        // -9 takes a command from GameScreen.world. With no queued option (-1) it
                        // resolves a key and jumps to the last step through updateLength;
                        // otherwise it accepts the queued option. Either value is played as a
                        // sequence.
                        if(step == -9)
                        {
                            this.pendingAction = 2;
                            if(GameScreen.world.optionCount == -1)
                            {
                                action = this.prepareMode(GameScreen.world.resolveKey());
                                this.updateLength();
                            } else
                            {
                                GameScreen.world.acceptQueued();
                                action = this.prepareMode(GameScreen.world.optionCount);
                            }
                        }

                        // -12 sets expireTime, so later calls return 3 until that time passes.
                        if(step == -12)
                        {
                            this.animCode = 90;
                            this.expireTime = GameScreen.world.setCommand(-2) + MainScreen.updateFrame();
                            action = this.prepareMode(17);
                        }

                        // -8 takes the flagged object in group 2 and, when tryAssign can reach it,
                        // selects it and jumps to the last step before choosing the action for its
                        // type.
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

                        // -27 leaves action 3 in place when pickNote finds nothing.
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

                        // -2 uses the row's item in the current area. Type 27 copies its state,
                        // plays a random entry of heights (59 when bonusId is 13), and enters
                        // phase 2 with action 14. Types 28 and 40 play a random entry of
                        // colorValues with action 15, and only 28 copies state. Without the item
                        // the actor enters phase 101 with action 0.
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

                        // -18, -19 and -13 start a round through beginRound, which sets phase 9;
                        // the returned 31 matches the action beginRound set.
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
                                // The third outcome rewrites step to -13 so that the -13 block
                                // below starts a round; that block must stay after this one.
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

                        // -20 walks home, or to 20 right of an item of type 49 in this area, with
                        // heading 199, when one exists.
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

                        // When the condition fails, the step passes with action 3 and
                        // pendingAction 90.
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
                            // When the scene is ready the sequence is queued through prepareMode,
                            // but the action returned stays 3. When it is not ready, pendingAction
                            // becomes 90 and 3 is returned; in both cases the step index still
                            // advances below.
                            if(!GameScene.isReady())
                            {
                                this.pendingAction = 90;
                                action = 3;
                            } else
                                this.prepareMode(code);
                        } else
                            action = this.prepareMode(code);
                    }

                    // The step index also advances after -7 has ended the script.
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
    
    /**
     * Chooses an action from the needs. A disabled actor starts script 22. Otherwise events are
     * checked in order of need, each at most once per its cooldowns entry, and the first whose
     * need passes a threshold starts a script. Failing that, a flagged object starts script 24,
     * and in phases 3 and 7 the combo cycle or a weighted draw picks an idle action. A return of 1
     * means nothing was chosen.
     */
    public final int pickRandomAction()
    {
        this.statusFlags &= -65;
        if(!this.disabled)
        {
            for(int index = 0; index < this.count; ++index)
            {
                int event = this.countsC[index];
                byte type = this.eventIds[event];
                // The stamp is taken whenever the cooldown has passed, even if the need then
                // triggers nothing, so each slot is looked at once per cooldown.
                if(cooldowns[type] <= (int)(MainScreen.updateFrame() - this.lastEventTimes[event]))
                {
                    this.lastEventTimes[event] = MainScreen.updateFrame();
                    // Thresholds on the need: above 21626 starts the third script of the type with
                    // a delay timer, above 16383 the second with another timer, and above 10813
                    // the first without one. Example: chargeX 5000 gives need 27767, so type 1
                    // calls setDelayTimer(16) and setCurrent(2).
                    int strength = 32767 - this.countsA[event];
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
                                // Type 4 chooses its script by whether an item of type 49 already
                                // lies in this area.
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

                    // idleSeconds is whole thousands of paused units since the last phase change;
                    // past 10 + randomBelow(10), the actor stops with action 4.
                    long idleSeconds = (GameScreen.paused - this.lastActionTime2) / 1000L;
                    int idleLimit = 10 + ScoreFont.randomBelow(10);
                    if(this.idleResetTime < MainScreen.updateFrame())
                    {
                        this.comboCount = 0;
                        this.idleResetTime = MainScreen.updateFrame() + 60000L;
                        return this.setCurrent(23);
                    }
                    if(idleSeconds > idleLimit)
                        return 4;
                    // A negative comboCount starts a combo: a random animation from the list for
                    // the current action becomes currentAction, and comboCount becomes 1 +
                    // randomBelow(3), or 1 + randomBelow(2) for the default list.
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
                    // At 0 the weights are rebuilt and one sample is drawn; comboCount -1 makes
                    // the next call start a combo.
                    if(this.comboCount <= 0)
                    {
                        this.comboCount = -1;
                        this.queueSize = 0;
                        switch(this.actionId)
                        {
                        case 32:
                            // addSample(hint, weight, sequence, action): the third value becomes
                            // currentAction and the fourth is returned, so entries with 2, 3 or 32
                            // go to performAction and the entry with 31 starts a round.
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
                            // Example: weights 40, 60 and 80 make a total of 180; a roll of 70
                            // passes 40, stops below 100, and picks the second sample.
                            int roll = ScoreFont.randomBelow(totalWeight);
                            int accumulated = 0;

                            for(int slot = 0; slot < this.queueSize; ++slot)
                            {
                                accumulated += this.actionWeights[slot];
                                if(roll < accumulated)
                                {
                                    picked = slot;
                                    this.pickedAction = this.actionLimits[slot];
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
                        // A positive comboCount queues another animation from the list and counts
                        // down; the 1 returned below makes updateAction start nothing, so the
                        // animation plays in the current phase.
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
    
    /**
     * Looks, in order of need, for a selected item that answers a need above 10813. Type 1 with
     * item 27 starts script 6, type 2 with item 28 starts script 7, and type 2 with item 40 in
     * group 5 starts script 25 while animFrame is 1. Type 3 with any flagged object starts script
     * 24. Unlike pickRandomAction it ignores cooldowns; 1 means nothing was found.
     */
    public final int scanForTarget()
    {
        for(int index = 0; index < this.count; ++index)
        {
            int event = this.countsC[index];
            byte type = this.eventIds[event];
            int strength = 32767 - this.countsA[event];

            switch(type)
            {
            case 1:
                if(this.animFrame == 0 && strength > 10813)
                {
                    Sprite item = GameScene.findItem(27, 0);
                    if(item != null && item.isSelected())
                        return this.setCurrent(6);
                }
                break;

            case 2:
                if(this.animFrame == 0 && strength > 10813)
                {
                    Sprite item = GameScene.findItem(28, 0);
                    if(item != null && item.isSelected())
                        return this.setCurrent(7);
                }

                if(this.animFrame == 1 && strength > 10813)
                {
                    Sprite item = GameScene.findItem(40, 5);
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

	public static final byte[] INITIAL_CODES = {1, 6, 7, -1, -1, -1, -1, -1, -121, -1, -1, -1, -1, -1, -1, -1};
	public static final int[][] OFFSET_TABLE = {};
	public int[] slotValues;
	public int[] slotLimits;
	public int[] slotStates;
	public int[] slotOrder;
	public static int[] sharedValues;
	public static short[] sharedShorts;
	public int stageNumber;
	public int animationId;
	public int prevDir2;
	public boolean levelTimerExpired;
	public long historyTime;

	/**
	 * Draws the actor's joints as filled circles, in the order applyPose left, using palette
	 * lives, or defaultState when lives is -1. When GameScreen.startStage is not -1, an outline
	 * pass first draws every joint enlarged by scale in the palette's first colour. Then each
	 * entry draws its badges and its joint circles, badges of a group before its circles, so a
	 * circle is painted over its badge.
	 */
	public final void drawActor(Graphics g) {
		int colorId = defaultState;
		if (lives != -1) colorId = lives;
		dirty2 = frameTarget == currentArea;
		if (dirty2 || animating) {
			g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			if (GameScreen.startStage != -1) {
				g.setColor(GameScreen.paletteColors[colorId * 8]);
				int scale;
				// Below full size the outline width scales with cameraHeight: startStage 2 at
				// 32768 gives 1, and it never drops below 1.
				if (cameraHeight < (1 << 16)) {
					scale = (GameScreen.startStage * cameraHeight) >> 16;
					if (scale < 1) scale = 1;
				} else
					scale = GameScreen.startStage;
				for (int dy = 0; dy < GameScreen.spriteCount; dy++) {
					// An entry above 255 names a group: the slot it points to holds the count, and
					// the joint indices follow it.
					int oi = drawOrder[dy] >>> 8;
					if (oi != 0) {
						oi++;
						int occlusionCount = drawOrder[oi - 1];
						for (int occ_p = 0; occ_p < occlusionCount; occ_p++) {
							int j = drawOrder[oi];
							// The outline radius is the joint size scaled by cameraHeight, plus
							// the outline width, plus 1; the circle's box starts at the centre
							// minus the radius and is twice the radius wide.
							int radius = scale + ((GameScreen.animFrames[animBase + 7][j] * cameraHeight) >> 16);
							radius++;
							fillCircle(g, GameScreen.animFrames[animBase + 3][j] - radius,
									GameScreen.animFrames[animBase + 4][j] - radius,
									radius << 1,
									GameScreen.paletteColors[colorId * 8]);
							oi++;
						}
					} else {
						int j = drawOrder[dy] & 0xFF;
						if (j != 0) {
							int radius = scale + ((GameScreen.animFrames[animBase + 7][j] * cameraHeight) >> 16);
							radius++;
							fillCircle(g, GameScreen.animFrames[animBase + 3][j] - radius,
									GameScreen.animFrames[animBase + 4][j] - radius,
									radius << 1,
									GameScreen.paletteColors[colorId * 8]);
						}
					}
				}
			}
			for (int dy = 0; dy < GameScreen.spriteCount; dy++) {
				int oi = drawOrder[dy] >>> 8;
				if (oi != 0) {
					oi++;
					int occlusionCount = drawOrder[oi - 1];
					for (int occlusion_p = 0; occlusion_p < occlusionCount; occlusion_p++)
						if (GameScreen.animFrames[animBase + 9][drawOrder[oi + occlusion_p]] != 0)
							drawBadge(g, drawOrder[oi + occlusion_p], cameraHeight, colorId);
					for (int occlusion_p = 0; occlusion_p < occlusionCount; occlusion_p++)
						drawIcon(g, drawOrder[oi++], cameraHeight, colorId);
				} else {
					int j = drawOrder[dy] & 0xFF;
					if (j != 0) {
						if (GameScreen.animFrames[animBase + 9][j] != 0)
							drawBadge(g, j, cameraHeight, colorId);
						drawIcon(g, j, cameraHeight, colorId);
					}
				}
			}
		}
	}

	/**
	 * Builds this frame's skeleton into animFrames rows animBase+3 to +5. It finds the key frames
	 * around combo's frame number, interpolates or holds their decoded joint offsets, and rotates
	 * each offset by the heading. It places the joints from the root outwards and then reorders
	 * drawOrder by depth. rootZ is the depth the root starts from, and limbScale scales every
	 * joint except the root.
	 */
	public final void applyPose(int rootX, int rootY, int rootZ, int orientation, int frameIndex, int limbScale) {
		int[] pose = new int[GameScreen.tileCount * 3];
		int frameIndexB = frameIndex >> 16;
		int prevIndex = 0;
		int upperIndex = 0;
		int sin = ScoreFont.sin(-orientation);
		int cos = ScoreFont.cos(-orientation);
		// GameScreen.spriteData at spriteOffsets[frameCode] holds the key count, followed by three
		// bytes per key: its frame number and a two-byte offset to its data.
		int frameSetIndex = GameScreen.spriteOffsets[frameCode];
		int firstScaleFrame = frameSetIndex + 1;
		byte scalesAmount = GameScreen.spriteData[frameSetIndex];
		int scanIndex = 0;
		int lowerIndex;
		// find the two key frames around the requested frame
		while (true) {
			lowerIndex = upperIndex;
			upperIndex = prevIndex;
			// Before the first key, the first key is held; past the last key, both ends become the
			// last key, so the pose stays there.
			if (scanIndex >= scalesAmount) {
				break;
			}
			if ((GameScreen.spriteData[firstScaleFrame + scanIndex * 3] & 0xFF) == frameIndexB) {
				upperIndex = scanIndex;
				lowerIndex = scanIndex;
				break;
			}
			if ((GameScreen.spriteData[firstScaleFrame + scanIndex * 3] & 0xFF) > frameIndexB) {
				lowerIndex = upperIndex;
				upperIndex = scanIndex;
				break;
			}
			prevIndex = scanIndex;
			scanIndex++;
		}

		int topFrame = GameScreen.spriteData[firstScaleFrame + lowerIndex * 3] & 0xFF;
		int frameSpan = (GameScreen.spriteData[firstScaleFrame + upperIndex * 3] & 0xFF) - topFrame;
		if (scanIndex == scalesAmount) {
			lowerIndex = scalesAmount - 1;
			upperIndex = lowerIndex;
		}
		// t is the fraction between the keys, with 16 fractional bits: keys at frames 4 and 8 with
		// frameIndex 6 << 16 give t = (2 << 16) / 4 = 32768, half way. Adding 32767 rounds before
		// the shift, and the sum is halved like the held frame.
		if (frameSpan != 0) {
			// Both keys come from getCachedTable, which keeps the pair in its two caches from
			// frame to frame.
			int[] firstFrame = getCachedTable(frameCode, lowerIndex, upperIndex);
			int[] secondFrame = getCachedTable(frameCode, upperIndex, lowerIndex);
			int t = (frameIndex - (topFrame << 16)) / frameSpan;
			for (int k = 0; k < GameScreen.tileCount * 3; k += 3) {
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
			int[] singleFrame = getCachedTable(frameCode, lowerIndex, -1);
			for (int k = 0; k < GameScreen.tileCount * 3; k++)
				pose[k] = singleFrame[k] >> 1;
		}

		int rootLocalX = -pose[0];
		int rootLocalZ = pose[2];
		// The root offset is turned by the heading in the x/z plane. Its rotated depth tilts into
		// screen y by 17479 / 65536 per unit and adds to rootZ, while height is scaled by 63162 /
		// 65536.
		int rootDepth = cos * rootLocalZ - sin * rootLocalX >> 16;
		int rootScreenY = rootY + (63162 * pose[1] - 17479 * rootDepth >> 16);
		GameScreen.animFrames[animBase + 3][0] = rootX + (sin * rootLocalZ + cos * rootLocalX >> 16);
		GameScreen.animFrames[animBase + 4][0] = rootScreenY;
		GameScreen.animFrames[animBase + 5][0] = rootZ + rootDepth;
		// every other joint is placed relative to its parent
		for (int joint = 1; joint < GameScreen.tileCount; joint++) {
			// Joints are placed in index order from their parent's finished position, so each
			// joint's parent in row animBase+6 must have a smaller index.
			int parentIndex = GameScreen.animFrames[animBase + 6][joint];
			int parentX = GameScreen.animFrames[animBase + 3][parentIndex];
			int parentY = GameScreen.animFrames[animBase + 4][parentIndex];
			int parentZ = GameScreen.animFrames[animBase + 5][parentIndex];
			int localX = -(pose[joint * 3 + 0] * limbScale) >> 16;
			int localY = 63162 * (pose[joint * 3 + 1] * limbScale >> 16);
			int localZ = pose[joint * 3 + 2] * limbScale >> 16;
			GameScreen.animFrames[animBase + 3][joint] = parentX + (sin * localZ + cos * localX >> 16);
			int depth = cos * localZ - sin * localX >> 16;
			GameScreen.animFrames[animBase + 4][joint] = parentY + (localY - 17479 * depth >> 16);
			GameScreen.animFrames[animBase + 5][joint] = parentZ + depth;
		}
		// Joint 4's x and joint 3's y are published to GameScene as coinCount2 and touchY.
		GameScene.coinCount2 = GameScreen.animFrames[animBase + 3][4];
		boolean swapped = true;
		int passes = 0;
		GameScene.touchY = GameScreen.animFrames[animBase + 4][3];
		// sort the draw order back to front by depth
		while (swapped) {
			swapped = false;
			// Each pass moves the entry with the smallest depth of those left to the end, so the
			// range shrinks by one; the key is the depth of each entry's low-byte joint, and
			// larger depth ends up first.
			for (int oi = 1; oi < GameScreen.spriteCount - passes; oi++) {
				if (GameScreen.animFrames[animBase + 5][drawOrder[oi - 1] & 0xFF] < GameScreen.animFrames[animBase + 5][drawOrder[oi] & 0xFF]) {
					int temp = drawOrder[oi - 1];
					swapped = true;
					drawOrder[oi - 1] = drawOrder[oi];
					drawOrder[oi] = temp;
				}
			}
			passes++;
		}
	}

	/**
	 * Rebuilds key pose frameIndex of set setIndex into frameBuf, clamping the index to the set's
	 * keys, by starting from zero and replaying every key from 0 up to it. A data byte with both
	 * top bits clear starts a four-byte delta for the next joint, and 10xxxxxx jumps to joint
	 * xxxxxx. A byte with bit 6 set loads a full pose from GameScreen.extraBytes and ends the key,
	 * and -1 also ends it.
	 */
	public static void decodeFrame(int frameIndex, int setIndex, int[] frameBuf) {
		int bottomIndex = GameScreen.spriteOffsets[setIndex];
		int firstScaleFrame = bottomIndex + 1;
		byte scalesAmount = GameScreen.spriteData[bottomIndex];
		if (frameIndex < 0) frameIndex = 0;
		if (frameIndex > scalesAmount - 1) frameIndex = scalesAmount - 1;
		if (frameBuf == null) {
			frameBuf = new int[GameScreen.tileCount * 3];
		}
		for (int k = 0; k < GameScreen.tileCount * 3; k += 3) {
			frameBuf[k + 0] = 0;
			frameBuf[k + 1] = 0;
			frameBuf[k + 2] = 0;
		}
		for (int fwdI = 0; fwdI <= frameIndex; fwdI++) {
			int ft = 0;
			// The key's two-byte offset counts from the set's first byte, bottomIndex.
			int c = ((GameScreen.spriteData[firstScaleFrame + fwdI * 3 + 1] & 0xFF) << 8 | GameScreen.spriteData[firstScaleFrame + fwdI * 3 + 2] & 0xFF) + (firstScaleFrame - 1);
			while (GameScreen.spriteData[c] != -1) {
				if ((GameScreen.spriteData[c] & 0xC0) == 0) {
					// three 10-bit components packed into one int, each offset by 512
					int f = (((GameScreen.spriteData[c] & 0xFF) << 8 | GameScreen.spriteData[c + 1] & 0xFF) << 8 | GameScreen.spriteData[c + 2] & 0xFF) << 8
							| GameScreen.spriteData[c + 3] & 0xFF;
					// Example: a component of 600 adds 88 to the joint, and one of 500 subtracts
					// 12.
					frameBuf[ft * 3 + 0] += (f >> 20 & 0x3FF) - 512;
					frameBuf[ft * 3 + 1] += (f >> 10 & 0x3FF) - 512;
					c += 4;
					frameBuf[ft * 3 + 2] += (f & 0x3FF) - 512;
					ft++;
					continue;
				}
				if ((GameScreen.spriteData[c] & 0x40) == 0) {
					ft = GameScreen.spriteData[c] & 0x3F;
					c++;
					continue;
				}
				// a full key pose replaces all joints
				int p = (GameScreen.spriteData[c + 1] & 0xFF) * (GameScreen.tileCount * 4);
				// The byte after the marker selects a pose of tileCount * 4 bytes, one packed int
				// per joint; keys replayed after it can still change the pose.
				for (int joint = 0; joint < GameScreen.tileCount; joint++) {
					int f = (((GameScreen.extraBytes[p] & 0xFF) << 8 | GameScreen.extraBytes[p + 1] & 0xFF) << 8 | GameScreen.extraBytes[p + 2] & 0xFF) << 8
							| GameScreen.extraBytes[p + 3] & 0xFF;
					p += 4;
					frameBuf[joint * 3 + 0] = (f >> 20 & 0x3FF) - 512;
					frameBuf[joint * 3 + 1] = (f >> 10 & 0x3FF) - 512;
					frameBuf[joint * 3 + 2] = (f & 0x3FF) - 512;
				}
				break;
			}
		}
	}

	/**
	 * Refreshes the ranking of needs. It adds the five levels as events with their scales, turns
	 * expired timers into flags, and shifts the history every 30000 units, except while
	 * screenState is 18. It then bubble-sorts countsC so the largest weighted need comes first.
	 * countsC is kept between calls, and equal needs are never swapped, so they keep their
	 * previous order.
	 */
	public final void updateState() {
		int indexA, indexB;
		energyTotal = GameScene.countMatching(49, 0);
		energyTotal += GameScene.countMatching(49, 1);
		energyTotal += GameScene.countMatching(49, 2);
		count = 0;
		// Example: chargeX 18021 has need 14746 and weight 14746 * 491 >> 8 = 28282; chargeY with
		// the same need would weigh 14746 * 589 >> 8 = 33927.
		addEvent((byte) 1, chargeX, 491);
		addEvent((byte) 2, chargeY, 589);
		addEvent((byte) 3, chargeZ, 262);
		addEvent((byte) 5, energyE, 262);
		addEvent((byte) 4, energyD, 327);
		// Each expired timer becomes its flag and is cleared, so it fires once.
		if ((dialogTimer != 0L) && (dialogTimer < MainScreen.updateFrame()))
		{
			disabled = true;
			dialogTimer = 0L;
		}
		if ((levelTimeB != 0L) && (levelTimeB < MainScreen.updateFrame()))
		{
			levelTimerExpired = true;
			levelTimeB = 0L;
		}
		if (historyTime < MainScreen.updateFrame() && GameScreen.screenState != 18) {
			historyTime = MainScreen.updateFrame() + 30000;
			for (indexA = 0; indexA < 5; indexA++) {
				for (indexB = 0; indexB < 40 - 1; indexB++)
					history[indexB + (indexA * 40)] = history[(indexB + 1) + (indexA * 40)];
			}
			// The newest entries store the level itself, not the need, as a percent: 18021 becomes
			// 54.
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
			byte topCode = eventIds[countsC[0]];
		}
	}

	/**
	 * Sets up a fresh actor: event order 0 to 5, event time stamps, home at (128, 80), decay rates
	 * and timers, and then resetState.
	 */
	public final void reset() {
		for (int k = 0; k < countsC.length; k++)
			countsC[k] = k;
		for (int k = 0; k < 6; k++)
			lastEventTimes[k] = MainScreen.updateFrame();
		currentIndex = -1;
		homeX = 128;
		homeY = 80;
		driftX = 110;
		driftZ = 125;
		driftY = 100;
		driftW = 50;
		driftV = 75;
		refWidth = 960;
		// Shifting before the division keeps 16 fractional bits: (110 << 16) / 480 = 15018.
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
		posX = homeX << 8;
		posY = homeY << 8;
		baseFrame = 0;
		elapsedTime = GameScreen.paused;
		targetId = -1;
		GameScreen.updateTimers(true);
		GameScreen.lastGameTime = GameScreen.gameTime;
		deadline = GameScreen.gameTime + 30000;
		dirty = true;
		active2 = true;
		resetState();
	}

	/**
	 * Restores levels, history and timers, puts the actor in area 0 at (240, 10), and clears the
	 * animation fields. comboCount 0 makes the next combo cycle begin with a weighted draw.
	 */
	public final void resetState() {
		GameScreen.elapsed = 0;
		lastDecayTime = MainScreen.updateFrame();
		resetLevels();
		GameScreen.updateTimers(true);
		deadline = GameScreen.gameTime + 30000;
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

	/**
	 * Places the actor at home (128, 80) in area 0, with shown area 0, standing in phase 3 as
	 * action 2 with sub-state 1, and queues sequence 108.
	 */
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

	/**
	 * setIdleState runs last, so its phase, action and sequence 108 replace the ones set at the
	 * start; centerOffset for addSample is drawn here.
	 */
	public final void startLevel() {
		GameScreen.inWorld = true;
		setPhase(3);
		setViewSize(3, 1);
		animating = true;
		dirty = true;
		queueNext(15);
		resetState();
		centerOffset = ScoreFont.randomRange(32, 208);
		GameScreen.updateClock();
		setIdleState();
	}

	/**
	 * Actions 2, 3 and 32 play key in phase 3 with arg as sub-state; for 2 or 3 with key 17,
	 * animationId is first chosen from baseFrame, and the case falls through into 32. Any other
	 * action plays sequence 15 in phase 0.
	 */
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

	/**
	 * Starts work on the selected object in phase 5. The object gets a timestamp on first contact,
	 * and the action chooses a sequence; 20, 24 and 34 first snap the actor to the object's hit
	 * point through loadParams. arg becomes actionSubState. Actions 19 and 38 force sub-state 12
	 * and keep themselves as pendingAction, and 39 becomes 40 or 41 depending on isMatchReady(5,
	 * 41).
	 */
	public final int handleAttack(int action, int arg) {
		if ((slotIndex != -1) && (GameScene.cellGrid[slotType][slotIndex].timeStamp == 0L)) GameScene.cellGrid[slotType][slotIndex].timeStamp = GameScreen.paused;
		switch (action) {
			case 16:
				GameScene.clearSlot(slotIndex, slotType);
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
				if (GameScene.isMatchReady(5, 41)) {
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

	/**
	 * Drops the held entry and plays sequence 44 or 45 in phase 6, where action 21 may place an
	 * item.
	 */
	public final int handleMove(int action, int arg) {
		GameScene.dropEntry(slotIndex, slotType);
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

	/**
	 * Phase 7 highlights on joints 5 and 6 are cleared first; the skill plays its sequence in
	 * phase 11 with sub-state 2.
	 */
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
		// Keys only work while the actor is in the shown area with x at most 192; it then returns
		// true for every key except a second press of key 4 in phase 10, which queues sequence 37
		// and switches to action 27.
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

	/**
	 * Maps an object type to the action that handles it. For most groups, if that action is not
	 * already running, it goes into pendingAction and a walk (13, 12 or 11, also kept in animCode)
	 * is returned so the actor reaches the object first. Types 5, 8, 66, 68, 6 and 7 return their
	 * action at once. -1 and unknown types return -1.
	 */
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
				lastActionTime = GameScreen.paused;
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
					// Type 34 also fixes the arrival heading at 192.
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

	/**
	 * Applies item btIndex to chargeY and chargeZ and starts levelTimeB. If the need of chargeY
	 * was above 10813 and at most 16383 before and is below 10813 after, applyPenalty runs; if it
	 * was above 10813 before and is below after, delay timer 11 starts. Example: chargeY 17000
	 * (need 15767) plus 8191 leaves need 7576, so both fire.
	 */
	public final void adjustSpeed(int btIndex) {
		boolean noBTA = 32767 - chargeY > 10813;
		boolean maxBTA = noBTA && (32767 - chargeY <= 16383);
		chargeY += lookupWaveB(btIndex);
		chargeZ += lookupWaveA(btIndex);

		clampLevels();

		boolean maxBT = (32767 - chargeY) < 10813;
		levelTimeB = MainScreen.updateFrame() + 60000L;
		if (maxBTA & maxBT) applyPenalty();
		if (noBTA & maxBT) setDelayTimer(11);
	}

	/**
	 * Same pattern on energyE alone, with delay timer 20.
	 */
	public final void adjustTurn(int btIndex) {
		boolean noBTB = (32767 - energyE) > 10813;
		boolean maxBTB = noBTB && (32767 - energyE <= 16383);
		energyE += lookupWaveA(btIndex);

		clampLevels();

		boolean maxBT = (32767 - energyE) < 10813;
		if (maxBTB & maxBT) applyPenalty();
		if (noBTB & maxBT) setDelayTimer(20);
	}

	/**
	 * Same pattern on chargeZ, which also feeds energyD in payload mode or chargeX otherwise;
	 * delay timer 17.
	 */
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

	/**
	 * Same pattern on energyD, which also feeds chargeZ in payload mode or energyE otherwise;
	 * delay timer 23.
	 */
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

	/**
	 * Adds 50 to GameScreen.lastScore for each level whose need is below 10813, so three such
	 * levels add 150.
	 */
	private void applyPenalty() {
		int penalties = 0;
		penalties += ((32767 - chargeX) < 10813) ? 1 : 0;
		penalties += (32767 - chargeY) >= 10813 ? 0 : 1;
		penalties += (32767 - chargeZ) >= 10813 ? 0 : 1;
		penalties += (32767 - energyE) >= 10813 ? 0 : 1;
		penalties += ((32767 - energyD) < 10813) ? 1 : 0;
		GameScreen.lastScore += penalties * 50;
	}

    // Actor state: animation sequence stepping, script and target selection, icon and level-bar
    // drawing, level bookkeeping, and static lookup and decode helpers.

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
		this.mode = modeId;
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

		this.walkTo(targetX, targetY, speed, velocity, cycleCount);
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
		this.levelTimerExpired = false;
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
			this.chargeY -= elapsed*(long)this.driftY >> 17;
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
			this.elapsedTime = GameScreen.paused+3000L;
		} else {
			this.targetId = delay;
			this.elapsedTime = GameScreen.paused;
		}
	}

	public final void triggerCue(final int index)
	{
		final byte note = emptyBytes[index & 15];
		if(note != -1) {
			if((note & 128) == 0) {
				if(GameScene.display.musicFlag) {
					GameScene.display.playEffect(note, 2);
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
				host.playEffect(4, 1);
			} else {
				this.setDelayTimer(36 + this.comboCount);
				++this.comboCount;
				if(this.comboCount == 5) {
					MainScreen.enqueueMessage(136, new char[][]{GameScreen.dogName}, "/li.png");
				}
				host.playEffect(5, 1);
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
			this.lastSeenTime = GameScreen.paused;
			this.statusFlags |= 512;
		}
	}

	public final void setPhase(final int newPhase)
	{
		if(this.phase != newPhase) {
			this.phase = newPhase;
			this.lastActionTime2 = GameScreen.paused;
		}
	}

	public final void addSample(final int hintId, final int category, final int animFrame, final int duration)
	{
		if(this.queueSize < 12) {
			final int weight = category*256/(256-ScoreFont.abs(hintId-this.centerOffset));
			if(weight > 0) {
				this.actionWeights[this.queueSize] = weight;
				this.actionLimits[this.queueSize] = animFrame;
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
		this.anchorX = x;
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

    // The boolean constructor parameters only select an overload; each constructor
    // initialises one group of fields and chains to the next.
    public static short[] shortTable;
    private long pendingTarget;
    public int hasEvent;

    public Actor(boolean noevent) {
        this(false, false);
        actionWeights = new int[12];
        actionLimits = new int[12];
        actionDurations = new int[12];
        angles = decodeIntArray(0,
                                "\4\10\21\60\144\152");
        chaseAnims = decodeIntArray(0,
                                    "\3\10\21\60\144");
        attackAnims = decodeIntArray(0,
                                     "\3\10\132\152\205");
        heights = decodeIntArray(0,
                                 "\3\10\60\144\205");
        colorValues = decodeIntArray(0,
                                     "\6\10\21\60\132\144\152\205");
    }

    public Actor(boolean noevent, boolean forward) {
        this(false, false, false);
        lastEventTimes = new long[6];
        eventIds = new byte[6];
        countsA = new int[6];
        countsB = new int[6];
        countsC = new int[6];
        history = new int[200];
    }

    public Actor(boolean noevent, boolean forward, boolean secBB, boolean leftVanish, boolean midVanish, boolean midVanish2, boolean midSide) {
        this(false, false, false, false, false, false);
    }

    public Actor(boolean noevent, boolean forward, boolean secBB, boolean leftVanish, boolean midVanish) {
        this(false, false, false, false, false, false, false);
        lives = -1;
    }

    public Actor(boolean noevent, boolean forward, boolean secBB, boolean leftVanish, boolean midVanish, boolean midVanish2, boolean midSide, boolean leftVanish2) {
        this(false, false, false, false, false, false, false, false, false);
        hasEvent = -1;
        decayRate = 65536;
        scaleFactor = 65536;
        scaleBoost = 65536;
        active = true;
        host = (GameScreen) AppMidlet.getGameScreen();
    }

    public Actor(boolean noevent, boolean forward, boolean secBB, boolean leftVanish, boolean midVanish, boolean midVanish2) {
        this(false, false, false, false, false, false, false, false);
        groupIndex = 2;
        cachedKeyB = -1;
        lastFrame = -1;
        lastKeyB = -1;
        cachedKeyA = -1;
    }

    public Actor(boolean noevent, boolean forward, boolean secBB) {
        this(false, false, false, false);
        pendingTarget = -1;
        destLayer = -1;
    }

    public Actor(boolean noevent, boolean forward, boolean secBB, boolean leftVanish, boolean midVanish, boolean midVanish2, boolean midSide, boolean leftVanish2, boolean midVanish3) {}

    public final void setViewSize(int selector, int targetScore) {
        this.actionId = selector;
        this.actionSubState = targetScore;
    }

    private int prepareMode(int targPause) {
        animCode = 3;
        pendingAction = 3;
        queueNext(targPause);
        setPhase(102);
        return 90;
    }

    public final int beginRound(int targPause) {
        queueNext(20);
        lastActionTime = MainScreen.updateFrame();
        elapsed = 0;
        walkTo(homeX, homeY, -1, 17920, currentArea);
        setViewSize(31, targPause);
        setPhase(9);
        return 31;
    }

    // what GameScene and GameScreen keep on the actor besides the fields above
    public int gameType;
    public int hudLeft;
    public int hudTop;
    public int hudMode;
    public int scaleX;
    public int scaleY;
    public int readyTime;
    public int statValue;
    public boolean statLow;
    public int direction;
    public int bounceCount;
    public int selectedSlot;
    public int targetSlot;
    public int stageProgress;
    public int stageTimer;
    // cheat switches (GameScreen.pendingFlags 17, 32, 34 to 37)
    public boolean cheatFlag;
    public boolean cheatToggle32;
    public boolean cheatToggle34;
    public boolean cheatToggle35;
    public boolean cheatToggle36;
    public boolean cheatToggle37;
}
