package unnamed;

public final class Actor {

    public int[] angles;

    public static int[] cooldowns;

    public static short[] sharedShortTable;
    public static short[] altShortTable;

    private long lastTickTime;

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

    public int screenX;
    public int screenY;

    public int animBase;
    public int baseFrame;

    public int renderHeading;

    public int combo;
    public int frameCode;
    public int defaultState;

    public int lives;

    public int decayRate;
    public int scaleFactor;

    public int pickedAction;
    public int pickedDuration;

    public long timeStamp;

    public int queueSize;

    public int[] actionWeights;
    public int[] actionLimits;
    public int[] actionDurations;

    public int statusFlags;
    public int savedIndex;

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

    public int homeX;
    public int homeY;
    public int elapsed;

    public long lastActionTime;
    public int phase;
    public long lastActionTime2;

    public int modeIndex;

    public boolean active;

    public int clock;

    public boolean dirty;

    public boolean animating;

    public int currentArea;

    public int prevDir;
    public int activeIndex;
    public boolean dirty2;

    public int animFrame;
    public int frameTarget;
    public int frameOffset;
    public int aggroLevel;

    public int currentAction;

    public int actionId;
    public int actionSubState;
    public int sequenceIndex;
    public int stepCount;
    public boolean disabled;
    public boolean waiting;
    public long dialogTimer;
    public long levelTimeB;
    public int energyTotal;
    public boolean active2;

    public int comboCount;
    public long comboTime;
    public int energyLevel;
    public int energyLimit;

    public long lastAttackTime;

    public int driftX;
    public int blueDecay;
    public int driftZ;
    public int driftW;
    public int driftV;

    public int refWidth;
    public int centerOffset;

    public long lastDecayTime;

    public long decayTimer;

    public int[] history;

    public long deadline;

    public int animCode;

    public int pendingAction;
    public int baseAction;

    public int bonusId;

    public int slotIndex;

    public int slotType;
    public int flagsB;
    public int destX;
    public int destY;
    public int destLayer;
    public int destDir;
    public int bestIndex;
    public int bestGroup;
    public long lastActionTime3;
    public long[] lastEventTimes;
    public byte[] byteTable;
    public int[] countsA;
    public int[] countsB;
    public int[] countsC;
    public int count;
    public int chargeX;
    public int chargeY;
    public int chargeZ;
}
