package unnamed;

// The boolean constructor parameters only select an overload; each constructor
// initialises one group of fields and chains to the next.
public final class Actor {
    public static final byte[] emptyBytes = {};
    public int[] angles;
    public int[] chaseAnims;
    public int[] attackAnims;
    public int[] heights;
    public int[] colorValues;
    public static GameScreen host;
    public static short[] shortTable;
    private long pendingTarget;
    private int cachedKeyA;
    private int lastKeyB;
    private int cachedKeyB;
    private int lastFrame;
    public int health;
    public int colCount;
    public int hasEvent;
    public int decayRate;
    public int scaleFactor;
    public int[] actionWeights;
    public int[] actionLimits;
    public int[] actionDurations;
    public int groupIndex;
    public int lives;
    public int homeX;
    public int homeY;
    public int elapsed;
    public long lastActionTime;
    public boolean active;
    public int currentArea;
    public int actionId;
    public int actionSubState;
    public int[] history;
    public int animCode;
    public int pendingAction;
    public int destLayer;
    public long[] lastEventTimes;
    public byte[] byteTableBG;
    public int[] countsA;
    public int[] countsB;
    public int[] countsC;

    public Actor(boolean noevent) {
        this(false, false);
        actionWeights = new int[12];
        actionLimits = new int[12];
        actionDurations = new int[12];
        angles = decodeIntArray(190,
                                "");
        chaseAnims = decodeIntArray(185,
                                    "");
        attackAnims = decodeIntArray(172,
                                     "");
        heights = decodeIntArray(196,
                                 "");
        colorValues = decodeIntArray(177,
                                     "");
    }

    public Actor(boolean noevent, boolean forward) {
        this(false, false, false);
        lastEventTimes = new long[6];
        byteTableBG = new byte[6];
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
        lastActionTime = Clock.now();
        elapsed = 0;
        setDestination(homeX, homeY, -1, 17920, currentArea);
        setViewSize(31, targPause);
        setPhase(9);
        return 31;
    }
}
