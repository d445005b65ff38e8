/*
 * A computer-controlled poker seat that holds its cards, chips and bet, picks a betting action,
 * and plays up to two layered sprite animations. act() picks an action with chooseAction while
 * PokerGame.boardCards[0] is 0, otherwise with chooseDecision, which may first run computeEquity's
 * full enumeration of opponent hole cards and next-card runouts. The chosen actionType and
 * raiseAmount are then dispatched to PokerGame's bet, check, fold or decideAction. Enumeration in
 * every instance shares the static workCounter and cancelled flag. save and load must read and
 * write the same field sequence, and animation runs as startAnim, then advanceAnim once per tick,
 * then draw.
 */
package game.ui;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class PokerPlayer {
    public int version;
    /**
     * Per-slot frame count taken from byte 1 of the slot's animation data; this and the other
     * two-element animation arrays are indexed by slot 0 or 1.
     */
    private int[] frameTotal;
    public byte[] holeCards;        // 2 cards
    public byte[] communityCards;   // 5 cards
    /**
     * computeEquity indexes this by evaluateHand score / 100000000, so scores must stay below
     * 900000000 or the increment overflows the array.
     */
    public int[] handCounts;        // 9 hand types
    private int[] frameIndex;
    /**
     * Row index into strategyHigh and strategyLow, so it must be 0 to 3; save stores it as a
     * single byte.
     */
    public int level;               // strategy level
    /**
     * Number of (opponent pair, next card) runouts that computeEquity evaluated; it stays 0 on the
     * river, where no runout slot is free.
     */
    public int simCount;            // total simulations
    private int[] frameTick;
    public boolean dealtIn;
    public boolean simulated;
    /**
     * Score of the player's hole cards plus the current board, with undealt board slots left as 0.
     */
    public int baseStrength;        // current hand strength
    public int chips;
    public int currentBet;
    private int[] imageIndex;
    public int style;
    /**
     * A 13 by 13 grid read by preflopRank. computeEquity counts only opponent hands whose value is
     * 7 or less, and chooseAction subtracts the second strategy threshold from it before
     * branching.
     */
    public static final byte[] handRankTable = new byte[]{
        0,1,2,2,3,4,4,5,5,6,6,6,6,
        2,0,2,3,3,5,7,7,7,7,7,7,7,
        3,4,1,3,4,5,7,9,9,9,9,9,9,
        4,5,5,1,4,5,7,8,9,9,9,9,9,
        4,5,5,5,3,5,7,8,9,9,9,9,9,
        8,8,8,7,7,3,7,7,8,9,9,9,9,
        9,9,9,8,8,7,4,7,7,8,9,9,9,
        9,9,9,9,9,9,8,5,7,8,8,9,9,
        9,9,9,9,9,9,9,8,6,7,8,9,9,
        9,9,9,9,9,9,9,9,8,6,7,8,9,
        9,9,9,9,9,9,9,9,9,8,6,7,8,
        9,9,9,9,9,9,9,9,9,9,9,6,8,
        9,9,9,9,9,9,9,9,9,9,9,9,6
    };
    private int[] frameDuration;
    /**
     * Integer percentages set at the end of computeEquity. equity deducts the reverseImplied share
     * and maxEquity does not, so maxEquity is never below equity.
     */
    public int equity;              // combined equity
    public int maxEquity;
    public int winChance;
    public int expectedGain;
    public int ratioBonus;
    public int impliedOdds;
    private int[] offsetX;
    public int reverseImplied;
    private int[] offsetY;
    private byte[][] animData;
    public int drawCount;
    /**
     * Strongest five-card board found across the player's own hand and every enumerated opponent
     * hand, with bestScore as its score.
     */
    public byte[] bestBoard;
    public int bestScore;
    public int nameId;
    public String name;
    public boolean active;
    public boolean bluffing;
    // per level: [first, second, third, fourth, fifth] thresholds
    public static final byte[][] strategyHigh = {
        {6, 0, 8, 90, 84},
        {7, 2, 9, 87, 79},
        {6, 0, 4, 90, 86},
        {8, 2, 3, 87, 79}
    };
    /**
     * Same layout as strategyHigh. Each getter uses strategyHigh when PokerGame.countSeated() is
     * above 3 and this table otherwise. Column 2 is compared with a roll of 0 to 9, and columns 3
     * and 4 with equity percentages.
     */
    public static final byte[][] strategyLow = {
        {6, 0, 9, 88, 80},
        {7, 3, 9, 85, 74},
        {6, 1, 5, 95, 82},
        {8, 3, 4, 85, 76}
    };
    public static int[][] thresholds = {
        {25, 50, 75, 100},
        {30, 55, 90, 100},
        {50, 60, 80, 100}
    };
    /**
     * Filled by computeOuts per improved hand category, with drawCount holding the total.
     */
    public int[] drawOuts;          // outs per hand type
    public int bankroll;
    public boolean isAllIn;
    public int actionCode;
    public int actionType;
    public int raiseAmount;
    /**
     * Shared by all instances and advanced once per enumeration step; every 32nd step sleeps one
     * millisecond so other threads can run.
     */
    public static long workCounter = 0;
    /**
     * Shared stop flag. computeEquity clears it on entry and returns early at its next check once
     * it is set, leaving the result fields partly computed.
     */
    public static boolean cancelled = false;

    /**
     * -1 means the slot has no animation; queuedAnim uses -1 for nothing waiting.
     */
    public int[] currentAnim;
    public int[] queuedAnim;        // queued for next transition
    private boolean[] looping;
    private boolean[] idle;
    /**
     * Random 0 to 99, set when a non-looping animation ends with nothing queued.
     */
    public int idleDelay;

    static {
        new Deck();
        int[] stepTable = {0, 4, 8, 12, 16, 20, 24, 28, 31, 35, 38, 42, 45, 48, 51, 54, 57, 60, 62, 65, 68, 70, 73, 76, 80, 83};
        int[] decayTable = {23, 21, 18, 13, 10, 7, 4, 2, 1};
        cancelled = false;
    }

    public PokerPlayer() {
        this.version = 1;
        this.holeCards = new byte[2];
        this.communityCards = new byte[5];
        this.handCounts = new int[9];
        this.simCount = 0;
        this.dealtIn = false;
        this.baseStrength = 0;
        this.chips = 0;
        this.currentBet = 0;
        this.drawCount = 0;
        this.drawOuts = new int[9];
        this.bankroll = 0;
        this.bestBoard = new byte[5];
        this.bestScore = 0;
        this.active = false;
        this.bluffing = false;
        this.simulated = false;
        this.isAllIn = false;
        this.currentAnim = new int[2];
        this.queuedAnim = new int[2];
        this.frameIndex = new int[2];
        this.frameTick = new int[2];
        this.frameTotal = new int[2];
        this.animData = new byte[2][];
        this.imageIndex = new int[2];
        this.frameDuration = new int[2];
        this.offsetX = new int[2];
        this.offsetY = new int[2];
        this.looping = new boolean[2];
        this.idle = new boolean[2];
    }

    /**
     * Acts for the turn. When chooseDecision is stopped by the cancelled flag, act returns without
     * calling PokerGame, so the turn can be retried later.
     */
    public final void act() {
        if (PokerGame.boardCards[0] == 0) {
            chooseAction();
        } else {
            this.chooseDecision();
            if (cancelled) {
                return;
            }
        }
        // Type 87 bets, 88 and 89 go through shortStackAction, 90 folds and 95 hands control to
        // PokerGame.decideAction; any other value does nothing.
        switch (this.actionType) {
            case 87: {
                // Never bets below PokerGame.betLimit: with betLimit 20 and raiseAmount 5,
                // tryRaise receives 20.
                tryRaise(this.raiseAmount < PokerGame.betLimit ? PokerGame.betLimit : this.raiseAmount);
                break;
            }
            case 89:
            case 88: {
                shortStackAction();
                return;
            }
            case 90: {
                PokerGame.fold();
                return;
            }
            case 95: {
                PokerGame.decideAction();
                return;
            }
        }
    }

    /**
     * Enumerates every unseen two-card opponent hand. For hands that pass the preflopRank filter,
     * it records whether the player is ahead, tied or behind now, then deals each possible next
     * board card and records the outcome after it. It then derives winChance, impliedOdds,
     * reverseImplied, equity and maxEquity and calls computeOuts.
     */
    private void computeEquity() {
        PokerPlayer.cancelled = false;
        byte[] handCards = new byte[7];
        byte[] oppCards = new byte[7];
        byte[] board = new byte[5];
        int[][] outcomeWeights = new int[3][3];
        byte[] bestOpp = new byte[5];
        // Works on a copy, because the runout loop writes into the board and must not touch
        // PokerGame.boardCards.
        System.arraycopy(PokerGame.boardCards, 0, board, 0, 5);
        for (int i = 0; i < 9; ++i) {
            this.handCounts[i] = 0;
        }
        this.simCount = 0;
        int totalCombos = 0;
        int[] outcomeCounts = new int[3];
        handCards[0] = this.holeCards[0];
        handCards[1] = this.holeCards[1];
        System.arraycopy(board, 0, handCards, 2, 5);
        this.baseStrength = PokerGame.evaluateHand(handCards, this.bestBoard);
        this.bestScore = this.baseStrength;
        int ownScore = this.baseStrength;
        // Removing the hole cards and the dealt board cards leaves deck positions from
        // deck.position to 51 as the unseen cards that the loops walk.
        Deck deck = new Deck();
        deck.drawSpecific(this.holeCards[0]);
        deck.drawSpecific(this.holeCards[1]);
        for (int i = 0; i < 5; ++i) {
            if (board[i] != 0) {
                deck.drawSpecific(board[i]);
            }
        }
        try {
            // Saved because the inner loops move deck.position to each card they draw, and the
            // runout loop rewinds to it.
            int startPos = deck.position;
            for (int opponentCard1 = deck.position; opponentCard1 < 52; ++opponentCard1) {
                PokerPlayer.workCounter++;
                // yield to other threads every 32 iterations
                if ((PokerPlayer.workCounter & 31L) == 0L) {
                    Thread.sleep(1L);
                }
                // Checked once per step in every loop so a cancel takes effect within one hand
                // evaluation.
                if (PokerPlayer.cancelled) {
                    return;
                }
                deck.position = opponentCard1;
                byte oppCard1 = deck.draw();
                // Starts after the first opponent card, so each unordered pair is visited once.
                for (int opponentCard2 = deck.position; opponentCard2 < 52; ++opponentCard2) {
                    PokerPlayer.workCounter++;
                    if ((PokerPlayer.workCounter & 31L) == 0L) {
                        Thread.sleep(1L);
                    }
                    if (PokerPlayer.cancelled) {
                        return;
                    }
                    deck.position = opponentCard2;
                    byte oppCard2 = deck.draw();
                    oppCards[0] = oppCard1;
                    oppCards[1] = oppCard2;
                    System.arraycopy(board, 0, oppCards, 2, 5);
                    int oppScore;
                    // Tracks the best board over all opponent hands as well, so bestBoard can end
                    // up holding an opponent's five cards.
                    if ((oppScore = PokerGame.evaluateHand(oppCards, bestOpp)) > this.bestScore) {
                        System.arraycopy(bestOpp, 0, this.bestBoard, 0, 5);
                        this.bestScore = oppScore;
                    }
                    // Only opponent hands with a preflopRank of 7 or less count toward the odds;
                    // the others still feed bestScore.
                    if (PokerPlayer.preflopRank(oppCard1, oppCard2) <= 7) {
                        // Outcome 0 is ahead, 1 is tied and 2 is behind, judged on the current
                        // board.
                        int outcome = ownScore > oppScore ? 0 : (ownScore == oppScore ? 1 : 2);
                        ++outcomeCounts[outcome];
                        // Number of runout cards per opponent pair, which is the unseen cards
                        // minus the two opponent cards. For example, startPos 5 gives 45.
                        totalCombos = 52 - startPos - 2;
                        deck.position = startPos;
                        int canDraw;
                        // Slot 3 if the turn is undealt, else slot 4 if the river is undealt, else
                        // -1, which skips the runout on the river.
                        if ((canDraw = (board[3] == 0 ? 3 : (board[4] == 0 ? 4 : -1))) != -1) {
                            for (int runoutIndex = startPos; runoutIndex < 52; ++runoutIndex) {
                                PokerPlayer.workCounter++;
                                if ((PokerPlayer.workCounter & 31L) == 0L) {
                                    Thread.sleep(1L);
                                }
                                if (PokerPlayer.cancelled) {
                                    return;
                                }
                                byte runout = deck.draw();
                                // Deck indices are compared rather than card values, because the
                                // opponent's two cards are still in the deck range being walked.
                                if (opponentCard1 != runoutIndex && opponentCard2 != runoutIndex) {
                                    board[canDraw] = runout;
                                    System.arraycopy(board, 0, handCards, 2, 5);
                                    int userFinal = PokerGame.evaluateHand(handCards, null);
                                    // The player's own category tally across runouts; the
                                    // opponent's cards do not change it, so each runout card is
                                    // counted once per opponent pair.
                                    ++this.handCounts[userFinal / 100000000];
                                    ++this.simCount;
                                    System.arraycopy(board, 0, oppCards, 2, 5);
                                    int oppFinal = PokerGame.evaluateHand(oppCards, null);
                                    // Rows are the outcome before the card and columns the outcome
                                    // after it, so [2][0] counts runouts that turn a losing hand
                                    // into a winning one.
                                    outcomeWeights[outcome][userFinal > oppFinal ? 0 : (userFinal == oppFinal ? 1 : 2)]++;
                                    // Cleared so the next runout and the next opponent pair start
                                    // from the real board.
                                    board[canDraw] = 0;
                                }
                            }
                        }
                    }
                }
            }
        } catch (InterruptedException ex) {}
        // Ties count as half a win. For example, 600 ahead, 100 tied and 300 behind give (600 +
        // 50) * 100 / 1000 = 65.
        this.winChance = (outcomeCounts[0] + outcomeCounts[1] / 2) * 100 / (outcomeCounts[0] + outcomeCounts[1] + outcomeCounts[2]);
        computeOuts();
        // Improvement weight: behind to ahead counts fully, and behind to tied or tied to ahead
        // count half. Dividing by all runouts from behind or tied gives a percentage. On the river
        // the weights are all 0, so impliedOdds is 0.
        int improveWeight = (outcomeWeights[2][0] + (outcomeWeights[2][1] >> 1) + (outcomeWeights[1][0] >> 1)) * 100;
        int improveBase = outcomeCounts[2] * totalCombos + (outcomeCounts[1] * totalCombos >> 1);
        this.impliedOdds = improveBase == 0 ? 0 : improveWeight / improveBase;
        // Mirror of the improvement share, covering runouts where the player falls back from ahead
        // or tied.
        int worsenWeight = (outcomeWeights[0][2] + (outcomeWeights[1][2] >> 1) + (outcomeWeights[0][1] >> 1)) * 100;
        int worsenBase = outcomeCounts[0] * totalCombos + (outcomeCounts[1] * totalCombos >> 1);
        this.reverseImplied = worsenBase == 0 ? 0 : worsenWeight / worsenBase;
        // With winChance 65, impliedOdds 20 and reverseImplied 10: 65 + 35 * 20 / 100 = 72, then
        // 72 - 65 * 10 / 100 = 66. maxEquity stops at 72.
        this.equity = this.winChance + ((100 - this.winChance) * this.impliedOdds / 100) - (this.winChance * this.reverseImplied / 100);
        this.maxEquity = this.winChance + ((100 - this.winChance) * this.impliedOdds / 100);
    }

    /**
     * Orders the cards by lowNibble, then reads handRankTable. When both cards share their
     * highNibble, the row comes from the higher card and the column from the lower; otherwise the
     * row comes from the lower card and the column from the higher. The index stays within the 169
     * entries only when lowNibble returns 1 to 13.
     */
    public static int preflopRank(byte c1, byte c2) {
        byte high = c1;
        byte low = c2;
        if (PokerGame.lowNibble(c2) > PokerGame.lowNibble(high)) {
            high = c2;
            low = c1;
        }
        int row;
        byte kicker;
        if (PokerGame.highNibble(high) == PokerGame.highNibble(low)) {
            row = (13 - PokerGame.lowNibble(high)) * 13;
            kicker = low;
        } else {
            row = (13 - PokerGame.lowNibble(low)) * 13;
            kicker = high;
        }
        // For example, lowNibble values 13 and 12 with different highNibble give row (13 - 12) *
        // 13 = 13 and column 0, so index 13, which reads 2.
        return PokerPlayer.handRankTable[row + (13 - PokerGame.lowNibble(kicker))];
    }

    /**
     * Picks the action before any board card is dealt. It first decides at random whether to play
     * the hand, then uses the adjusted preflop rank and the size of the current bets to choose the
     * action type, action code and raiseAmount.
     */
    public final void chooseAction() {
        int rank = PokerPlayer.preflopRank(this.holeCards[0], this.holeCards[1]) - this.getSecondThreshold();
        if (rank < 0) {
            rank = 0;
        }
        // Active seats that are no longer live. Each one raises the size of the standard opening
        // raises by one betLimit.
        int extraSeats = PokerGame.countActive() - PokerGame.countLive();
        int gap = rank - this.getFirstThreshold();
        // The chance to play, in thousandths, halves with every step the rank sits above the first
        // threshold. With first threshold 6 and rank 8, gap 2 gives (10 - 2) * 100 / 4 = 200,
        // which is 20%. With rank 3, the value is 1300 and is capped to 1000, so the hand is
        // always played.
        int playChance = (10 - (rank - this.getFirstThreshold())) * 100 / (1 << (gap < 0 ? 0 : gap));
        int limit = playChance > 1000 ? 1000 : playChance;
        // The roll is 0 to 999, so a limit of 1000 can never be exceeded.
        int roll = Math.abs(GameScreen.random.nextInt() % 1000);
        // An unplayed hand hands off to decideAction when the player has more than 20% of the
        // starting stack. Otherwise it does so on half of the rolls and bets every chip on the
        // rest.
        if (roll > limit) {
            if (this.chips > 20 * PokerGame.startingStack / 100) {
                this.actionCode = 118;
                this.actionType = 95;
                return;
            }
            if (roll % 4 >= 2) {
                this.actionCode = 118;
                this.actionType = 95;
                return;
            }
            this.actionCode = 131;
            this.actionType = 87;
            this.raiseAmount = this.chips;
            return;
        }
        switch (rank) {
            case 0: {
                if (PokerGame.currentBet + this.currentBet <= PokerGame.betLimit) {
                    int bluffRoll = Math.abs(GameScreen.random.nextInt() % 1000);
                    // The bluffing flag flips on each pass through this branch, so two consecutive
                    // turns never both take the type 88 path here.
                    if (!this.bluffing && PokerGame.countLive() > 1 && bluffRoll < 500) {
                        this.bluffing = true;
                        this.actionCode = 105;
                        this.actionType = 88;
                        return;
                    }
                    this.bluffing = false;
                    this.actionCode = 106;
                    this.actionType = 87;
                    this.raiseAmount = PokerGame.betLimit * (5 + extraSeats);
                } else if (PokerGame.currentBet + this.currentBet >= 20 * PokerGame.betLimit) {
                    this.actionCode = 107;
                    this.actionType = 87;
                    this.raiseAmount = this.chips;
                } else {
                    this.actionCode = 108;
                    this.actionType = 87;
                    this.raiseAmount = PokerGame.totalBets();
                }
                return;
            }
            case 1: {
                if (PokerGame.currentBet + this.currentBet < PokerGame.betLimit * (5 + extraSeats)) {
                    int bluffRoll = Math.abs(GameScreen.random.nextInt() % 1000);
                    if (!this.bluffing && PokerGame.countLive() > 1 && bluffRoll < 500) {
                        this.bluffing = true;
                        this.actionCode = 105;
                        this.actionType = 88;
                        return;
                    }
                    this.bluffing = false;
                    this.actionCode = 106;
                    this.actionType = 87;
                    this.raiseAmount = PokerGame.betLimit * (5 + extraSeats);
                } else if (PokerGame.currentBet + this.currentBet >= 20 * PokerGame.betLimit) {
                    if (this.chips > 20 * PokerGame.startingStack / 100) {
                        this.actionCode = 109;
                        this.actionType = 88;
                        return;
                    }
                    this.actionCode = 109;
                    this.actionType = 87;
                    this.raiseAmount = this.chips;
                } else {
                    this.actionCode = 108;
                    this.actionType = 87;
                    this.raiseAmount = PokerGame.totalBets();
                }
                return;
            }
            case 2: {
                if (PokerGame.currentBet + this.currentBet <= PokerGame.betLimit * (3 + extraSeats)) {
                    this.actionCode = 106;
                    this.actionType = 87;
                    this.raiseAmount = PokerGame.betLimit * (3 + extraSeats);
                    return;
                }
                this.actionCode = 109;
                this.actionType = 88;
                return;
            }
            case 3: {
                // Folds only when the bets are large and the table bet exceeds the player's own
                // bet.
                if (PokerGame.currentBet + this.currentBet >= 5 * PokerGame.betLimit && PokerGame.currentBet > this.currentBet) {
                    this.actionCode = 110;
                    this.actionType = 90;
                    return;
                }
                if (PokerGame.currentBet + this.currentBet <= PokerGame.betLimit) {
                    this.actionCode = 111;
                    this.actionType = 87;
                    this.raiseAmount = PokerGame.betLimit * (2 + extraSeats);
                    return;
                }
                this.actionCode = 112;
                this.actionType = 88;
                return;
            }
            case 4: {
                if (PokerGame.currentBet + this.currentBet >= 3 * PokerGame.betLimit) {
                    // When facing 3 to 5 betLimits, 30% of rolls re-raise to 5 betLimits instead
                    // of folding.
                    if (PokerGame.currentBet + this.currentBet < 5 * PokerGame.betLimit && Math.abs(GameScreen.random.nextInt() % 1000) < 300) {
                        this.actionCode = 120;
                        this.actionType = 87;
                        this.raiseAmount = 5 * PokerGame.betLimit;
                        return;
                    }
                    this.actionCode = 113;
                    this.actionType = 90;
                    return;
                }
                if (PokerGame.currentBet + this.currentBet <= PokerGame.betLimit) {
                    this.actionCode = 114;
                    this.actionType = 87;
                    this.raiseAmount = PokerGame.betLimit;
                    return;
                }
                this.actionCode = 115;
                this.actionType = 88;
                return;
            }
            case 5:
            case 6: {
                if (PokerGame.currentBet + this.currentBet > 2 * PokerGame.betLimit) {
                    if (PokerGame.currentBet + this.currentBet < 5 * PokerGame.betLimit && Math.abs(GameScreen.random.nextInt() % 1000) < 200) {
                        this.actionCode = 120;
                        this.actionType = 87;
                        this.raiseAmount = 5 * PokerGame.betLimit;
                        return;
                    }
                    this.actionCode = 116;
                    this.actionType = 90;
                    return;
                }
                this.actionCode = 117;
                this.actionType = 88;
                return;
            }
            default: {
                // When the player's bet already matches the table bet, it takes type 88 and does
                // not fold. Otherwise it folds above one betLimit, and within one betLimit it
                // raises on 90% of rolls.
                if (PokerGame.currentBet - this.currentBet == 0) {
                    this.actionCode = 119;
                    this.actionType = 88;
                } else if (PokerGame.currentBet + this.currentBet > PokerGame.betLimit) {
                    this.actionCode = 118;
                    this.actionType = 90;
                } else {
                    if (Math.abs(GameScreen.random.nextInt() % 1000) < 100) {
                        this.actionCode = 119;
                        this.actionType = 88;
                    } else {
                        this.actionCode = 120;
                        this.actionType = 87;
                        this.raiseAmount = PokerGame.betLimit * (5 + extraSeats);
                    }
                }
            }
        }
    }

    /**
     * Picks the action once board cards exist. Equity is computed on demand unless simulated is
     * set. The checks run in order: very high maxEquity, then equity against the fifth threshold,
     * then opening bets when the table bet is 0, and finally a comparison with
     * PokerGame.winPercent.
     */
    public final void chooseDecision() {
        if (!this.simulated) {
            this.computeEquity();
            if (PokerPlayer.cancelled) {
                return;
            }
        }
        // With level 0 and more than three seats, the bar is 90. The player slow-plays on 30% of
        // rolls when others are live and its own bet is 0, and pushes all chips only at 98 or
        // more.
        if (this.maxEquity >= this.getFourthThreshold()) {
            if (this.currentBet == 0) {
                int roll = Math.abs(GameScreen.random.nextInt() % 1000);
                if (PokerGame.countLive() > 1 && roll < 300) {
                    this.actionCode = 121;
                    this.actionType = 88;
                    return;
                }
                this.actionCode = 122;
                this.actionType = 87;
                this.raiseAmount = PokerGame.totalBets();
                return;
            }
            if (this.maxEquity >= 98) {
                this.actionCode = 123;
                this.actionType = 87;
                this.raiseAmount = this.chips;
                return;
            }
            this.actionCode = 124;
            this.actionType = 88;
            return;
        }
        // When the table bet is non-zero and the player's own bet is 0, this block does not return
        // and the checks below decide.
        if (this.equity >= this.getFifthThreshold()) {
            if (PokerGame.currentBet == 0) {
                this.actionCode = 125;
                this.actionType = 87;
                this.raiseAmount = PokerGame.totalBets();
                return;
            }
            if (this.currentBet != 0) {
                this.actionCode = 126;
                this.actionType = 88;
                return;
            }
        }
        // Outside phase 7, any equity of 40 or more opens the betting. In phase 7 this needs
        // exactly one live opponent.
        if ((PokerGame.currentBet == 0) && ((PokerGame.phase != 7 && this.equity >= 40) || (PokerGame.phase == 7 && this.equity >= 40 && PokerGame.countLive() == 1))) {
            this.actionCode = 127;
            this.actionType = 87;
            this.raiseAmount = PokerGame.totalBets();
            return;
        }
        // Reached with equity of 80 or more only in phase 7 with more than one live opponent,
        // because every other case at 40 or more has already returned.
        if ((PokerGame.currentBet == 0) && this.equity >= 80) {
            this.actionCode = 126;
            this.actionType = 87;
            this.raiseAmount = PokerGame.totalBets();
            return;
        }
        if (PokerGame.currentBet == 0) {
            this.actionCode = 128;
            this.actionType = 88;
            return;
        }
        // Phase 7 compares the raw winChance, while other phases use the blended equity.
        int winPercent = PokerGame.winPercent();
        if (PokerGame.phase == 7 && this.winChance >= winPercent) {
            this.actionCode = 129;
            this.actionType = 88;
            return;
        }
        if (PokerGame.phase != 7 && this.equity >= winPercent) {
            this.actionCode = 129;
            this.actionType = 88;
            return;
        }
        this.actionCode = 130;
        this.actionType = 95;
    }

    /**
     * Bets with probability getThirdThreshold() out of 10. For example, a threshold of 8 bets on
     * rolls 0 to 7. A bet that would leave less than 30% of the stack becomes all chips: with 1000
     * chips, betting 800 leaves 200, which is below 300, so 1000 is bet.
     */
    private void tryRaise(int amount) {
        int roll = Math.abs(GameScreen.random.nextInt() % 10);
        int reserve = this.chips * 30 / 100;
        if (this.getThirdThreshold() > roll) {
            if (this.chips - amount < reserve) {
                amount = this.chips;
            }
            PokerGame.bet(amount);
        } else {
            // When not betting, it still bets everything if matching the table bet would leave
            // less than 30% of the stack.
            if (this.chips - PokerGame.currentBet < reserve) {
                PokerGame.bet(this.chips);
            } else {
                PokerGame.check();
            }
        }
    }

    /**
     * Checks unless matching the table bet would leave less than 30% of the chips; in that case it
     * tries to bet all chips through tryRaise's random gate.
     */
    private void shortStackAction() {
        int reserve = this.chips * 30 / 100;
        if (this.chips - PokerGame.currentBet < reserve) {
            this.tryRaise(this.chips);
        } else {
            PokerGame.check();
        }
    }

    /**
     * Column 0, used in chooseAction as the rank above which the chance to play starts halving.
     */
    public final int getFirstThreshold() {
        return PokerGame.countSeated() > 3 ? strategyHigh[this.level][0] : strategyLow[this.level][0];
    }

    /**
     * Column 1, subtracted from the preflop rank, so a higher value makes the player treat hands
     * as stronger.
     */
    public final int getSecondThreshold() {
        return PokerGame.countSeated() > 3 ? strategyHigh[this.level][1] : strategyLow[this.level][1];
    }

    private int getThirdThreshold() {
        return PokerGame.countSeated() > 3 ? strategyHigh[this.level][2] : strategyLow[this.level][2];
    }

    private int getFourthThreshold() {
        return PokerGame.countSeated() > 3 ? strategyHigh[this.level][3] : strategyLow[this.level][3];
    }

    private int getFifthThreshold() {
        return PokerGame.countSeated() > 3 ? strategyHigh[this.level][4] : strategyLow[this.level][4];
    }

    /**
     * Counts the next board cards that raise the player's hand category, and only where a hole
     * card takes part in the gain. The count is turned into hit-probability and odds values in
     * ResourceCache fixed point.
     */
    private void computeOuts() {
        this.drawCount = 0;
        byte[] handCards = new byte[7];
        byte[] outBoard = new byte[5];
        byte[] board = new byte[5];
        System.arraycopy(PokerGame.boardCards, 0, board, 0, 5);
        handCards[0] = this.holeCards[0];
        handCards[1] = this.holeCards[1];
        System.arraycopy(board, 0, handCards, 2, 5);
        // Category only: evaluateHand scores are divided by 100000000 here, as in computeEquity.
        int currentRank = PokerGame.evaluateHand(handCards, null) / 100000000;
        Deck deck = new Deck();
        deck.drawSpecific(this.holeCards[0]);
        deck.drawSpecific(this.holeCards[1]);
        for (int i = 0; i < 5; ++i) {
            if (board[i] != 0) {
                deck.drawSpecific(board[i]);
            }
        }
        int runoutSlot;
        // On the river there is no card left to come, so drawCount stays 0 and expectedGain and
        // ratioBonus keep their earlier values.
        if ((runoutSlot = (board[3] == 0 ? 3 : (board[4] == 0 ? 4 : -1))) == -1) {
            return;
        }
        int startPos = deck.position;
        // Relies on deck.draw to step through the unseen cards from startPos in order, one per
        // iteration.
        for (int i = startPos; i < 52; ++i) {
            byte drawnCard = deck.draw();
            board[runoutSlot] = drawnCard;
            System.arraycopy(board, 0, handCards, 2, 5);
            int handRank;
            if ((handRank = PokerGame.evaluateHand(handCards, outBoard) / 100000000) > currentRank) {
                int drawnRank = PokerGame.lowNibble(drawnCard);
                // For categories below 4, a gain counts only if the new card matches the lowNibble
                // of a hole card. From 4 up, it counts if either hole card is in the best five
                // cards.
                if (handRank < 4) {
                    if (drawnRank == PokerGame.lowNibble(this.holeCards[0]) || drawnRank == PokerGame.lowNibble(this.holeCards[1])) {
                        this.drawOuts[handRank]++;
                        this.drawCount++;
                    }
                } else {
                    for (int j = 0; j < outBoard.length; ++j) {
                        if (this.holeCards[0] == outBoard[j] || this.holeCards[1] == outBoard[j]) {
                            this.drawOuts[handRank]++;
                            this.drawCount++;
                            break;
                        }
                    }
                }
            }
        }
        if (this.drawCount > 0) {
            // Unseen cards left after 5 or 6 known cards.
            int deckRemaining = PokerGame.boardCards[3] == 0 ? 47 : 46;
            // expectedGain is outs / remaining, and ratioBonus is remaining / outs - 1. For
            // example, 9 outs of 47 give about 0.19 and about 4.2.
            this.expectedGain = ResourceCache.intToFixed(1) - ResourceCache.fixedDiv(ResourceCache.intToFixed(deckRemaining) - ResourceCache.intToFixed(this.drawCount), ResourceCache.intToFixed(deckRemaining));
            this.ratioBonus = ResourceCache.fixedDiv(ResourceCache.intToFixed(1), this.expectedGain) - ResourceCache.intToFixed(1);
        }
    }

    /**
     * Writes the persistent seat state between two marker shorts. Equity, animation and name text
     * are not written, and load must read the fields in exactly this order and width.
     */
    public final void save(DataOutputStream stream) throws IOException {
        // 57005 and the closing 48879 do not fit a signed short, so load compares them with their
        // sign-extended values -8531 and -16657.
        stream.writeShort(57005);
        stream.writeByte((byte)this.version);
        stream.writeShort((short)this.nameId);
        stream.writeByte(this.holeCards[0]);
        stream.writeByte(this.holeCards[1]);
        stream.writeInt(this.chips);
        stream.writeInt(this.currentBet);
        stream.writeByte((byte)this.level);
        stream.writeByte((byte)(this.dealtIn ? 1 : 0));
        stream.writeByte((byte)(this.isAllIn ? 1 : 0));
        stream.writeByte((byte)(this.bluffing ? 1 : 0));
        stream.writeByte((byte)this.style);
        stream.writeInt(this.bankroll);
        stream.writeShort(48879);
    }

    public final void load(DataInputStream stream) throws IOException {
        // A wrong opening or closing marker rejects the record, so a misaligned or truncated
        // stream fails rather than loading shifted fields.
        if (stream.readShort() != -8531) {
            throw new IOException("PokerPlayer.Load Error");
        }
        this.version = stream.readByte();
        this.nameId = stream.readShort();
        String playerName;
        // A nameId of -1, which survives the signed short round trip, means the player's own name
        // from PokerGame; any other value is looked up in the font's string table.
        if (this.nameId != -1) {
            this.name = "";
            playerName = GameScreen.font.getString(this.nameId);
        } else {
            playerName = PokerGame.playerName;
        }
        this.name = playerName;
        this.holeCards[0] = stream.readByte();
        this.holeCards[1] = stream.readByte();
        this.chips = stream.readInt();
        this.currentBet = stream.readInt();
        this.level = stream.readByte();
        // Flags are true only for the byte value 1, matching what save writes.
        this.dealtIn = stream.readByte() == 1;
        this.isAllIn = stream.readByte() == 1;
        int bluffFlag = stream.readByte();
        this.bluffing = bluffFlag == 1;
        this.style = stream.readByte();
        this.bankroll = stream.readInt();
        if (stream.readShort() != -16657) {
            throw new IOException("PokerPlayer.Load Error");
        }
    }

    /**
     * Clears both slots to no animation and marks them idle. Frame counters are left as they are,
     * because startAnim resets them.
     */
    public final void reset() {
        for (int slot = 0; slot < 2; ++slot) {
            this.currentAnim[slot] = -1;
            this.queuedAnim[slot] = -1;
            this.idle[slot] = true;
        }
    }

    /**
     * A busy slot keeps only the latest request in queuedAnim, which replaces any earlier queued
     * index. An idle slot starts at once, reusing its cached bytes when the same index is
     * restarted.
     */
    public final void startAnim(int animIndex, int slot) {
        if (animIndex == -1) {
            return;
        }
        if (!this.idle[slot]) {
            this.queuedAnim[slot] = animIndex;
        } else {
            if (this.currentAnim[slot] != animIndex || this.animData[slot] == null) {
                this.animData[slot] = ResourceCache.loadBytes("/anim.bin", animIndex);
            }
            this.currentAnim[slot] = animIndex;
            this.idle[slot] = false;
            // Byte 0 equal to 1 marks a looping animation, and byte 1 is the frame count; the
            // 5-byte frame records follow.
            this.looping[slot] = this.animData[slot][0] == 1;
            this.frameTotal[slot] = this.animData[slot][1];
            this.frameIndex[slot] = 0;
            loadFrame(slot);
        }
    }

    /**
     * Call once per tick. A frame is shown for frameDuration + 1 ticks, because the tick must
     * exceed the duration before the frame advances.
     */
    public final void advanceAnim() {
        for (int slot = 0; slot < 2; ++slot) {
            if (this.currentAnim[slot] != -1) {
                if (!this.idle[slot]) {
                    this.frameTick[slot]++;
                    if (this.frameTick[slot] > this.frameDuration[slot]) {
                        this.frameIndex[slot]++;
                        if (this.frameIndex[slot] >= this.frameTotal[slot]) {
                            // A non-looping animation goes idle before any queued index is
                            // started, because startAnim only starts an idle slot.
                            if (!this.looping[slot]) {
                                this.idle[slot] = true;
                                if (this.queuedAnim[slot] != -1) {
                                    int next = this.queuedAnim[slot];
                                    this.queuedAnim[slot] = -1;
                                    this.startAnim(next, slot);
                                } else {
                                    this.idleDelay = Math.abs(GameScreen.random.nextInt() % 100);
                                }
                                // Skips loadFrame, since startAnim has already loaded frame 0 or
                                // the slot is now idle.
                                continue;
                            } else {
                                this.frameIndex[slot] = 0;
                            }
                        }
                        loadFrame(slot);
                    }
                }
            }
        }
    }

    // each frame record: 2-byte image index, duration, x offset, y offset
    private void loadFrame(int slot) {
        this.frameTick[slot] = 0;
        // The 2-byte header comes first, so frame 3 starts at 2 + 3 * 5 = 17.
        int offset = 2 + this.frameIndex[slot] * 5;
        // Big-endian 16-bit index cast to short, so values of 32768 and above become negative.
        this.imageIndex[slot] = (short)(((this.animData[slot][offset] & 255) << 8) | (this.animData[slot][offset + 1] & 255));
        // Duration and offsets are signed bytes, so each lies in -128 to 127.
        this.frameDuration[slot] = this.animData[slot][offset + 2];
        this.offsetX[slot] = this.animData[slot][offset + 3];
        this.offsetY[slot] = this.animData[slot][offset + 4];
        // Any frame change requests a repaint.
        GameScreen.needsRepaint = true;
    }

    /**
     * Slot 0 is drawn before slot 1, so slot 1 appears on top. Anchor 20 is Graphics.TOP |
     * Graphics.LEFT, so the offsets place each image's top-left corner.
     */
    public final void draw(Graphics graphics, int x, int y) {
        if (this.idle == null) {
            return;
        }
        for (int slot = 0; slot < 2; ++slot) {
            if (!this.idle[slot] && this.currentAnim[slot] != -1) {
                graphics.drawImage(ResourceCache.images[this.imageIndex[slot]], x + this.offsetX[slot], y + this.offsetY[slot], 20);
            }
        }
    }

    /**
     * True only when neither slot is running an animation.
     */
    public final boolean isIdle() {
        for (int slot = 0; slot < 2; ++slot) {
            if (!this.idle[slot]) {
                return false;
            }
        }
        return true;
    }
}
