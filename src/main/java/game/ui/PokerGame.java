/*
 * Drives a six-seat hold'em table entirely through static state. setState moves a hand through
 * numbered phases: 0 new hand, 2 and 3 blinds, 4 hole cards and preflop betting, 5 to 7 board
 * cards, 8 showdown. update runs every frame; it animates, waits on timers and asks either the
 * human input code or PokerPlayer.act for the current seat's move. The human's moves, the blinds,
 * scripted moves and the fast-forwarded finish all go through bet or fold, which change the style
 * and dealtIn flags that nextSeat, the count helpers and update's phase checks read to tell when a
 * betting round is over. collectBets moves street bets into pots kept in seatBets, with seatActed
 * recording who may win each pot, and the showdown ranks hands by evaluateHand's banded scores.
 * paint and its helpers draw whichever screenState is open, runTutorial can drive the table from a
 * byte script, and save and load must keep the same field order.
 */
package game.ui;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All table state is static, so one table exists at a time and every method shares these fields;
 * startHand must allocate seats, seatBets, seatActed and seatRaised before setState, load, the
 * count helpers or any drawing run.
 */
public final class PokerGame {

   /**
    * Supplies the packed card bytes for hole and board cards; setState(0) shuffles it at the start
    * of every hand.
    */
   public static Deck deck = new Deck();
   /**
    * Six players indexed by seat; index order is also turn order, since nextSeat walks indexes
    * upward and wraps from 5 to 0.
    */
   public static PokerPlayer[] seats;
   /**
    * Shared board, one packed card per slot; 0 marks an undealt slot, which hand counting and
    * drawing both treat as empty.
    */
   public static byte[] boardCards = new byte[5];
   /**
    * Per board slot frame counter, set to 5 when a card lands there; update counts it down and
    * drawTable flashes the slot while it is above zero.
    */
   public static int[] flashTimers = new int[5];
   /**
    * Seat whose turn it is; the dealing and showdown loops also use it as a cursor, moving it with
    * nextSeat.
    */
   public static int currentSeat;
   /**
    * Button seat; on every street dealing and action start with the next seat after it that still
    * has to act.
    */
   public static int dealerSeat;
   /**
    * True while phase 4 is still handing out hole cards, one seat per landed card; the choice
    * panel and the action soft key stay off until it clears.
    */
   public static boolean revealing;
   /**
    * Seat where the current pass began or was last raised; bet moves it to whoever lifts the table
    * bet, and the preflop deal loop stops when currentSeat comes back to it.
    */
   public static int lastSeat;
   /**
    * Seat that posted the big blind in phase 3; preflop action starts after it, and phase 2 of the
    * next hand checks it before posting a small blind.
    */
   public static int rotatedSeat = 1;
   /**
    * Seat that posted the small blind; setState(0) advances the button only while this seat is
    * still in the game.
    */
   public static int startSeat = 1;
   /**
    * Current hand phase: 0 new hand, 2 small blind, 3 big blind, 4 hole cards and preflop betting,
    * 5 flop, 6 turn, 7 river, 8 showdown.
    */
   public static int phase;
   /**
    * Phase that the next pause in update moves to; each setState case sets it, and update forces 8
    * when only one seat is left in the hand.
    */
   public static int nextPhase;
   /**
    * Highest total any seat has put in on this street; what a seat owes is this minus that seat's
    * own currentBet.
    */
   public static int currentBet;
   /**
    * Pot totals indexed by pot number, not by seat: collectBets adds into seatBets[roundIndex], so
    * entry 0 is the main pot and later entries are side pots.
    */
   public static int[] seatBets;
   /**
    * Eligibility indexed [pot][seat]: true when the seat put chips into that pot; fold clears the
    * seat's column so a folded seat can win no pot.
    */
   public static boolean[][] seatActed;
   /**
    * Set per seat at showdown when it took a share of a pot that two or more seats paid into; the
    * result list then keeps its cards face up.
    */
   public static boolean[] seatRaised;
   /**
    * Index of the pot now collecting bets; collectBets raises it each time an all-in cap splits
    * off a pot, and only startHand and dismissing the result list reset it to 0.
    */
   public static int roundIndex;
   /**
    * Big blind; the small blind is half of it (betLimit >> 1), it is the default raise, and the
    * raise editor uses it as the lower bound.
    */
   public static int betLimit = 4;
   /**
    * Chips each new seat gets; in the tournament it is also the base for betLimit through
    * betRatios and is tripled at each new level.
    */
   public static int startingStack = 1000;
   /**
    * Seven-card buffer, two hole cards then five board cards, handed to evaluateHand at showdown.
    */
   public static byte[] handCards = new byte[7];
   /**
    * Copy of the cards the hand builders pick from; moveCard overwrites each chosen card with -1
    * so it cannot be picked twice.
    */
   public static byte[] scratchCards = new byte[7];
   /**
    * Counts filled by evaluateHand: indexes 1 to 13 count each rank and indexes 14 to 17 count
    * suits 1 to 4 (13 plus the suit nibble).
    */
   public static int[] rankCounts = new int[18];
   /**
    * Per-rank counts for a single suit, rebuilt by flushHand for each suit holding five or more
    * cards.
    */
   public static int[] suitCounts = new int[14];
   /**
    * Cleared at each new hand and street, and set when update announces an all-in.
    */
   public static boolean messageShown = false;
   /**
    * Text id of the last action, set by bet and fold (89, 88, 87, 480 or 90) and to -1 by the
    * blind phases; update appends its string to the action message and applyMood keys the human's
    * profile changes on it.
    */
   public static int messageCode = 0;
   /**
    * 0 is the cash game (200 chip stack, rebuy on bust), 1 the staged tournament whose progress is
    * saved each hand; -1 until a game starts.
    */
   public static int gameMode = -1;
   /**
    * Cleared when at most one seat is left to act as a betting phase begins; the choice panel and
    * the action soft key are shown only while it is true.
    */
   public static boolean canBet = true;
   /**
    * Row of difficultyTable used for the tournament.
    */
   public static int difficulty;
   /**
    * Text id drawn as the stake summary's title; saved with the tournament fields.
    */
   public static int tier;
   /**
    * Tournament level, starting at 1; new opponents draw their AI level from
    * PokerPlayer.thresholds[level - 1], and level difficultyTable[difficulty][1] is the final one.
    */
   public static int level;
   /**
    * Index into betRatios for the current blind stage; it advances every six hands and stops at
    * the last entry.
    */
   public static int stageIndex;
   /**
    * Hands left before the next blind rise; refilled with 6 after each rise, except once the last
    * stage is reached.
    */
   public static int handsLeft;
   /**
    * Entrants in the whole tournament, 3 to the power (levels - 1) times 6: 6, 18 and 54 for the
    * three difficulty rows.
    */
   public static int cycle;
   /**
    * Starts equal to cycle; when the human is knocked out or wins it becomes their finishing
    * place, which drawFinalScore shows next to cycle.
    */
   public static int cycleTotal;
   /**
    * Prize paid to the human when the tournament ends, from bonusAmount; 0 outside the paid
    * places.
    */
   public static int bonus;
   public static boolean bonusMode = false;
   /**
    * Per difficulty: [0] starting stack, also the prize base and the buy-in shown; [1] number of
    * levels; [3] text id of the opening popup.
    */
   public static final int[][] difficultyTable = new int[][]{{200, 1, 1000, 482}, {1000, 2, 200000, 483}, {15000, 3, 1000000, 484}};
   /**
    * Big blind as a percent of startingStack per blind stage: a 200 stack gives 200 * 2 / 100 = 4
    * at stage 0 and 20 at stage 3.
    */
   public static final int[] betRatios = new int[]{2, 4, 6, 10, 15, 20, 30, 40, 60, 80, 100, 200};
   /**
    * Percent of the prize pool paid to first, second and third place.
    */
   public static final int[] bonusRatios = new int[]{50, 30, 20};
   /**
    * Chips each seat took at the last showdown, summed over all pots; shown as "+ amount" once the
    * result list is in sortMode 2.
    */
   public static int[] seatWins = new int[6];
   /**
    * Start and exclusive end of the name text ids for each seat's opponent; initSeat adds
    * abs(random % (start - end)) to start, giving 259 to 377 for most seats and 379 to 394 for
    * seat 2.
    */
   public static final int[][] seatRanges = new int[][]{{259, 378}, {259, 378}, {379, 395}, {259, 378}, {259, 378}, {259, 378}};
   /**
    * Animation ids by action row and seat: row 0 is started for idle seats holding cards, row 1 on
    * fold, row 2 when chips go in; each pair's second entry is started on channel 0 and its first
    * on channel 1.
    */
   public static final int[][][] seatSlots = new int[][][]{{{1, 0}, {4, -1}, {7, 8}, {11, -1}, {14, -1}, {19, -1}}, {{3, -1}, {6, -1}, {10, -1}, {13, -1}, {16, -1}, {21, -1}}, {{2, -1}, {5, -1}, {9, -1}, {12, -1}, {15, -1}, {20, -1}}};
   /**
    * Frames left in the pause after a newly seated player is announced; update does nothing else
    * until it reaches 0.
    */
   public static int dealDelay;
   /**
    * Seat last checked or announced by update's seat introduction loop.
    */
   public static int dealSeat;
   /**
    * The human's running chip result across cash game hands, plus any tournament prize; the high
    * score table and the network task receive it when a game ends.
    */
   public static int sessionWinnings = 0;
   /**
    * The human's chips when the hand began; the showdown subtracts it from the current count to
    * get this hand's profit.
    */
   public static int handStartChips = 0;
   /**
    * Seven-card buffer runShowdown fills to score each remaining seat without building a best-five
    * list.
    */
   public static byte[] tempCards = new byte[7];
   /**
    * Shared buffer for short labels in the draw helpers; every user clears it before appending.
    */
   public static StringBuffer labelBuffer = new StringBuffer();
   /**
    * Image id of each seat's picture, indexed by seat; focusPanel also uses its width to decide
    * which way to scroll.
    */
   public static int[] seatBadgeImages = new int[]{59, 77, 93, 110, 129, 143};
   /**
    * Image id drawn at each seat's card spot while it holds cards and has not folded.
    */
   public static int[] seatChipImages = new int[]{50, 65, 83, 101, 118, 162};
   /**
    * Width of one rank glyph: the big digit strip holds 13 glyphs side by side, so this is its
    * width / 13.
    */
   public static int cardWidth;
   public static int cardHeight;
   /**
    * Same as cardWidth for the small digit strips used in the hand panel.
    */
   public static int smallCardWidth;
   public static int smallCardHeight;
   /**
    * Height of image 20, the first small suit icon; drawHumanCards sets each card's suit icon this
    * far below the card's glyph row.
    */
   public static int buttonHeight;
   public static int panelWidth = 21;
   public static int panelHeight = 15;
   /**
    * Sliding panels: 0 is the table scroll, whose x is the scroll offset from 0 to scrollRange; 1
    * the banner entering from the left; 2 the human's hand panel at the bottom right; 3 the action
    * choice panel on the right.
    */
   public static Tween[] panels = new Tween[4];
   /**
    * Speed passed to Tween.setTarget for the panel with the same index.
    */
   public static final int[] panelSpeeds = new int[]{8, 8, 5, 8, 5};
   /**
    * How far the table background can scroll: its width minus the screen width, or the screen
    * width when that image is not loaded.
    */
   public static int scrollRange;
   /**
    * When the current opponent's turn began; update waits 500 ms from it before announcing the
    * move.
    */
   public static long lastSwitchTime;
   /**
    * Armed by scheduleSwitch; while it and switchPending are both true, update waits out the 500
    * ms delay and then announces the move.
    */
   public static boolean switchWait;
   /**
    * Set once the current seat has chosen a move; update then announces it and hands the turn on.
    */
   public static boolean switchPending;
   /**
    * Table bet just before the current seat moved; the raise announcement shows currentBet minus
    * this.
    */
   public static int savedPot;
   /**
    * Start time of the pause that ends a phase.
    */
   public static long pauseStart;
   /**
    * Set when a phase is done; after 1000 ms update calls setState(nextPhase).
    */
   public static boolean pausing;
   /**
    * Start time of the wait after a move is announced.
    */
   public static long resumeStart;
   /**
    * Set after a move is announced; once the seat's animation is idle and 1000 ms have passed,
    * update gives the turn to the next seat.
    */
   public static boolean resuming;
   /**
    * Open screen: 0 table, 1 paged popup of the human's actionCode text, 2 hand stats, 3 odds
    * list, 4 player profile, 5 cash game bust prompt, 6 tournament result, 7 showdown list.
    */
   public static int screenState;
   /**
    * True while the human edits a raise amount digit by digit; waitForRaise then passes keys to
    * handleRaiseKeys instead of the choice list.
    */
   public static boolean raising = false;
   /**
    * Raise being edited; bet adds it on top of the call.
    */
   public static int raiseAmount;
   /**
    * When set, drawSeat prints each seat's AI level over its picture.
    */
   public static boolean showHints = false;
   /**
    * Highlighted action: 0 opens the raise editor, 1 checks or calls through bet(0), 2 folds.
    */
   public static int raiseChoice;
   /**
    * Status line drawn at the top of the table, wrapped to at most two rows.
    */
   public static StringBuffer messageText = new StringBuffer();
   /**
    * Layout from /positions.bin: ten shorts per seat as x,y pairs (picture, name plate and dealer
    * button, card spot, bet label, face-up cards), with entry 63 the board row's y; update adds 16
    * to each y once loaded.
    */
   public static short[] positions;
   /**
    * Hand category text ids indexed by score band (score / 100000000), from band 0, the
    * five-single-cards fallback, up to band 8, the straight flush.
    */
   public static final int[] spinFrames = new int[]{104, 103, 102, 101, 100, 99, 98, 97, 96};
   /**
    * Suit icon image ids indexed by suit nibble minus 1; suitIconsSmall is the hand panel's set.
    */
   public static final int[] suitIcons = new int[]{16, 17, 18, 19};
   public static final int[] suitIconsSmall = new int[]{20, 21, 22, 23};
   public static String playerName = " ";
   /**
    * Chooses the human's seat: 4 when 0, otherwise 2.
    */
   public static int mode = 0;
   /**
    * Sum of the human's per-hand profits; the profile shows it divided by handCount.
    */
   public static int totalProfit;
   public static int handCount;
   /**
    * Counted at showdown when the human's isAllIn flag is set; bet sets that flag every time the
    * seat acts through it.
    */
   public static int wonCount;
   /**
    * Profile bits rebuilt by applyMood: 8 and 4 mark tightness above 60 or below 40, 2 and 1 mark
    * aggression above 60 or below 40.
    */
   public static int traitFlags;
   /**
    * Human style scores that applyMood keeps within 0 to 100; both start at the midpoint.
    */
   public static int aggression = 50;
   public static int tightness = 50;
   public static int humanSeat;
   /**
    * False until update has loaded the digit strips, positions and panels; paint draws nothing
    * until then.
    */
   public static boolean layoutReady;
   /**
    * Result list mode: 1 shows each hand's cards and name, 2 the chips won; the first confirm
    * press moves from 1 to 2 and the second leaves the list.
    */
   public static int sortMode;
   /**
    * Tween of the card being dealt to a seat; while it moves, update waits and drawTable draws it.
    */
   private static Tween popupPanel = new Tween(0, 0, 0, 0);
   /**
    * Splits an opponent's turn over two frames: the first shows a waiting message and clears this,
    * the next calls act.
    */
   public static boolean humanTurnPending = true;
   /**
    * Checked every table frame: when true the human's analysis runs and screen 1 opens.
    */
   public static boolean statsRequested = false;
   /**
    * Set when the human's analysis was cancelled; the next waitForRaise call runs the analysis
    * again instead of reading keys.
    */
   public static boolean exitRequested = false;
   /**
    * Selected digit position in the raise editor; handleRaiseKeys keeps raiseStep equal to 10 to
    * this power.
    */
   public static int raiseDigit = 0;
   public static int raiseStep = 1;
   public static StringBuffer scratchText = new StringBuffer();
   /**
    * Highest showdown score among seats still in the hand, found when screen 7 opens; rows scoring
    * at least this are highlighted.
    */
   public static int bestRankSeen;
   /**
    * Seats still in the hand when the result list opened, one row each.
    */
   public static int activeCount;
   /**
    * Y of the result list's footer row.
    */
   public static int listY;
   public static int listTop;
   /**
    * Result row height: three line heights plus 3, but at least 40 pixels.
    */
   public static int rowHeight;
   /**
    * Whole result rows that fit between the title and the footer.
    */
   public static int visibleRows;
   /**
    * Set by setState and load; resolveHumanTurn recomputes the human's analysis only while it is
    * true.
    */
   public static boolean analysisDirty;
   /**
    * Added to the score band when a hand name is picked from spinFrames; openScreen resets it to
    * 0.
    */
   public static int scrollFrame;
   /**
    * Seat the result list starts from: the last seat to raise on a street, or 99, which
    * drawSeatListFinal turns into the seat after the dealer.
    */
   public static int listStartSeat = 0;
   /**
    * First result row shown, kept so that visibleRows rows never run past activeCount.
    */
   public static int scrollOffset;
   /**
    * True when the odds list is too tall for the screen, so drawBetInfo shows one half at a time
    * and choiceIndex picks the half.
    */
   public static boolean hasChoices;
   public static int choiceIndex;
   /**
    * Set when the profile's nine rows do not fit the screen; the profile is then split into page 0
    * and page 1.
    */
   public static boolean compactLayout = false;
   public static int page;
   /**
    * A paged text box is open; update gives it all keys and runs no table logic until it closes.
    */
   public static boolean popupShown = false;
   /**
    * While set, paint draws the banner over every screen.
    */
   public static boolean popupFlag = false;
   /**
    * Text id and box geometry handed to ResourceCache.startPaging for the current popup.
    */
   public static int popupTextId;
   public static int popupKind;
   public static int popupY;
   public static int popupWidth;
   public static int popupHeight;
   /**
    * Set by tutorial opcode 73; update waits for key 4096, then clears it and the message.
    */
   private static boolean messagePaused;
   /**
    * False while a tutorial script is pending, during which update runs runTutorial instead of
    * normal play; it turns true when the script ends, and each new seat copies it into its active
    * flag.
    */
   public static boolean tutorialActive;
   public static boolean firstRunDone;
   public static boolean tableReady;
   public static boolean inShowdown;
   /**
    * Tutorial script bytes, the reader's position in them, and frames still to wait before the
    * next opcode.
    */
   private static byte[] tutorialData;
   private static int tutorialOffset;
   private static int tutorialWait;
   /**
    * Tells the stake screen's dismiss key what to do: at 0 (tournament start) it opens the
    * difficulty popup, otherwise it only repeats the stake message; set to 60 whenever the stakes
    * rise.
    */
   public static int messageTimer = 0;
   /**
    * Set when tournament stakes change; update shows the stake summary and runs nothing else until
    * a key clears it.
    */
   public static boolean awaitingBet = false;
   /**
    * Appended after cut names; appendTruncated reserves its measured width.
    */
   public static String ellipsis = "...";


   /**
    * Suit nibble of a packed card, 1 to 4 for dealt cards; 0 for an empty slot.
    */
   public static int highNibble(byte card) {
      return card >> 4;
   }

   /**
    * Rank nibble, 1 for the two up to 13 for the ace; the -1 marker left by moveCard reads as 15,
    * which matches no rank.
    */
   public static int lowNibble(byte card) {
      return card & 15;
   }

   /**
    * Inverse of the two nibble readers: rank 13 in suit 2 packs to 13 | 32 = 45.
    */
   public static byte packCard(int rank, int suit) {
      return (byte)(rank | suit << 4);
   }

   /**
    * Creates one seat's player with startingStack chips and an AI level, then names it; the human
    * seat gets playerName and level 0. Callers must set humanSeat and level first, as both are
    * read here.
    */
   private static void initSeat(int idx) {
      seats[idx] = new PokerPlayer();
      seats[idx].active = tutorialActive;
      seats[idx].reset();
      seats[idx].chips = startingStack;
      if(gameMode == 1) {
         // A tournament opponent rolls 0 to 99 and takes the first index whose threshold for the
         // current level exceeds the roll; if none does, its level is left unchanged.
         int roll = Math.abs(GameScreen.random.nextInt() % 100);

         for(int i = 0; i < PokerPlayer.strategyHigh.length; ++i) {
            if(roll < PokerPlayer.thresholds[level - 1][i]) {
               seats[idx].level = i;
               break;
            }
         }
      } else {
         // Cash game opponents get a uniformly random level.
         seats[idx].level = Math.abs(GameScreen.random.nextInt() % PokerPlayer.strategyHigh.length);
      }

      if(idx == humanSeat) {
         // Name id -1 keeps the human out of the opponents' duplicate name check.
         seats[idx].nameId = -1;
         seats[idx].name = playerName;
         seats[idx].level = 0;
      } else {
         int unique = 0;

         // pick a random name id not used by another seat
         while(unique == 0) {
            // abs of a value modulo a negative span still falls in 0 to span - 1, so for span 119
            // the id lands between 259 and 377.
            seats[idx].nameId = seatRanges[idx][0] + Math.abs(GameScreen.random.nextInt() % (seatRanges[idx][0] - seatRanges[idx][1]));
            seats[idx].name = GameScreen.font.getString(seats[idx].nameId);
            unique = 1;

            // Seats not created yet are null and skipped; the draw repeats until no other seat
            // holds the same id.
            for(int other = 0; other < 6; ++other) {
               if(seats[other] != null && other != idx && seats[other].nameId == seats[idx].nameId) {
                  unique = 0;
                  break;
               }
            }
         }
      }

   }

   /**
    * Starts a new game: sets stakes for the mode, seats six fresh players, draws a random dealer
    * and, unless input is frozen, begins the first hand with setState(0).
    */
   public static void startHand() {
      popupShown = false;
      popupFlag = false;
      // Option 15 turns on face-up opponent cards in drawTable; every new game starts with it off.
      GameScreen.options[15] = 0;
      if(gameMode == 0) {
         // Cash game stakes: a 200 chip stack with blinds of 1 and 2.
         startingStack = 200;
         betLimit = 2;
      } else {
         startingStack = difficultyTable[difficulty][0];
      }

      // Set before the seating loop, since initSeat compares each index with humanSeat.
      humanSeat = mode == 0?4:2;
      GameScreen.gameActive = true;
      currentBet = 0;
      pausing = false;
      resuming = false;
      switchWait = false;
      canBet = true;
      seats = new PokerPlayer[6];
      seatBets = new int[6];
      seatActed = new boolean[6][];
      seatRaised = new boolean[6];
      // Set before the seats are made because initSeat reads thresholds[level - 1].
      level = 1;

      int i;
      for(i = 0; i < 6; ++i) {
         seatActed[i] = new boolean[6];
         initSeat(i);
      }

      raiseDigit = 0;
      raiseStep = 1;
      seats[humanSeat].level = 0;
      dealerSeat = Math.abs(GameScreen.random.nextInt() % 6);
      roundIndex = 0;
      if(gameMode == 0) {
         awaitingBet = false;
      } else {
         level = 1;
         stageIndex = 0;
         handsLeft = 6;
         startingStack = difficultyTable[difficulty][0];
         // First stage blinds: difficulty 0 gives 200 * 2 / 100 = 4, so 2 and 4.
         betLimit = startingStack * betRatios[stageIndex] / 100;
         messageTimer = 0;
         awaitingBet = true;
         bonusMode = false;
         // cycle = 3^(levels - 1) * 6; difficulty 2 has 3 levels, giving 9 * 6 = 54 entrants.
         cycle = 1;

         for(i = 1; i < difficultyTable[difficulty][1]; ++i) {
            cycle *= 3;
         }

         cycle *= 6;
         cycleTotal = cycle;
      }

      seats[humanSeat].version = 0;
      if(!Input.frozen) {
         setState(0);
      }

   }

   /**
    * Enters the phase queued in nextPhase; update calls it when a phase pause ends.
    */
   private static void resumeState() {
      setState(nextPhase);
   }

   /**
    * Enters a hand phase and does its one-time work: dealing, posting a blind, moving bets into
    * pots or settling them. The analysis fields of every seat (simulated, drawCount, ratioBonus,
    * drawOuts) and the status line are reset first for any phase, so the human's analysis is
    * recomputed on its next request.
    */
   public static void setState(int state) {
      phase = state;
      GameScreen.needsRepaint = true;
      analysisDirty = true;

      int i;
      for(i = 0; i < 6; ++i) {
         seats[i].simulated = false;
         seats[i].drawCount = 0;
         seats[i].ratioBonus = 0;

         for(int j = 0; j < 9; ++j) {
            seats[i].drawOuts[j] = 0;
         }
      }

      messageText.setLength(0);
      int seat;
      switch(phase) {
      case 0:
         // Phase 0 queues phase 2 directly.
         nextPhase = 2;
         deck.shuffle();
         messageShown = false;
         canBet = true;

         for(seat = 0; seat < 6; ++seat) {
            seats[seat].isAllIn = false;
            seats[seat].holeCards[0] = 0;
            seats[seat].holeCards[1] = 0;
            // Style per seat: -1 out of the game, 0 in the hand, 1 folded, 2 all-in; a seat
            // without chips is out for this hand.
            seats[seat].style = seats[seat].chips > 0?0:-1;
            seats[seat].baseStrength = 0;
            seatRaised[seat] = false;
            // seatBets and seatActed both have six rows indexed by pot, so clearing row `seat` for
            // every seat clears all pots.
            seatBets[seat] = 0;

            for(i = 0; i < 6; ++i) {
               seatActed[seat][i] = false;
            }
         }

         for(seat = 0; seat < 6; ++seat) {
            if(seats[seat].style == 0) {
               // dealtIn marks a seat that still has to act in the current pass, deal or betting
               // round; nextSeat and countLive read it.
               seats[seat].dealtIn = true;
            }
         }

         for(seat = 0; seat < 5; ++seat) {
            boardCards[seat] = 0;
         }

         // The button advances to the next seat still in only while last hand's small blind seat
         // is in; otherwise, if the button seat itself is out, it steps backward to the nearest
         // seat that is in, giving up after a full lap.
         currentSeat = dealerSeat;
         if(seats[startSeat].dealtIn) {
            nextSeat();
            dealerSeat = currentSeat;
         } else if(!seats[dealerSeat].dealtIn) {
            seat = dealerSeat;

            do {
               --dealerSeat;
               if(dealerSeat == -1) {
                  dealerSeat = 5;
               }
            } while(dealerSeat != seat && !seats[dealerSeat].dealtIn);
         }

         // Tournament bookkeeping each hand: progress is saved, and every sixth hand begins one
         // blind stage higher, with play held on the stake summary.
         if(gameMode == 1) {
            GameScreen.saveData(true);
            --handsLeft;
            if(handsLeft == 0) {
               ++stageIndex;
               // At the last stage handsLeft stays 0, the next hand takes it to -1, and this block
               // is not entered again.
               if(stageIndex >= betRatios.length) {
                  stageIndex = betRatios.length - 1;
               } else {
                  handsLeft = 6;
               }

               // Stage 5 with a 1000 stack gives 1000 * 20 / 100 = 200.
               betLimit = startingStack * betRatios[stageIndex] / 100;
               awaitingBet = true;
               messageTimer = 60;
               messageText.setLength(0);
               messageText.append(GameScreen.font.getString(186));
               KeyInput.clearSoftStates();
               KeyInput.setSoftState(138, 0);
               KeyInput.setSoftState(137, 1);
            }
         }

         // Baseline for this hand's profit, taken before any blind is posted.
         handStartChips = seats[humanSeat].chips;
         return;
      case 1:
      default:
         break;
      case 2:
         nextPhase = 3;
         // If last hand's big blind seat has left, no small blind is posted; phase 3 then sees
         // currentBet 0 and posts a full betLimit.
         if(!seats[rotatedSeat].dealtIn) {
            return;
         }

         // Heads-up the dealer posts the small blind; with more seats it is the next seat still
         // in.
         if(countSeated() > 2) {
            nextSeat();
         }

         startSeat = currentSeat;
         lastSeat = currentSeat;
         // bet treats the blind as a raise over currentBet 0, so currentBet becomes betLimit / 2
         // and lastSeat this seat.
         bet(betLimit >> 1);
         messageCode = -1;
         messageText.setLength(0);
         appendShortName(messageText, seats[currentSeat].name);
         messageText.append(' ');
         messageText.append(GameScreen.font.getString(93));
         break;
      case 3:
         nextPhase = 4;
         nextSeat();
         rotatedSeat = currentSeat;
         // After a small blind the big blind raises another half, e.g. 2 on top of 2 for betLimit
         // 4; with no small blind it posts betLimit outright. currentBet is then set to betLimit
         // whatever the seat could post.
         bet(currentBet == 0?betLimit:betLimit >> 1);
         messageCode = -1;
         currentBet = betLimit;
         messageText.setLength(0);
         appendShortName(messageText, seats[currentSeat].name);
         messageText.append(' ');
         messageText.append(GameScreen.font.getString(92));
         break;
      case 4:
         // Hole cards go out one seat per landed card while revealing is set; this case deals the
         // first seat, and update deals the rest until currentSeat comes back to lastSeat.
         revealing = true;
         nextPhase = 5;

         // Every seat still in the game, all-in seats included, is marked so the deal loop visits
         // it; update unmarks all-in seats once the deal ends.
         for(seat = 0; seat < 6; ++seat) {
            if(seats[seat].style != -1) {
               seats[seat].dealtIn = true;
            }
         }

         // With at most one seat able to act there is no betting, so the choice panel stays
         // hidden.
         if(countLive() <= 1) {
            canBet = false;
         }

         if(GameScreen.table != null) {
            GameScreen.table.stop();
            GameScreen.animFrame = 2;
            GameScreen.table.playOnce(2);
         }

         // Dealing starts at the seat after the button.
         currentSeat = dealerSeat;
         nextSeat();
         focusPanel(dealerSeat);
         lastSeat = currentSeat;
         dealPlayerCards(currentSeat, 0);
         dealPlayerCards(currentSeat, 1);
         nextSeat();
         break;
      case 5:
         nextPhase = 6;
         messageShown = false;
         // Each new street first moves the previous street's bets into the pots, splitting off
         // side pots at all-in amounts.
         collectBets();
         currentBet = 0;
         listStartSeat = 99;

         // Seats still able to bet must act again on the new street; all-in seats are left out of
         // the acting order.
         for(seat = 0; seat < 6; ++seat) {
            if(seats[seat].style == 0) {
               seats[seat].dealtIn = true;
            } else if(seats[seat].style == 2) {
               seats[seat].dealtIn = false;
            }
         }

         if(countLive() <= 1) {
            canBet = false;
         }

         currentSeat = dealerSeat;
         nextSeat();
         lastSeat = currentSeat;
         // The flop's three cards come straight off the deck.
         boardCards[0] = deck.draw();
         boardCards[1] = deck.draw();
         boardCards[2] = deck.draw();
         break;
      case 6:
         nextPhase = 7;
         messageShown = false;
         collectBets();
         currentBet = 0;
         listStartSeat = 99;

         for(seat = 0; seat < 6; ++seat) {
            if(seats[seat].style == 0) {
               seats[seat].dealtIn = true;
            } else if(seats[seat].style == 2) {
               seats[seat].dealtIn = false;
            }
         }

         if(countLive() <= 1) {
            canBet = false;
         }

         currentSeat = dealerSeat;
         nextSeat();
         lastSeat = currentSeat;
         boardCards[3] = deck.draw();
         break;
      case 7:
         nextPhase = 8;
         messageShown = false;
         collectBets();
         currentBet = 0;
         listStartSeat = 99;

         for(seat = 0; seat < 6; ++seat) {
            if(seats[seat].style == 0) {
               seats[seat].dealtIn = true;
            } else if(seats[seat].style == 2) {
               seats[seat].dealtIn = false;
            }
         }

         if(countLive() <= 1) {
            canBet = false;
         }

         currentSeat = dealerSeat;
         nextSeat();
         lastSeat = currentSeat;
         boardCards[4] = deck.draw();
         break;
      case 8:
         // Restarts the result box opening that update runs while phase is 8.
         Input.scrollPos = 0;
         nextPhase = 0;
         collectBets();
         currentBet = 0;
         int score;
         // Hands are scored only when two or more seats reach the showdown; otherwise no new
         // scores are computed, and the one seat left still takes each pot it is eligible for as
         // the only contender.
         if(countActive() > 1) {
            for(seat = 0; seat < 6; ++seat) {
               if(seats[seat].style == 0 || seats[seat].style == 2) {
                  handCards[0] = seats[seat].holeCards[0];
                  handCards[1] = seats[seat].holeCards[1];

                  for(i = 0; i < 5; ++i) {
                     handCards[i + 2] = boardCards[i];
                  }

                  // communityCards receives the best five cards, which the result list draws.
                  score = evaluateHand(handCards, seats[seat].communityCards);
                  seats[seat].baseStrength = score;
               }
            }
         }

         for(seat = 0; seat < 6; ++seat) {
            seatWins[seat] = 0;
         }

         // split every side pot among its best hands
         for(int pot = 0; pot <= roundIndex; ++pot) {
            // For each pot: find the top score among its eligible seats still in the hand (style 0
            // or 2) and count the ties.
            int best = -1;
            int winners = 1;

            for(seat = 0; seat < 6; ++seat) {
               if(seatActed[pot][seat] && (seats[seat].style == 0 || seats[seat].style == 2)) {
                  if(seats[seat].baseStrength > best) {
                     best = seats[seat].baseStrength;
                     winners = 1;
                  } else if(seats[seat].baseStrength == best) {
                     ++winners;
                  }
               }
            }

            // Integer split: a 100 chip pot shared by three tied winners pays 33 to each.
            int share = seatBets[pot] / winners;

            for(i = 0; i < 6; ++i) {
               if(seatActed[pot][i] && seats[i].baseStrength == best && (seats[i].style == 0 || seats[i].style == 2)) {
                  // The win animation plays when the human holds this pot's best score.
                  if(seats[humanSeat].baseStrength == best && (seats[humanSeat].style == 0 || seats[humanSeat].style == 2) && GameScreen.table != null) {
                     GameScreen.table.stop();
                     GameScreen.animFrame = 5;
                     GameScreen.table.playOnce(5);
                  }

                  seats[i].chips += share;
                  seatWins[i] += share;
                  int contributors = 0;

                  // seatRaised marks a winner of a pot that at least two seats paid into.
                  for(int other = 0; other < 6; ++other) {
                     if(seatActed[pot][other] && ++contributors > 1) {
                        seatRaised[i] = true;
                        break;
                     }
                  }
               }
            }
         }

         // This hand's profit, e.g. 1000 at the start and 1240 now gives 240; a loss gives a
         // negative value.
         int profit = seats[humanSeat].chips - handStartChips;
         totalProfit += profit;
         if(gameMode == 0) {
            sessionWinnings += profit;
         }

         ++handCount;
         // isAllIn is set by bet each time this seat acts and reset at the start of each hand.
         if(seats[humanSeat].isAllIn) {
            ++wonCount;
         }

         // Option 3 is cleared when the human runs out of chips in the tournament, as it also is
         // when the tournament result is dismissed.
         if(seats[humanSeat].chips == 0 && gameMode == 1) {
            GameScreen.options[3] = 0;
         }
      }

   }

   /**
    * Seats that still have to act in the current pass.
    */
   public static int countLive() {
      int count = 0;

      for(int i = 0; i < 6; ++i) {
         if(seats[i].dealtIn) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Seats still in the hand, whether able to bet (style 0) or all-in (style 2).
    */
   public static int countActive() {
      int count = 0;

      for(int i = 0; i < 6; ++i) {
         if(seats[i].style == 0 || seats[i].style == 2) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Seats with a style other than -1, folded seats included.
    */
   public static int countSeated() {
      int count = 0;

      for(int i = 0; i < 6; ++i) {
         if(seats[i].style != -1) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Moves currentSeat to the next seat in rising index order, with wrap, that still has to act.
    * When none does it stops back on the starting seat, which callers detect by comparing the seat
    * before and after.
    */
   public static void nextSeat() {
      PokerPlayer.cancelled = false;
      GameScreen.needsRepaint = true;
      int seat = currentSeat;

      do {
         // From seat 5 with seats 0 and 1 already done, it lands on seat 2.
         currentSeat = Math.abs((currentSeat + 1) % 6);
         if(currentSeat == seat) {
            return;
         }
      } while(!seats[currentSeat].dealtIn);

   }

   /**
    * Starts the wait before the current seat's move is shown: for an opponent the 500 ms delay
    * counts from now, and for the human the check or call choice is highlighted.
    */
   private static void scheduleSwitch() {
      switchPending = false;
      switchWait = true;
      if(currentSeat != humanSeat) {
         lastSwitchTime = System.currentTimeMillis();
      } else {
         raiseChoice = 1;
      }

   }

   /**
    * Scores up to seven cards, skipping zeros, with the category in the hundred-millions digit (0
    * for five single cards up to 8 for a straight flush) and the deciding ranks packed in base 13
    * below it. The base-13 part stays under 400000, so a higher category always outranks a lower
    * one. Categories are tried from best to worst and the first that matches wins; a non-null
    * result receives the five cards used.
    */
   public static int evaluateHand(byte[] cards, byte[] result) {
      for(int i = 0; i < rankCounts.length; ++i) {
         rankCounts[i] = 0;
      }

      // Index 13 + suit puts suits 1 to 4 at 14 to 17, just past the ace's rank slot 13.
      for(int i = 0; i < cards.length; ++i) {
         if(cards[i] != 0) {
            ++rankCounts[lowNibble(cards[i])];
            ++rankCounts[13 + highNibble(cards[i])];
         }
      }

      // an ace also counts below the two
      int run = rankCounts[13] != 0?1:0;
      int longestRun = 0;
      int runTop = -1;

      // Longest run of consecutive ranks: for ranks 13, 1, 2, 3, 4 the preset 1 plus ranks 1 to 4
      // gives a run of 5 ending at 4, the lowest straight.
      for(int r = 1; r <= 13; ++r) {
         if(rankCounts[r] > 0) {
            ++run;
         } else {
            run = 0;
         }

         if(run > longestRun) {
            longestRun = run;
            runTop = r;
         }
      }

      // Suit with the most cards; flushSuit is the suit nibble, 1 to 4.
      int flushCount = 0;
      int flushSuit = -1;

      for(int s = 14; s < 18; ++s) {
         if(rankCounts[s] > flushCount) {
            flushCount = rankCounts[s];
            flushSuit = s - 13;
         }
      }

      int score;
      // A straight and a flush present together are checked for sharing one suit before flushHand
      // builds the straight flush; if that fails the lower categories are tried.
      if(longestRun >= 5 && flushCount >= 5) {
         int matched = 0;

         for(int r = runTop - longestRun; r <= runTop; ++r) {
            for(int i = 0; i < cards.length; ++i) {
               int rank = lowNibble(cards[i]);
               int suit = highNibble(cards[i]);
               if(rank == r && suit == flushSuit) {
                  ++matched;
               } else if(i == cards.length) {
                  matched = 0;
               }
            }
         }

         if(matched >= 5 && (score = flushHand(cards, rankCounts, result)) != -1) {
            return score;
         }
      }

      // The order of these tries sets precedence: quads, full house, flush (highCardHand with the
      // flush suit), straight (flushHighHand with the run's top), trips, two pair, pair, then five
      // single cards.
      if((score = quadsHand(cards, rankCounts, result)) != -1) {
         return score;
      } else if((score = fullHouseHand(cards, rankCounts, result)) != -1) {
         return score;
      } else if(flushCount >= 5 && (score = highCardHand(cards, result, flushSuit)) != -1) {
         return score;
      } else if(longestRun >= 5 && (score = flushHighHand(cards, result, runTop)) != -1) {
         return score;
      } else if((score = threeOfKindHand(cards, rankCounts, result)) != -1) {
         return score;
      } else if((score = twoPairHand(cards, rankCounts, result)) != -1) {
         return score;
      } else if((score = pairHand(cards, rankCounts, result)) != -1) {
         return score;
      } else {
         return highCardRankHand(cards, rankCounts, result);
      }
   }

   /**
    * Searches each suit holding five or more cards for a run of consecutive ranks, ace allowed
    * below the two, and returns 800000000 plus the run's top rank, or -1 without a five-card run.
    * result gets the five cards rebuilt from rank and suit, lowest first.
    */
   private static int flushHand(byte[] cards, int[] rankCounts, byte[] result) {
      int bestLen = 0;
      int bestSuit = -1;
      int bestHigh = -1;

      for(int suit = 1; suit <= 4; ++suit) {
         if(rankCounts[13 + suit] >= 5) {
            int len;
            for(len = 0; len < suitCounts.length; ++len) {
               suitCounts[len] = 0;
            }

            for(len = 0; len < cards.length; ++len) {
               if(highNibble(cards[len]) == suit) {
                  ++suitCounts[lowNibble(cards[len])];
               }
            }

            // Same ace-low preset as evaluateHand, applied to this suit only.
            len = suitCounts[13] != 0?1:0;
            int best = 0;

            for(int r = 1; r <= 13; ++r) {
               if(suitCounts[r] > 0) {
                  ++len;
               } else {
                  len = 0;
               }

               if(len > best) {
                  best = len;
                  bestLen = best;
                  bestHigh = r;
                  bestSuit = suit;
               }
            }
         }
      }

      if(bestLen >= 5 && bestSuit >= 0) {
         if(result != null) {
            int index = 0;
            // Top rank 4 is the ace-low run: the ace goes in first and only four more cards are
            // filled, so result holds ace, 1, 2, 3, 4.
            if(bestHigh == 4) {
               result[0] = packCard(13, bestSuit);
               index = 1;
            }

            for(int fill = 0; fill < result.length - index; ++fill) {
               // Fills from the right: for top 9, result[4] gets rank 9 down to result[0] with
               // rank 5.
               result[4 - fill] = packCard(bestHigh - fill, bestSuit);
            }
         }

         return 800000000 + bestHigh;
      } else {
         return -1;
      }
   }

   /**
    * Four of a kind: quad is the highest rank held four times and kicker the highest other rank
    * present, scored 700000000 + quad * 13 + kicker; quad 5 with an ace kicker gives 700000078.
    */
   private static int quadsHand(byte[] cards, int[] rankCounts, byte[] result) {
      int quad = -1;

      int kicker;
      for(kicker = 1; kicker <= 13; ++kicker) {
         if(rankCounts[kicker] == 4) {
            quad = kicker;
         }
      }

      if(quad != -1) {
         kicker = -1;

         int hi;
         for(hi = 1; hi <= 13; ++hi) {
            if(rankCounts[hi] > 0 && hi != quad) {
               kicker = hi;
            }
         }

         if(result != null) {
            // Cards are picked from a copy, so the caller's array keeps its contents.
            System.arraycopy(cards, 0, scratchCards, 0, 7);
            moveCard(result, 0, quad, scratchCards);
            moveCard(result, 1, quad, scratchCards);
            moveCard(result, 2, quad, scratchCards);
            moveCard(result, 3, quad, scratchCards);
            moveCard(result, 4, kicker, scratchCards);
         }

         return 700000000 + quad * 13 + kicker;
      } else {
         return -1;
      }
   }

   /**
    * Full house: trips is the highest rank held exactly three times and pair the highest other
    * rank held two or more times, so a second set of trips can serve as the pair; scored 600000000
    * + trips * 13 + pair.
    */
   private static int fullHouseHand(byte[] cards, int[] rankCounts, byte[] result) {
      int trips = -1;

      int pair;
      for(pair = 1; pair <= 13; ++pair) {
         if(rankCounts[pair] == 3) {
            trips = pair;
         }
      }

      if(trips != -1) {
         pair = -1;

         int r;
         for(r = 1; r <= 13; ++r) {
            if(rankCounts[r] >= 2 && r != trips) {
               pair = r;
            }
         }

         if(pair != -1) {
            if(result != null) {
               System.arraycopy(cards, 0, scratchCards, 0, 7);
               moveCard(result, 0, trips, scratchCards);
               moveCard(result, 1, trips, scratchCards);
               moveCard(result, 2, trips, scratchCards);
               moveCard(result, 3, pair, scratchCards);
               moveCard(result, 4, pair, scratchCards);
            }

            return 600000000 + trips * 13 + pair;
         }
      }

      return -1;
   }

   /**
    * Builds a flush in the given suit from its five highest ranks, packed base 13 from the top:
    * ranks 13, 11, 8, 5, 2 give 500000000 + 396879. Called only when that suit holds five or more
    * cards.
    */
   private static int highCardHand(byte[] cards, byte[] result, int suit) {
      int count = 0;
      int score = 0;

      for(int r = 13; r >= 1; --r) {
         // The break takes one card per rank; a suit cannot hold the same rank twice.
         for(int i = 0; i < cards.length; ++i) {
            int rank = lowNibble(cards[i]);
            int cardSuit = highNibble(cards[i]);
            if(rank == r && cardSuit == suit) {
               if(result != null) {
                  result[count] = cards[i];
               }

               score = score * 13 + rank;
               ++count;
               break;
            }
         }

         if(count >= 5) {
            break;
         }
      }

      return 500000000 + score;
   }

   /**
    * Straight ending at rank top, scored 400000000 + top, so only the top rank separates
    * straights. result gets one card per rank from top down; for top 4 the ace is added last as
    * the low end.
    */
   private static int flushHighHand(byte[] cards, byte[] result, int top) {
      if(result != null) {
         int dest = 0;

         int r;
         for(r = top; r >= 1; --r) {
            for(int idx = 0; idx < cards.length; ++idx) {
               if(lowNibble(cards[idx]) == r) {
                  result[dest] = cards[idx];
                  ++dest;
                  break;
               }
            }

            if(dest >= 5) {
               break;
            }
         }

         if(top == 4) {
            for(r = 0; r < cards.length; ++r) {
               if(lowNibble(cards[r]) == 13) {
                  result[dest] = cards[r];
                  break;
               }
            }
         }
      }

      return 400000000 + top;
   }

   /**
    * Three of a kind with the two highest single ranks as kickers, 300000000 + trips * 169 +
    * kicker1 * 13 + kicker2; -1 without trips or without two single ranks.
    */
   private static int threeOfKindHand(byte[] cards, int[] rankCounts, byte[] result) {
      int trips = -1;
      int kicker1 = -1;
      int kicker2 = -1;

      int r;
      for(r = 1; r <= 13; ++r) {
         if(rankCounts[r] == 3) {
            trips = r;
         }
      }

      if(trips != -1) {
         for(r = 1; r <= 13; ++r) {
            if(rankCounts[r] == 1) {
               kicker1 = r;
            }
         }

         if(kicker1 != -1) {
            // Ascending scan keeps the last match, so kicker2 is the highest single rank other
            // than kicker1, i.e. the second highest.
            for(r = 1; r <= 13; ++r) {
               if(rankCounts[r] == 1 && r != kicker1) {
                  kicker2 = r;
               }
            }

            if(kicker2 != -1) {
               if(result != null) {
                  System.arraycopy(cards, 0, scratchCards, 0, 7);
                  moveCard(result, 0, trips, scratchCards);
                  moveCard(result, 1, trips, scratchCards);
                  moveCard(result, 2, trips, scratchCards);
                  moveCard(result, 3, kicker1, scratchCards);
                  moveCard(result, 4, kicker2, scratchCards);
               }

               return 300000000 + trips * 169 + kicker1 * 13 + kicker2;
            }
         }
      }

      return -1;
   }

   /**
    * Two highest pairs plus the best remaining rank, 200000000 + high * 169 + low * 13 + kicker.
    * Only ranks held exactly twice count as pairs, and the kicker may come from a third pair.
    */
   private static int twoPairHand(byte[] cards, int[] rankCounts, byte[] result) {
      int highPair = -1;
      int lowPair = -1;
      int kicker = -1;

      int r;
      for(r = 13; r >= 1; --r) {
         if(rankCounts[r] == 2) {
            highPair = r;
            break;
         }
      }

      if(highPair == -1) {
         return -1;
      }

      // Continue below the high pair to find the next lower pair.
      --r;
      for(; r >= 1; --r) {
         if(rankCounts[r] == 2) {
            lowPair = r;
            break;
         }
      }

      if(lowPair == -1) {
         return -1;
      }

      for(int i = 13; i >= 1; --i) {
         if(rankCounts[i] >= 1 && i != highPair && i != lowPair) {
            kicker = i;
            break;
         }
      }

      if(kicker == -1) {
         return -1;
      }

      if(result != null) {
         System.arraycopy(cards, 0, scratchCards, 0, 7);
         moveCard(result, 0, highPair, scratchCards);
         moveCard(result, 1, highPair, scratchCards);
         moveCard(result, 2, lowPair, scratchCards);
         moveCard(result, 3, lowPair, scratchCards);
         moveCard(result, 4, kicker, scratchCards);
      }

      return 200000000 + highPair * 169 + lowPair * 13 + kicker;
   }

   /**
    * One pair with three kickers, 100000000 + pair * 2197 + k1 * 169 + k2 * 13 + k3, where 2197 =
    * 13^3; -1 when fewer than three single ranks exist, e.g. with only two hole cards.
    */
   private static int pairHand(byte[] cards, int[] rankCounts, byte[] result) {
      int pair = -1;
      int kicker1 = -1;
      int kicker2 = -1;
      int kicker3 = -1;

      for(int r = 13; r >= 1; --r) {
         if(rankCounts[r] == 2) {
            pair = r;
            break;
         }
      }

      if(pair == -1) {
         return -1;
      } else {
         // keep the three highest single cards
         for(int r = 1; r <= 13; ++r) {
            // Each new single pushes the earlier ones down a place: singles 2, 7, 9, 12 end as
            // kicker1 12, kicker2 9, kicker3 7.
            if(rankCounts[r] == 1) {
               if(kicker1 != -1) {
                  if(kicker2 != -1) {
                     kicker3 = kicker2;
                  }

                  kicker2 = kicker1;
               }

               kicker1 = r;
            }
         }

         if(kicker3 != -1) {
            if(result != null) {
               System.arraycopy(cards, 0, scratchCards, 0, 7);
               moveCard(result, 0, pair, scratchCards);
               moveCard(result, 1, pair, scratchCards);
               moveCard(result, 2, kicker1, scratchCards);
               moveCard(result, 3, kicker2, scratchCards);
               moveCard(result, 4, kicker3, scratchCards);
            }

            return 100000000 + pair * 2197 + kicker1 * 169 + kicker2 * 13 + kicker3;
         } else {
            return -1;
         }
      }
   }

   /**
    * Fallback: the five highest ranks held once, weighted by powers of 13 (28561 = 13^4). Each
    * pass continues below the rank the previous one took; with fewer than five singles the missing
    * values stay -1.
    */
   private static int highCardRankHand(byte[] cards, int[] rankCounts, byte[] result) {
      int v1 = -1;
      int v2 = -1;
      int v3 = -1;
      int v4 = -1;
      int v5 = -1;

      int r;
      for(r = 13; r >= 1; --r) {
         if(rankCounts[r] == 1) {
            v1 = r;
            --r;
            break;
         }
      }

      while(r >= 1) {
         if(rankCounts[r] == 1) {
            v2 = r;
            --r;
            break;
         }

         --r;
      }

      while(r >= 1) {
         if(rankCounts[r] == 1) {
            v3 = r;
            --r;
            break;
         }

         --r;
      }

      while(r >= 1) {
         if(rankCounts[r] == 1) {
            v4 = r;
            --r;
            break;
         }

         --r;
      }

      while(r >= 1) {
         if(rankCounts[r] == 1) {
            v5 = r;
            break;
         }

         --r;
      }

      if(result != null) {
         System.arraycopy(cards, 0, scratchCards, 0, 7);
         moveCard(result, 0, v1, scratchCards);
         moveCard(result, 1, v2, scratchCards);
         moveCard(result, 2, v3, scratchCards);
         moveCard(result, 3, v4, scratchCards);
         moveCard(result, 4, v5, scratchCards);
      }

      return 0 + v1 * 28561 + v2 * 2197 + v3 * 169 + v4 * 13 + v5;
   }

   /**
    * Minimal move for the current seat: fold when it owes chips, otherwise check.
    */
   public static void decideAction() {
      if(currentBet - seats[currentSeat].currentBet > 0) {
         fold();
      } else {
         check();
      }

   }

   /**
    * Marks the current seat folded (style 1), done for this pass and out of every pot's
    * eligibility, and starts its fold animation.
    */
   public static void fold() {
      seats[currentSeat].style = 1;
      messageCode = 90;
      seats[currentSeat].dealtIn = false;
      for (int i = 0; i < 6; ++i) {
         seatActed[i][currentSeat] = false;
      }
      seats[currentSeat].startAnim(PokerGame.seatSlots[1][currentSeat][1], 0);
      seats[currentSeat].startAnim(PokerGame.seatSlots[1][currentSeat][0], 1);
   }

   public static void check() {
      PokerGame.bet(0);
   }

   /**
    * Single entry for checks, calls, raises, all-ins and blinds, where raise is the amount on top
    * of matching currentBet. It moves the chips, sets messageCode, lifts currentBet and lastSeat
    * when this seat now leads, and marks the seat as having acted. A seat that cannot cover what
    * is asked puts in all its chips and becomes style 2.
    */
   public static void bet(int raise) {
      int amount = 0;
      PokerPlayer pl = seats[currentSeat];
      int anim;
      if(!pl.isAllIn) {
         pl.isAllIn = true;
      }

      // With only one seat able to bet there is no one to answer a raise, so it becomes a call or
      // check.
      if(countPlaying() == 1) {
         raise = 0;
      }

      if(raise == 0) {
         if(currentBet == pl.currentBet) {
            messageCode = 89;
         } else {
            // A seat that cannot put in more than the call goes all-in with its remaining chips.
            if(pl.chips + pl.currentBet <= currentBet) {
               amount = pl.chips;
               pl.style = 2;
               pl.dealtIn = false;
               anim = 480;
            } else {
               amount = currentBet - pl.currentBet;
               anim = 88;
            }

            messageCode = anim;
         }
      } else if(pl.chips + pl.currentBet <= currentBet) {
         amount = pl.chips;
         pl.style = 2;
         pl.dealtIn = false;
         messageCode = 480;
      } else {
         if(pl.chips + pl.currentBet <= currentBet + raise) {
            amount = pl.chips;
            pl.style = 2;
            anim = 480;
         } else {
            // E.g. currentBet 40, seat already in for 10 with 100 left, raise 20: 40 - 10 + 20 =
            // 50 goes in and currentBet becomes 60.
            amount = currentBet - pl.currentBet + raise;
            anim = 87;
         }

         messageCode = anim;

         // A raise reopens the round: every seat still able to bet must act again.
         for(int i = 0; i < 6; ++i) {
            if(seats[i].style == 0) {
               seats[i].dealtIn = true;
            }
         }
      }

      // Cleared in every case, so nextSeat passes this seat until a later raise marks it again.
      pl.dealtIn = false;
      pl.currentBet += amount;
      pl.chips -= amount;
      if(pl.currentBet > currentBet) {
         lastSeat = currentSeat;
         currentBet = pl.currentBet;
      }

      // Chip animations play only once cards are out, so blinds post without one; row 2 is used
      // when chips go in, row 0, the set update uses for idle seats, for checks and all-ins.
      if(amount >= 0 && phase >= 4) {
         int row;
         if(seats[currentSeat].style != 2 && amount > 0) {
            row = 2;
         } else {
            row = 0;
         }

         seats[currentSeat].startAnim(PokerGame.seatSlots[row][currentSeat][1], 0);
         seats[currentSeat].startAnim(PokerGame.seatSlots[row][currentSeat][0], 1);
      }

   }

   /**
    * Moves each seat's street bet into the pots. The smallest positive all-in bet caps what every
    * seat puts in the current pot, and anything above the cap goes into a new pot through a
    * recursive call. E.g. all-in A 30 with B and C at 100: pot 0 gets 90 for A, B and C, then pot
    * 1 gets 140 for B and C.
    */
   private static void collectBets() {
      int high = 0;

      for(int i = 0; i < 6; ++i) {
         if(seats[i].currentBet > high) {
            high = seats[i].currentBet;
         }
      }

      int sidePot = 0;
      int cap = high;

      // an all-in player caps the current pot
      for(int i = 0; i < 6; ++i) {
         if(seats[i].style == 2 && seats[i].currentBet <= cap && seats[i].currentBet > 0) {
            cap = seats[i].currentBet;
            sidePot = 1;
         }
      }

      if(high > 0) {
         for(int i = 0; i < 6; ++i) {
            int part = seats[i].currentBet > cap?cap:seats[i].currentBet;
            // Eligibility for this pot is taken from what each seat puts in during this
            // collection.
            seatActed[roundIndex][i] = part > 0;
            seatBets[roundIndex] += part;
            seats[i].currentBet -= part;
         }

         int remaining = 0;

         for(int i = 0; i < 6; ++i) {
            if(seats[i].currentBet > 0) {
               sidePot = 1;
               remaining = 1;
               break;
            }
         }

         // After an all-in cap, later bets go into a fresh pot even when nothing is left over now,
         // so the all-in seat cannot share in them.
         if(sidePot != 0) {
            ++roundIndex;
            if(remaining != 0) {
               collectBets();
            }
         }

      }
   }

   /**
    * All chips on the table: every pot plus bets not yet collected.
    */
   public static int totalBets() {
      int total = 0;

      for (int i = 0; i < seatBets.length; ++i) {
         total += seatBets[i];
      }

      for (int i = 0; i < 6; ++i) {
         total += seats[i].currentBet;
      }

      return total;
   }

   /**
    * Table bet as a percent of itself plus the whole table total: currentBet 50 with 150 on the
    * table gives 5000 / 200 = 25.
    */
   public static int winPercent() {
      int pot = totalBets();
      return currentBet * 100 / (currentBet + pot);
   }

   /**
    * Writes the tournament fields only when gameMode is 1, then the hand state, the pots up to
    * roundIndex and every seat, with the same marker int at both ends; load must read in exactly
    * this order, and most fields are written as single bytes.
    */
   public static void save(DataOutputStream dos) throws IOException {
      dos.writeInt(-559038737);
      dos.writeByte((byte)gameMode);
      if(gameMode == 1) {
         dos.writeByte((byte)difficulty);
         dos.writeByte((byte)tier);
         dos.writeByte((byte)stageIndex);
         dos.writeByte((byte)handsLeft);
         dos.writeByte((byte)level);
         dos.writeInt(betLimit);
         dos.writeInt(startingStack);
         dos.writeByte((byte)cycle);
         dos.writeByte((byte)cycleTotal);
      }

      dos.writeByte((byte)phase);
      dos.writeByte((byte)nextPhase);
      dos.writeByte((byte)dealerSeat);
      dos.writeByte((byte)currentSeat);
      dos.writeInt(currentBet);

      for (int i = 0; i < 5; ++i) {
         dos.writeByte(boardCards[i]);
      }

      dos.writeByte(roundIndex);

      for (int i = 0; i <= roundIndex; ++i) {
         dos.writeInt(seatBets[i]);
         for (int seat = 0; seat < 6; ++seat) {
            dos.writeBoolean(seatActed[i][seat]);
         }
      }

      for (int i = 0; i < 6; ++i) {
         seats[i].save(dos);
      }

      dos.writeInt(-559038737);
   }

   /**
    * Reads what save wrote into the seat and pot arrays startHand allocated, then marks the
    * human's analysis stale and re-arms the turn delay. Only the closing marker is compared, and a
    * mismatch throws IOException.
    */
   public static void load(DataInputStream stream) throws IOException {
      analysisDirty = true;
      messageText.setLength(0);
      if (stream == null) {
         System.out.println("DIS is null");
         throw new IOException("LoadState Error");
      } else {
         // The opening marker is read past without a check.
         stream.readInt();
         gameMode = stream.readByte();
         if (gameMode == 1) {
            difficulty = stream.readByte();
            tier = stream.readByte();
            stageIndex = stream.readByte();
            handsLeft = stream.readByte();
            level = stream.readByte();
            betLimit = stream.readInt();
            startingStack = stream.readInt();
            cycle = stream.readByte();
            cycleTotal = stream.readByte();
         }

         phase = stream.readByte();
         nextPhase = stream.readByte();
         dealerSeat = stream.readByte();
         currentSeat = stream.readByte();
         currentBet = stream.readInt();

         for (int i = 0; i < 5; ++i) {
            boardCards[i] = stream.readByte();
         }

         roundIndex = stream.readByte();

         for (int i = 0; i <= roundIndex; ++i) {
            seatBets[i] = stream.readInt();
            for (int seat = 0; seat < 6; ++seat) {
               seatActed[i][seat] = stream.readBoolean();
            }
         }

         for (int i = 0; i < 6; ++i) {
            seats[i].load(stream);
            // Cleared so update does not replay the seat introductions for restored seats.
            seats[i].active = false;
         }

         if (stream.readInt() != -559038737) {
            throw new IOException("LoadState Error");
         }
         scheduleSwitch();
      }
   }

   /**
    * Copies the first card of the given rank from the pool (last parameter) into cards[index] and
    * sets that pool slot to -1; if the rank is absent, cards[index] keeps its old value.
    */
   private static void moveCard(byte[] cards, int index, int cardIndex, byte[] result) {
      for(int i = 0; i < result.length; ++i) {
         if(lowNibble(result[i]) == cardIndex) {
            cards[index] = result[i];
            result[i] = -1;
            break;
         }
      }

   }

   /**
    * Seats still able to bet: in the hand and not all-in.
    */
   private static int countPlaying() {
      int result = 0;

      for(int i = 0; i < 6; ++i) {
         if(seats[i].style == 0) {
            ++result;
         }
      }

      return result;
   }

   /**
    * Finishes the hand without the human, who has just folded with option 16 set: remaining
    * preflop players call or fold at random by hand strength, missing board cards are dealt, every
    * player gets one betting pass, and phase 8 settles the pots.
    */
   private static void runShowdown() {
      if(countActive() > 1) {
         switch(phase) {
         // Cases fall through: from preflop all five board cards are dealt, from the flop the turn
         // and river, from the turn only the river; phase 7 deals none.
         case 4:
            nextSeat();

            while(countPlaying() > 1 && countLive() > 0) {
               PokerPlayer pl = seats[currentSeat];
               // Call odds out of 1000 fall as strength rises above the first threshold: excess -2
               // gives (10 + 2) * 100 / 1 = 1200, capped to a sure call; excess 2 gives 8 * 100 /
               // 4 = 200, a 20% call.
               int strength = PokerPlayer.preflopRank(pl.holeCards[0], pl.holeCards[1]) - pl.getSecondThreshold();
               if(strength < 0) {
                  strength = 0;
               }

               int excess = strength - pl.getFirstThreshold();
               int callChance = (10 - (strength - pl.getFirstThreshold())) * 100 / (1 << (excess < 0?0:excess));
               if(callChance > 1000) {
                  callChance = 1000;
               }

               int roll = Math.abs(GameScreen.random.nextInt() % 1000);
               if(roll < callChance) {
                  check();
               } else {
                  fold();
               }

               nextSeat();
            }

            if(countActive() <= 1) {
               System.out.println("getNumActivePlayers<=1");
               setState(8);
               return;
            }

            // dealHoleCard fills board slots, each with a short flash.
            dealHoleCard(0);
            dealHoleCard(1);
            dealHoleCard(2);
         case 5:
            dealHoleCard(3);
         case 6:
            dealHoleCard(4);
            break;
         default:
            break;
         }

         // Scores every remaining hand with a null result, keeping only the number.
         for(int seat = 0; seat < 6; ++seat) {
            if(seats[seat].style == 0 || seats[seat].style == 2) {
               if (seats[seat].style == 0) {
                  seats[seat].dealtIn = true;
               }

               tempCards[0] = seats[seat].holeCards[0];
               tempCards[1] = seats[seat].holeCards[1];
               System.arraycopy(boardCards, 0, tempCards, 2, 5);
               seats[seat].baseStrength = evaluateHand(tempCards, null);
            }
         }

         collectBets();
         currentBet = 0;
         currentSeat = dealerSeat;
         nextSeat();
         int pot = totalBets();

         while(countPlaying() > 1 && countLive() > 0) {
            int percent = winPercent();
            // Trips or better bet or raise up to a target; inside this branch the score exceeds
            // 200000000, so the target is the table total, or betLimit while that is 0.
            if(seats[currentSeat].baseStrength > 300000000) {
               int target;
               if((target = seats[currentSeat].baseStrength > 200000000?pot:pot * 3 >> 2) == 0) {
                  target = seats[currentSeat].baseStrength > 200000000?betLimit:betLimit >> 1;
               }

               if(currentBet == 0) {
                  bet(target);
               } else if(currentBet < target) {
                  listStartSeat = currentSeat;
                  bet(target - currentBet);
               } else {
                  check();
               }
            } else if(seats[currentSeat].baseStrength < 300000000 && percent > 30 || currentBet == 0) {
               check();
            } else {
               fold();
            }

            nextSeat();
         }
      }

      setState(8);
   }

   /**
    * Preloads each image id listed in record 2 of /load.bin that is not cached yet, and clears
    * layoutReady so update builds the layout again.
    */
   public static void loadImages() {
      layoutReady = false;
      short[] imageIds = ResourceCache.loadShortsFrom("/load.bin", 2);

      for(int i = 0; i < imageIds.length; ++i) {
         if(ResourceCache.images[imageIds[i]] == null) {
            ResourceCache.getImage(imageIds[i]);
         }
      }

   }

   /**
    * Per-frame logic. Once loading is done it builds the layout if layoutReady is false, then runs
    * table play or the open screen's key handling by screenState. On the table it first advances
    * animations and panels, and only when nothing is moving or waiting drives the turn cycle:
    * announce a move after 500 ms, pass the turn after 1000 ms, end a phase after a 1000 ms pause.
    */
   public static void update() {
      if(GameScreen.suspended) {
         Input.reset();
         return;
      }

      // ease the result box open
      if((phase == 8 || screenState == 1) && Input.scrollPos < Input.scrollMax) {
         // Closes a third of the remaining gap, rounded up to even and at least 1: from 0 toward
         // 100 the box grows to 34, 56, 70, 80 and so on without overshooting.
         int third = (Input.scrollMax - Input.scrollPos) / 3;
         int even = third + (third & 1);
         int growth = even == 0?1:even;
         Input.scrollPos += growth;
         GameScreen.needsRepaint = true;
      }

      int i;
      // Runs when loading has finished (stackTop below 0) and layoutReady is false, then sets it.
      if(!layoutReady && ResourceCache.stackTop < 0) {
         try {
            // Digit strips are chosen by the current language's name.
            ResourceCache.images[24] = Image.createImage("/bnum_" + GameScreen.langNames[GameScreen.langIndex].toLowerCase() + ".png");
            ResourceCache.images[26] = Image.createImage("/rnum_" + GameScreen.langNames[GameScreen.langIndex].toLowerCase() + ".png");
            ResourceCache.images[25] = Image.createImage("/bnumt_" + GameScreen.langNames[GameScreen.langIndex].toLowerCase() + ".png");
            ResourceCache.images[27] = Image.createImage("/rnumt_" + GameScreen.langNames[GameScreen.langIndex].toLowerCase() + ".png");
         } catch (Exception ignored) {}

         // Each strip holds 13 rank glyphs, so one glyph is a thirteenth of the width.
         cardWidth = ResourceCache.images[24].getWidth() / 13;
         cardHeight = ResourceCache.images[24].getHeight();
         smallCardWidth = ResourceCache.images[25].getWidth() / 13;
         smallCardHeight = ResourceCache.images[25].getHeight();
         ResourceCache.images[16].getWidth();
         ResourceCache.images[16].getHeight();
         ResourceCache.images[20].getWidth();
         buttonHeight = ResourceCache.images[20].getHeight();
         positions = ResourceCache.readShortArray("/positions.bin");

         for(i = 0; i < 6; ++i) {
            // Odd entries are y values; adding 16 matches the 16 pixel offset at which drawTable
            // places the table background.
            positions[i * 10 + 1] += 16;
            positions[i * 10 + 3] += 16;
            positions[i * 10 + 5] += 16;
            positions[i * 10 + 7] += 16;
            positions[i * 10 + 9] += 16;
         }

         panelWidth = ResourceCache.images[33].getWidth();
         panelHeight = ResourceCache.images[33].getHeight();
         positions[63] += 16;
         panels[0] = new Tween(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
         scrollRange = ResourceCache.images[14] != null?ResourceCache.images[14].getWidth() - GameScreen.screenWidth:GameScreen.screenWidth;
         int titleWidth = ResourceCache.images[30].getWidth();
         int titleHeight = ResourceCache.images[30].getHeight() + 0;
         // The banner starts off the left edge and the two side panels off the right edge; later
         // setTarget calls slide them in.
         panels[1] = new Tween(-titleWidth, 16, titleWidth, titleHeight);
         int choiceWidth = ResourceCache.images[29].getWidth();
         int choiceHeight = ResourceCache.images[29].getHeight();
         panels[3] = new Tween(GameScreen.screenWidth, 16, choiceWidth, choiceHeight);
         int handWidth = ResourceCache.images[15].getWidth();
         int handHeight = ResourceCache.images[15].getHeight();
         panels[2] = new Tween(GameScreen.screenWidth, GameScreen.screenHeight - handHeight, handWidth, handHeight);
         // Restores the tournament soft keys when not on the stake screen, adding the action key
         // when it is the human's turn after the deal.
         if(gameMode != 0 && !awaitingBet) {
            KeyInput.clearSoftStates();
            KeyInput.setSoftState(137, 1);
            if(ResourceCache.stackTop < 0 && currentSeat == humanSeat && phase >= 4 && !revealing) {
               KeyInput.setSoftState(135, 0);
            }
         }

         // Option 10 turns on the seat name plates in drawTable.
         GameScreen.options[10] = 1;
         messageText.setLength(0);
         messagePaused = false;
         layoutReady = true;
         GameScreen.needsRepaint = true;
         focusPanel(currentSeat);
      }

      // No play logic runs during a screen transition.
      if(GameScreen.transitionPhase != 0) {
         return;
      }

      // The stake screen takes all input: one key suspends the game, the other dismisses it, and
      // nothing else runs while awaitingBet is set.
      if(awaitingBet && layoutReady) {
         if(KeyInput.isKeyHeld(262144) != 0) {
            GameScreen.suspended = true;
            GameScreen.wasSuspended = true;
         }

         if(KeyInput.isKeyHeld(131088) != 0) {
            awaitingBet = false;
            // At tournament start the dismiss opens the difficulty popup and slides the banner in;
            // after later stake rises it only repeats the stake message.
            if(messageTimer == 0) {
               messageTimer = 60;
               bonusMode = true;
               popupFlag = true;
               popupShown = true;
               popupTextId = difficultyTable[difficulty][3];
               popupKind = 2;
               popupY = panels[1].y + panels[1].height + (GameScreen.font.lineHeight << 1);
               popupWidth = GameScreen.screenWidth - 16;
               popupHeight = GameScreen.font.lineHeight * 6;
               ResourceCache.startPaging(popupKind, popupY, popupWidth, popupHeight, popupTextId, GameScreen.font);
               panels[1].x = -panels[1].width;
               panels[1].setTarget(0, panels[1].y, panelSpeeds[1]);
               KeyInput.clearSoftStates();
               KeyInput.setSoftState(138, 0);
            } else {
               messageText.setLength(0);
               messageText.append(GameScreen.font.getString(186));
               KeyInput.clearSoftStates();
            }

            KeyInput.setSoftState(137, 1);
         }

         return;
      }

      switch(screenState) {
      case 0:
         long curTime = System.currentTimeMillis();
         // Runs the human's analysis first; if it was cancelled the game suspends and
         // exitRequested makes waitForRaise try again later.
         if(statsRequested) {
            resolveHumanTurn();
            if(PokerPlayer.cancelled) {
               PokerPlayer.cancelled = false;
               exitRequested = true;
               GameScreen.suspended = true;
               GameScreen.wasSuspended = true;
               GameScreen.needsRepaint = true;
            } else {
               statsRequested = false;
               openScreen(1);
            }
         }

         if(KeyInput.isKeyHeld(262144) != 0 && !raising) {
            GameScreen.suspended = true;
            GameScreen.wasSuspended = true;
         }

         for(i = 0; i < 6; ++i) {
            // Animations advance each frame; when a seat's idle delay has run out, a seat in the
            // hand with both hole cards restarts its idle animation.
            seats[i].advanceAnim();
            if(seats[i].idleDelay >= 0) {
               --seats[i].idleDelay;
            } else if(seats[i].isIdle() && seats[i].style == 0 && seats[i].holeCards[0] != 0 && seats[i].holeCards[1] != 0) {
               seats[i].startAnim(seatSlots[0][i][1], 0);
               seats[i].startAnim(seatSlots[0][i][0], 1);
            }
         }

         boolean isMovingFlag = false;

         // Panels step one frame each. When the table scroll stops away from 0 the hand panel
         // slides in, and the choice panel too when the human is to act after the blinds.
         for(i = 0; i < 4; ++i) {
            if(panels[i] != null && panels[i].isMoving()) {
               isMovingFlag = true;
               panels[i].step();
               GameScreen.needsRepaint = true;
               if(i == 0 && !panels[0].isMoving()) {
                  if(currentSeat == humanSeat && panels[0].x != 0 && phase > 3 && !pausing) {
                     panels[3].x = GameScreen.screenWidth;
                     panels[3].setTarget(GameScreen.screenWidth - panels[3].width, panels[3].y, panelSpeeds[3]);
                  }

                  if(panels[0].x != 0) {
                     panels[2].setTarget(GameScreen.screenWidth - panels[2].width, GameScreen.screenHeight - panels[2].height, panelSpeeds[2]);
                  }
               }
            }
         }

         // A card is flying to a seat; play waits until it lands.
         if(popupPanel.isMoving()) {
            popupPanel.step();
            GameScreen.needsRepaint = true;
            return;
         }

         // Deals the next seat each time a card lands; back at lastSeat, all-in seats leave the
         // acting order and action starts after the big blind seat.
         if(phase == 4 && revealing) {
            if(currentSeat != lastSeat) {
               dealPlayerCards(currentSeat, 0);
               dealPlayerCards(currentSeat, 1);
               nextSeat();
               return;
            }

            for(i = 0; i < 6; ++i) {
               if(seats[i].style == 2) {
                  seats[i].dealtIn = false;
               }
            }

            revealing = false;
            currentSeat = rotatedSeat;
            nextSeat();
            focusPanel(currentSeat);
            return;
         }

         for(i = 0; i < boardCards.length; ++i) {
            if(flashTimers[i] > 0) {
               --flashTimers[i];
               GameScreen.needsRepaint = true;
            }
         }

         // An open popup takes all keys: on a single page the confirm key closes it and, for the
         // difficulty popup, slides the banner away; on longer text the keys page through it.
         if(popupShown) {
            if(ResourceCache.singlePage == 1) {
               if(KeyInput.isKeyHeld(131088) != 0) {
                  popupShown = false;
                  popupFlag = false;
                  if(bonusMode) {
                     bonusMode = false;
                     panels[1].setTarget(-panels[1].width, panels[1].y, panelSpeeds[1]);
                     KeyInput.clearSoftStates();
                     KeyInput.setSoftState(137, 1);
                  }
               }
            } else if(KeyInput.isKeyHeld(131090) != 0) {
               ResourceCache.scrollPage(0);
            }

            if(KeyInput.isKeyHeld(1) != 0) {
               ResourceCache.scrollPage(1);
            }

            return;
         }

         // After a tutorial pause only key 4096 resumes play.
         if(messagePaused) {
            if(KeyInput.isKeyHeld(4096) != 0) {
               messagePaused = false;
               messageText.setLength(0);
            }
            return;
         }
         // While a tutorial script is pending it replaces normal play.
         if (!tutorialActive) {
            runTutorial();
            return;
         }
         if (isMovingFlag) {
            return;
         }

         // Introduces seats flagged active one at a time: the first found is focused and named and
         // ten frames are waited out; seats passed on the way, or all of them while input is
         // frozen, simply have the flag cleared.
         if(dealDelay == 0) {
            for(i = 0; i < 6; ++i) {
               if(!Input.frozen && seats[i].active) {
                  focusPanel(i);
                  dealDelay = 10;
                  dealSeat = i;
                  seats[dealSeat].active = false;
                  messageText.setLength(0);
                  appendShortName(messageText, seats[dealSeat].name);
                  messageText.append(' ');
                  messageText.append(GameScreen.font.getString(475));
                  GameScreen.needsRepaint = true;
                  return;
               }

               dealSeat = i;
               seats[dealSeat].active = false;
            }
         }

         if(dealDelay > 0) {
            --dealDelay;
            return;
         }

         if (switchPending && switchWait) {
            // 500 ms after the move was chosen the choice panel slides away and the move is
            // announced; a raise on a later street with nothing bet before it uses text 479
            // instead of 87.
            if (curTime - lastSwitchTime > 500L) {
               switchWait = false;
               panels[3].setTarget(GameScreen.screenWidth, panels[3].y, panelSpeeds[3]);
               resuming = true;
               resumeStart = curTime;
               GameScreen.needsRepaint = true;
               messageText.setLength(0);
               appendShortName(messageText, seats[currentSeat].name);
               messageText.append(' ');
               if (!messageShown && messageCode == 480) {
                  messageShown = true;
                  messageText.append(GameScreen.font.getString(messageCode));
               } else if (messageCode == 87) {
                  if (savedPot == 0 && phase >= 5) {
                     messageText.append(GameScreen.font.getString(479));
                  } else {
                     messageText.append(GameScreen.font.getString(87));
                  }
               } else {
                  messageText.append(GameScreen.font.getString(messageCode));
               }

               if (messageCode == 87) {
                  messageText.append(' ');
                  // Shows how much the table bet went up: 20 before and 60 after shows 40.
                  ResourceCache.appendMoney(messageText, currentBet - savedPot);
               }

               if (currentSeat == humanSeat) {
                  KeyInput.clearSoftStates();
                  KeyInput.setSoftState(137, 1);
               }
            }

            return;
         }

         // Passes the turn once the seat's animation is idle and a second has gone by; if nextSeat
         // finds no one else to act the seat stays current and later frames' phase checks end the
         // round.
         if(resuming) {
            if(!seats[currentSeat].isIdle()) {
               return;
            }

            if(curTime - resumeStart > 1000L) {
               resuming = false;
               int previous = currentSeat;
               nextSeat();
               if(previous != currentSeat) {
                  KeyInput.clearSoftStates();
                  KeyInput.setSoftState(137, 1);
                  focusPanel(currentSeat);
                  scheduleSwitch();
               }

               GameScreen.needsRepaint = true;
            }

            return;
         }

         // After a second, enters nextPhase; reaching phase 8 opens the result list.
         if(pausing) {
            if(curTime - pauseStart > 1000L) {
               pausing = false;
               resumeState();
               if(phase == 8) {
                  openScreen(7);
                  return;
               }

               focusPanel(currentSeat);
               scheduleSwitch();
            }

            return;
         }

         // Keys 8 and 4 scroll the table to its right and left ends; scrolling left also brings
         // the hand panel in and sends the choice panel out.
         if(!raising) {
            if(KeyInput.isKeyHeld(8) != 0) {
               panels[0].setTarget(scrollRange, 0, panelSpeeds[0]);
               GameScreen.needsRepaint = true;
            } else if(KeyInput.isKeyHeld(4) != 0) {
               panels[0].setTarget(0, 0, panelSpeeds[0]);
               if(panels[0].isMoving()) {
                  panels[2].setTarget(GameScreen.screenWidth - panels[2].width, GameScreen.screenHeight - panels[2].height, panelSpeeds[2]);
                  panels[3].setTarget(GameScreen.screenWidth, panels[3].y, panelSpeeds[3]);
               }

               GameScreen.needsRepaint = true;
            }
         }

         // Blind and new hand phases need no input and pause straight into the next phase.
         switch(phase) {
         case 0:
         case 2:
         case 3:
            pausing = true;
            pauseStart = System.currentTimeMillis();
            GameScreen.needsRepaint = true;
            return;
         case 4:
         case 5:
         case 6:
         case 7:
            // Everyone else folded: go to the showdown.
            if(countActive() == 1) {
               nextPhase = 8;
               pausing = true;
               pauseStart = System.currentTimeMillis();
               GameScreen.needsRepaint = true;
               return;
            }

            // The street is over when no one is left to act, or when nothing is bet and only one
            // seat can still bet.
            if(currentBet == 0 && countPlaying() == 1 || countLive() == 0) {
               pausing = true;
               pauseStart = System.currentTimeMillis();
               GameScreen.needsRepaint = true;
               return;
            }

            // The human's move comes from waitForRaise; true means a move was made and its
            // announcement starts.
            if(currentSeat == humanSeat) {
               savedPot = currentBet;
               switchPending = waitForRaise();
               if(switchPending) {
                  analysisDirty = true;
               }

               humanTurnPending = true;
               return;
            } else if(humanTurnPending) {
               messageText.setLength(0);
               appendShortName(messageText, seats[currentSeat].name);
               messageText.append(GameScreen.font.getString(497));
               GameScreen.needsRepaint = true;
               humanTurnPending = false;
               return;
            } else {
               savedPot = currentBet;
               // If act was cancelled the game suspends; switchPending stays false, so the seat is
               // asked again on a later frame.
               seats[currentSeat].act();
               if(PokerPlayer.cancelled) {
                  PokerPlayer.cancelled = false;
                  GameScreen.suspended = true;
                  GameScreen.wasSuspended = true;
                  GameScreen.needsRepaint = true;
                  return;
               }

               switchPending = true;
               humanTurnPending = true;
               return;
            }
         default:
            return;
         }
      case 1:
         // Screen 1 waits for the banner slide, then pages its text with keys 2 and 1, opens the
         // stats screen on 131072 or returns to the table on 262144.
         if(panels[1].isMoving()) {
            panels[1].step();
            GameScreen.needsRepaint = true;
            // A banner that came to rest off either edge re-enters from the left.
            if(!panels[1].isMoving() && (panels[1].x == GameScreen.screenWidth || panels[1].x == -panels[1].width)) {
               panels[1].x = -panels[1].width;
               panels[1].setTarget(0, panels[1].y, panelSpeeds[1]);
            }
            return;
         }

         if(KeyInput.isKeyHeld(2) != 0) {
            ResourceCache.scrollPage(0);
            return;
         }

         if(KeyInput.isKeyHeld(1) != 0) {
            ResourceCache.scrollPage(1);
            return;
         }

         if(KeyInput.isKeyHeld(131072) != 0) {
            popupShown = false;
            openScreen(2);
            return;
         }

         if(KeyInput.isKeyHeld(262144) != 0) {
            KeyInput.setSoftState(135, 0);
            popupShown = false;
            openScreen(0);
            return;
         }
         break;
      case 2:
         // Screens 2, 3 and 4 form a ring: key 4 goes 2 to 4, 4 to 3 and 3 to 2, and key 8 the
         // other way.
         if(KeyInput.isKeyHeld(4) != 0) {
            openScreen(4);
         } else if(KeyInput.isKeyHeld(8) != 0) {
            openScreen(3);
         }

         if(KeyInput.isKeyHeld(262144) != 0) {
            popupShown = false;
            KeyInput.setSoftState(135, 0);
            openScreen(0);
            return;
         }
         break;
      case 3:
         // On small screens keys 1 and 2 choose which half of the odds list is shown.
         if(hasChoices) {
            if(KeyInput.isKeyHeld(1) != 0 && choiceIndex != 0) {
               choiceIndex = 0;
               GameScreen.needsRepaint = true;
            }

            if(KeyInput.isKeyHeld(2) != 0 && choiceIndex != 1) {
               choiceIndex = 1;
               GameScreen.needsRepaint = true;
            }
         }

         if(KeyInput.isKeyHeld(4) != 0) {
            openScreen(2);
         } else if(KeyInput.isKeyHeld(8) != 0) {
            openScreen(4);
         }

         if(KeyInput.isKeyHeld(262144) != 0) {
            KeyInput.setSoftState(135, 0);
            popupShown = false;
            openScreen(0);
            return;
         }
         break;
      case 4:
         // updateRaise only turns the profile's pages on compact screens.
         updateRaise();
         if(KeyInput.isKeyHeld(4) != 0) {
            openScreen(3);
         } else if(KeyInput.isKeyHeld(8) != 0) {
            openScreen(2);
         }

         if(KeyInput.isKeyHeld(262144) != 0) {
            KeyInput.setSoftState(135, 0);
            popupShown = false;
            openScreen(0);
            return;
         }
         break;
      case 5:
         // Cash game bust: one key rebuys to the starting stack and resumes after a pause, the
         // other returns to the menu.
         if(KeyInput.isKeyHeld(131072) != 0) {
            popupShown = false;
            seats[humanSeat].chips = startingStack;
            openScreen(0);
            pausing = true;
            pauseStart = System.currentTimeMillis();
            return;
         }

         if(KeyInput.isKeyHeld(262144) != 0) {
            popupShown = false;
            Input.setNext(0);
            GameScreen.setState(3);
            return;
         }
         break;
      case 6:
         // Tournament over: back to the menu, and the winnings go to the network task when one is
         // enabled and idle.
         if(KeyInput.isKeyHeld(16) == 0 && KeyInput.isKeyHeld(131072) == 0) {
            break;
         }

         GameScreen.options[3] = 0;
         Input.setNext(0);
         GameScreen.setState(3);
         if(NetworkTask.enabled && !NetworkTask.busy) {
            if(NetworkTask.mode == 8) {
               NetworkTask.lastStatus = sessionWinnings;
               Input.setNext(47);
               return;
            }

            Input.setNext(56);
            new NetworkTask(30, null, null, sessionWinnings).start();
            return;
         }
         break;
      case 7:
         // Keys 1 and 2 scroll the rows within 0 to activeCount - visibleRows.
         if(KeyInput.isKeyHeld(1) != 0) {
            --scrollOffset;
            if(scrollOffset < 0) {
               scrollOffset = 0;
            }

            GameScreen.needsRepaint = true;
         } else if(KeyInput.isKeyHeld(2) != 0) {
            ++scrollOffset;
            if(scrollOffset + visibleRows > activeCount) {
               scrollOffset = activeCount - visibleRows;
            }

            GameScreen.needsRepaint = true;
         }

         // The first press swaps cards for chips won; the second ends the hand.
         if(KeyInput.isKeyHeld(4096) != 0) {
            GameScreen.needsRepaint = true;
            if(sortMode == 1) {
               sortMode = 2;
               return;
            }

            panels[3].setTarget(GameScreen.screenWidth, panels[3].y, panelSpeeds[3]);
            // In the cash game a seat without chips leaves only when its version is 1; in the
            // tournament any seat without chips is out.
            if(gameMode == 0) {
               for(i = 0; i < 6; ++i) {
                  if(seats[i].chips <= 0 && seats[i].version == 1) {
                     seats[i].style = -1;
                  }
               }
            } else {
               for(i = 0; i < 6; ++i) {
                  seats[i].style = seats[i].chips > 0?0:-1;
               }
            }

            // Pots restart from pot 0 for the next hand.
            roundIndex = 0;
            if(seats[humanSeat].chips == 0) {
               if(gameMode == 0) {
                  openScreen(5);
               } else {
                  if(gameMode == 1) {
                     GameScreen.options[3] = 0;
                  }

                  bonus = 0;
                  // Knocked out at the final level: the place is the others still seated plus one,
                  // and places 1 to 3 are paid, e.g. two others left gives place 3 and a 20%
                  // share.
                  if(level == difficultyTable[difficulty][1]) {
                     cycleTotal = countSeated() + 1;
                     if(cycleTotal <= bonusRatios.length) {
                        bonus = bonusAmount(cycleTotal - 1);
                        sessionWinnings += bonus;
                     }

                     // Beating highScores[9] inserts the result; the returned slot gets playerName
                     // when it holds a different name.
                     if(sessionWinnings > GameScreen.highScores[9]) {
                        int slot = GameScreen.insertHighScore(sessionWinnings);
                        if(slot >= 0 && GameScreen.highScoreNames[slot].compareTo(playerName) != 0) {
                           GameScreen.highScoreNames[slot] = new String(playerName);
                        }

                        GameScreen.saveData(false);
                     }
                  } else {
                     // Knocked out before the final level: the place counts every entrant of the
                     // later levels. With 3 levels, at level 1 and three others still seated: 3^2
                     // * 6 = 54, minus (6 - 3), plus 1 gives place 52.
                     cycleTotal = 1;

                     for(i = 1; i < difficultyTable[difficulty][1] - (level - 1); ++i) {
                        cycleTotal *= 3;
                     }

                     cycleTotal *= 6;
                     cycleTotal -= 6 - countSeated();
                     ++cycleTotal;
                     bonus = 0;
                  }

                  openScreen(6);
               }
            } else {
               // Cash game with everyone else gone returns to the menu.
               if(gameMode == 0 && countSeated() <= 1) {
                  KeyInput.clearSoftStates();
                  Input.setNext(0);
                  GameScreen.setState(3);
               }

               if(gameMode == 1) {
                  if(level == difficultyTable[difficulty][1]) {
                     // Last one seated at the final level wins first prize.
                     if(countSeated() <= 1) {
                        cycleTotal = 1;
                        bonus = bonusAmount(0);
                        sessionWinnings += bonus;
                        if(sessionWinnings > GameScreen.highScores[9]) {
                           int slot = GameScreen.insertHighScore(sessionWinnings);
                           if(slot >= 0 && GameScreen.highScoreNames[slot].compareTo(playerName) != 0) {
                              GameScreen.highScoreNames[slot] = new String(playerName);
                           }

                           GameScreen.saveData(false);
                        }

                        openScreen(6);
                     } else {
                        openScreen(0);
                        pausing = true;
                        pauseStart = System.currentTimeMillis();
                     }
                  } else if(countSeated() <= 2) {
                     ++level;
                     stageIndex = 0;
                     messageTimer = 60;
                     awaitingBet = true;
                     startingStack *= 3;
                     handsLeft = 6;
                     betLimit = startingStack * betRatios[stageIndex] / 100;

                     for(i = 0; i < 6; ++i) {
                        if(seats[i].style == -1) {
                           System.out.println("Calling sitdown");
                           initSeat(i);
                           System.out.println("End calling sitdown");
                           // New opponents get half to just under the full stack: a 600 stack
                           // gives 300 plus 0 to 299.
                           seats[i].chips = (startingStack >> 1) + Math.abs(GameScreen.random.nextInt() % (startingStack >> 1));
                        }
                     }

                     dealerSeat = Math.abs(GameScreen.random.nextInt() % 6);
                     openScreen(0);
                     setState(0);
                  } else {
                     openScreen(0);
                     pausing = true;
                     pauseStart = System.currentTimeMillis();
                  }
               } else {
                  if(countSeated() > 1) {
                     openScreen(0);
                  }

                  pausing = true;
                  pauseStart = System.currentTimeMillis();
               }
            }

            // Animation 4 plays each time the result list is dismissed.
            if(GameScreen.table != null) {
               GameScreen.table.stop();
               GameScreen.animFrame = 4;
               GameScreen.table.playOnce(4);
            }
         }
         break;
      default:
         break;
      }
   }

   /**
    * Handles the human's turn and returns true only when a move was made. Key 131072, or a pending
    * retry, runs the analysis and opens screen 1 instead. Choice keys work only while the table is
    * scrolled to scrollRange, where focusPanel shows the choice panel.
    */
   private static boolean waitForRaise() {
      if((KeyInput.isKeyHeld(131072) == 0 || raising) && !exitRequested) {
         if(raising) {
            if(handleRaiseKeys()) {
               return true;
            }
         } else {
            if(panels[0].x != scrollRange) {
               return false;
            }

            // Up cycles raise (0), call (1) and fold (2), skipping raise when the human cannot put
            // in more than the call; with nothing owed, up from 0 wraps to 1.
            if(KeyInput.isKeyHeld(1) != 0) {
               --raiseChoice;
               if(raiseChoice <= 0 && seats[humanSeat].chips <= currentBet - seats[humanSeat].currentBet) {
                  raiseChoice = 2;
               } else if(raiseChoice < 0) {
                  raiseChoice = currentBet - seats[humanSeat].currentBet > 0?2:1;
               }

               GameScreen.needsRepaint = true;
            }

            // Down wraps the other way; with nothing owed fold is skipped, so 1 goes to 0.
            if(KeyInput.isKeyHeld(2) != 0) {
               ++raiseChoice;
               if(currentBet - seats[humanSeat].currentBet < 0 && raiseChoice > 1 || raiseChoice > 2) {
                  raiseChoice = seats[humanSeat].chips <= currentBet - seats[humanSeat].currentBet?1:0;
               } else if(currentBet - seats[humanSeat].currentBet == 0 && raiseChoice == 2) {
                  raiseChoice = 0;
               }

               GameScreen.needsRepaint = true;
            }

            if(KeyInput.isKeyHeld(16) != 0) {
               boolean acted = false;
               switch(raiseChoice) {
               case 0:
                  // Default raise is betLimit, lowered to what is left after calling, or to the
                  // whole stack when that is below betLimit.
                  raiseAmount = seats[humanSeat].chips < betLimit?seats[humanSeat].chips:(seats[humanSeat].chips - (currentBet - seats[humanSeat].currentBet) < betLimit?seats[humanSeat].chips - (currentBet - seats[humanSeat].currentBet):betLimit);
                  raising = true;
                  raiseDigit = 0;
                  raiseStep = 1;
                  KeyInput.clearSoftStates();
                  KeyInput.setSoftState(138, 0);
                  KeyInput.setSoftState(134, 1);
                  break;
               case 1:
                  bet(0);
                  applyMood();
                  acted = true;
                  break;
               case 2:
                  // With nothing owed, the fold choice opens the popup for text 132 instead of
                  // folding.
                  if(currentBet - seats[humanSeat].currentBet == 0) {
                     seats[humanSeat].actionCode = 132;
                     openScreen(1);
                     acted = false;
                     break;
                  }

                  fold();
                  applyMood();
                  // With option 16 set, a fold plays the rest of the hand out at once and opens
                  // the result list.
                  if(GameScreen.options[16] == 1) {
                     runShowdown();
                     openScreen(7);
                     panels[3].setTarget(GameScreen.screenWidth, panels[3].y, panelSpeeds[3]);
                     break;
                  }

                  acted = true;
                  break;
               default:
                  break;
               }

               GameScreen.needsRepaint = true;
               return acted;
            }
         }

         return false;
      } else {
         // Retry after a cancelled analysis; a second cancel suspends the game again.
         exitRequested = false;
         resolveHumanTurn();
         if(PokerPlayer.cancelled) {
            PokerPlayer.cancelled = false;
            exitRequested = true;
            GameScreen.suspended = true;
            GameScreen.wasSuspended = true;
            GameScreen.needsRepaint = true;
            return false;
         } else {
            openScreen(1);
            return false;
         }
      }
   }

   /**
    * Draws the open screen: the table for 0, 1, 6 and 7 (covered with tiles for 1, 6 and 7), a
    * plain background screen for 2 to 5, then the banner and popup when flagged. Nothing is drawn
    * before the layout is ready or while hidden, and a suspended game draws only the background
    * and Input.render.
    */
   public static void paint(Graphics gfx) {
      if(GameScreen.suspended) {
         GameScreen.drawBackground(gfx);
         Input.render(gfx);
      } else if(!layoutReady) {
         ;
      } else if(GameScreen.hidden) {
         ;
      } else {
         gfx.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
         switch(screenState) {
         case 0:
            drawTable(gfx);
            drawSeatListTitle(gfx, 6);
            if(raising) {
               drawRaiseAmount(gfx);
            } else if(panels[3].x < GameScreen.screenWidth && phase >= 4 && !revealing && currentSeat == humanSeat && !switchPending && seats[humanSeat].style != 2 && canBet) {
               drawRaiseChoices(gfx);
            }

            if(awaitingBet) {
               drawStatsSummary(gfx);
            }
            break;
         case 1:
            drawTable(gfx);
            fillTable(gfx, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            drawSeatListTitle(gfx, 6);
            break;
         case 2:
            GameScreen.drawBackground(gfx);
            drawStats(gfx);
            break;
         case 3:
            GameScreen.drawBackground(gfx);
            drawBetInfo(gfx);
            break;
         case 4:
            GameScreen.drawBackground(gfx);
            drawInfoPanel(gfx);
            break;
         case 5:
            GameScreen.drawBackground(gfx);
            break;
         case 6:
            drawTable(gfx);
            fillTable(gfx, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            drawFinalScore(gfx);
            break;
         case 7:
            drawTable(gfx);
            fillTable(gfx, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            drawSeatListFinal(gfx);
            break;
         default:
            break;
         }

         if(popupFlag) {
            drawSeatListTitle(gfx, 6);
         }

         if(popupShown) {
            Input.drawBox(gfx, 4, ResourceCache.originY - 4, GameScreen.screenWidth - 8, ResourceCache.contentHeight + 8 - 0);
            ResourceCache.drawPaging(gfx);
            Input.drawBoxFrame(gfx, 4, ResourceCache.originY - 4, GameScreen.screenWidth - 8, ResourceCache.contentHeight + 8 - 0);
         }

      }
   }

   /**
    * Draws the scrolled table: background, then per seat its chips, picture, name plate, dealer
    * button and bet, then the board, main pot, the human's hand panel and the status line. Every x
    * subtracts panels[0].x so all of it scrolls together.
    */
   private static void drawTable(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      g.drawImage(ResourceCache.images[14], 0 - panels[0].x, 16, 20);

      for(int seat = 0; seat < seats.length; ++seat) {
         if(seats[seat].style != -1 && !seats[seat].active) {
            int x;
            short y;
            // Image 41 at the face-up spot marks a seat with chips in front of it or in play.
            if(seats[seat].chips + seats[seat].currentBet > 0) {
               x = positions[seat * 10 + 8] - panels[0].x;
               y = positions[seat * 10 + 9];
               g.drawImage(ResourceCache.images[41], x, y, 20);
            }

            // The chip image at the card spot shows the seat holds cards and has not folded.
            if(seats[seat].holeCards[1] != 0 && seats[seat].style != 1) {
               x = positions[seat * 10 + 4] - panels[0].x;
               y = positions[seat * 10 + 5];
               g.drawImage(ResourceCache.images[seatChipImages[seat]], x, y, 20);
            }

            drawSeat(g, seat);
            if(GameScreen.options[10] == 1) {
               drawSeatBadge(g, seat);
            }

            // Face-up cards need option 15 and a seat still in the hand; the version and hole card
            // tests decide which seats qualify, and the two cards sit 28 pixels apart.
            if(seats[seat].style != -1 && seats[seat].style != 1 && (seats[seat].version != 0 || seats[humanSeat].holeCards[0] == 0) && GameScreen.options[15] == 1 && seats[humanSeat].holeCards[1] != 0) {
               x = positions[seat * 10 + 8] - panels[0].x;
               y = positions[seat * 10 + 9];
               drawCard(g, x, y, seats[seat].holeCards[0]);
               drawCard(g, x + 28, y, seats[seat].holeCards[1]);
            }

            if(popupPanel.isMoving()) {
               // Alternates two frames by step parity while the dealt card flies.
               int frame = (popupPanel.stepsLeft & 1) == 1?39:40;
               g.drawImage(ResourceCache.images[frame], popupPanel.x - panels[0].x + 0, popupPanel.y, 20);
            }

            if(seat == dealerSeat) {
               x = positions[seat * 10 + 2] - panels[0].x;
               y = positions[seat * 10 + 3];
               g.drawImage(ResourceCache.images[12], x - (ResourceCache.images[12].getWidth() >> 1), y - (ResourceCache.images[12].getHeight() >> 1) + 0, 20);
            }

            if(seats[seat].currentBet > 0) {
               labelBuffer.setLength(0);
               ResourceCache.appendMoney(labelBuffer, seats[seat].currentBet);
               GameScreen.font.measureText(labelBuffer);
               x = positions[seat * 10 + 6] - panels[0].x;
               y = positions[seat * 10 + 7];
               GameScreen.font.draw(g, x, y, labelBuffer);
            }
         }
      }

      // Board x moves linearly from right-aligned, start = screenWidth - (28 * count + 4), at
      // scroll 0 to x 4 at scrollRange: 240 pixels wide with 3 cards runs from 152 down to 4.
      int cardCount = 0;

      for(int i = 0; i < boardCards.length; ++i) {
         if(boardCards[i] != 0) {
            ++cardCount;
         }
      }

      // board cards slide along with the table scroll
      int boardX = panels[0].x * (4 - (GameScreen.screenWidth - (28 * cardCount + 4))) / scrollRange + (GameScreen.screenWidth - (28 * cardCount + 4));
      short boardY = positions[63];

      for(int i = 0; i < boardCards.length; ++i) {
         if(boardCards[i] != 0) {
            drawCard(g, boardX + 28 * i, boardY + 0, boardCards[i]);
            if(flashTimers[i] > 0) {
               Input.drawFlash(g, boardX + 28 * i, boardY + 0, 28, 37, flashTimers[i]);
            }
         }
      }

      // Only pot 0 is labelled, sliding like the board.
      if(seatBets[0] > 0) {
         labelBuffer.setLength(0);
         labelBuffer.append(GameScreen.font.getString(396));
         ResourceCache.appendMoney(labelBuffer, seatBets[0]);
         int textWidth = GameScreen.font.measureText(labelBuffer);
         int textX = panels[0].x * (4 - (GameScreen.screenWidth - (textWidth + 4))) / scrollRange + (GameScreen.screenWidth - (textWidth + 4));
         GameScreen.font.draw(g, textX, boardY - GameScreen.font.lineHeight + 0, labelBuffer);
      }

      if(seats[humanSeat].holeCards[1] != 0) {
         drawHumanCards(g);
      }

      // A message wider than one row gets a black band two rows tall behind the wrapped text.
      if(GameScreen.smallFont.measureText(messageText) > GameScreen.screenWidth - 8) {
         g.setColor(0);
         g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.smallFont.lineHeight << 1);
      }

      // maxRows is shared font state, so it goes back to 1 after this draw.
      BitmapFont.maxRows = 2;
      GameScreen.smallFont.drawWrapped(g, 4, 0, GameScreen.screenWidth - 8, messageText, 0);
      BitmapFont.maxRows = 1;
   }

   /**
    * Seat picture, the player's animation over it when not idle, and with showHints the AI level
    * at its centre.
    */
   private static void drawSeat(Graphics g, int idx) {
      int x = positions[idx * 10 + 0] - panels[0].x;
      short y = positions[idx * 10 + 1];
      g.drawImage(ResourceCache.images[seatBadgeImages[idx]], x, y, 20);
      if(!seats[idx].isIdle()) {
         seats[idx].draw(g, x, y);
      }

      if(showHints) {
         labelBuffer.setLength(0);
         labelBuffer.append(seats[idx].level);
         GameScreen.font.draw(g, x + (ResourceCache.images[seatBadgeImages[idx]].getWidth() >> 1), y + (ResourceCache.images[seatBadgeImages[idx]].getHeight() >> 1), labelBuffer);
      }

   }

   /**
    * Name plate and chip bar for a seat, skipped when the plate lies fully off screen. The plate
    * image marks the current seat and folded seats; the bar is a left cap, enough middle pieces to
    * cover the chip text and a right cap, each a third of image 28.
    */
   private static void drawSeatBadge(Graphics g, int idx) {
      int imgIndex = idx == currentSeat?32:29;
      if(seats[idx].style == 1) {
         imgIndex = 31;
      }

      int x = positions[idx * 10 + 2] - panels[0].x;
      short y = positions[idx * 10 + 3];
      int width = ResourceCache.images[imgIndex].getWidth();
      int height = ResourceCache.images[imgIndex].getHeight();
      if(x < GameScreen.screenWidth && x + width > 0) {
         labelBuffer.setLength(0);
         if(seats[idx].name == null) {
            labelBuffer.append("PAT EXAMPLE");
         } else {
            appendTruncated(labelBuffer, seats[idx].name, width - 8, GameScreen.smallFont);
         }

         int textWidth = GameScreen.smallFont.measureText(labelBuffer) + 0;
         g.drawImage(ResourceCache.images[imgIndex], x, y, 20);
         GameScreen.smallFont.draw(g, x + (width - textWidth >> 1) + 0, y + (height - GameScreen.smallFont.lineHeight >> 1), labelBuffer);
         x += 4;
         int barY = y + height;

         labelBuffer.setLength(0);
         ResourceCache.appendMoney(labelBuffer, seats[idx].chips);
         int numWidth = GameScreen.font.measureText(labelBuffer) + 0;
         int capWidth = ResourceCache.images[28].getWidth();
         int capHeight = ResourceCache.images[28].getHeight();
         capWidth /= 3;
         ResourceCache.drawClipped(g, ResourceCache.images[28], x, barY, capWidth, capHeight, 0, 0);
         int segX = x + capWidth;

         // Middle pieces are added until the text width is covered: text 25 wide with 10 wide
         // pieces takes 3.
         for(int drawn = 0; drawn < numWidth; drawn += capWidth) {
            ResourceCache.drawClipped(g, ResourceCache.images[28], segX, barY, capWidth, capHeight, capWidth, 0);
            segX += capWidth;
         }

         ResourceCache.drawClipped(g, ResourceCache.images[28], segX, barY, capWidth, capHeight, capWidth << 1, 0);
         GameScreen.font.draw(g, x + capWidth + 0, barY + (capHeight - GameScreen.font.lineHeight >> 1), labelBuffer);
      }
   }

   /**
    * Edits raiseAmount one decimal digit at a time, the digit chosen by raiseStep. Up and down
    * change only that digit with no carry, left and right move to a higher or lower digit or jump
    * to the maximum or minimum at the ends, cancel leaves the editor and confirm bets the amount.
    * Returns true only on confirm.
    */
   private static boolean handleRaiseKeys() {
      int digitValue;
      if(KeyInput.isKeyHeld(1) != 0) {
         // Digit under the cursor: 45 with step 10 is 4, so up gives 55; at 9 it stays.
         digitValue = raiseAmount / raiseStep % 10;
         if(digitValue < 9) {
            raiseAmount += raiseStep;
         }

         // The top is what is left after calling; on the human's turn currentSeat is humanSeat, so
         // both indexes name the same player.
         if(raiseAmount > seats[currentSeat].chips - (currentBet - seats[humanSeat].currentBet)) {
            raiseAmount = seats[currentSeat].chips - (currentBet - seats[humanSeat].currentBet);
         }

         GameScreen.needsRepaint = true;
      } else if(KeyInput.isKeyHeld(2) != 0) {
         // The floor is betLimit, or the stack left after calling when that is smaller.
         int minRaise = seats[humanSeat].chips - (currentBet - seats[humanSeat].currentBet) < betLimit?seats[humanSeat].chips - (currentBet - seats[humanSeat].currentBet):betLimit;
         digitValue = raiseAmount / raiseStep % 10;
         if(digitValue > 0) {
            raiseAmount -= raiseStep;
         }

         if(raiseAmount < minRaise) {
            raiseAmount = minRaise;
         }

         if(raiseAmount > seats[currentSeat].chips) {
            raiseAmount = seats[currentSeat].chips;
         }

         GameScreen.needsRepaint = true;
      } else if(KeyInput.isKeyHeld(4) != 0) {
         // A higher digit is offered only while it fits the stack: 1500 chips allow steps up to
         // 1000.
         if(raiseStep * 10 <= seats[currentSeat].chips) {
            ++raiseDigit;
            raiseStep *= 10;
         } else {
            raiseAmount = seats[currentSeat].chips - (currentBet - seats[humanSeat].currentBet);
         }

         GameScreen.needsRepaint = true;
      } else if(KeyInput.isKeyHeld(8) != 0) {
         if(raiseDigit > 0) {
            --raiseDigit;
            raiseStep /= 10;
         } else {
            raiseAmount = betLimit > seats[currentSeat].chips?seats[currentSeat].chips:betLimit;
         }

         GameScreen.needsRepaint = true;
      } else if(KeyInput.isKeyHeld(262144) != 0) {
         KeyInput.clearSoftStates();
         KeyInput.setSoftState(135, 0);
         KeyInput.setSoftState(137, 1);
         raiseAmount = 0;
         GameScreen.needsRepaint = true;
         raising = false;
      } else if(KeyInput.isKeyHeld(16) != 0 || KeyInput.isKeyHeld(131072) != 0) {
         KeyInput.clearSoftStates();
         KeyInput.setSoftState(137, 1);
         // raiseAmount goes in on top of the call.
         bet(raiseAmount);
         if(raiseAmount > 0) {
            listStartSeat = currentSeat;
         }

         applyMood();
         raiseAmount = 0;
         raising = false;
         return true;
      }

      return false;
   }

   /**
    * Shows raiseAmount in the choice panel with one slot per digit of the human's chip count,
    * left-padded with zeros, so 1500 chips and 40 show 0040. The selected slot gets a highlight
    * block, an up arrow while its digit can rise and a down arrow while it can fall.
    */
   private static void drawRaiseAmount(Graphics g) {
      int x = panels[3].x;
      int y = panels[3].y + 0;
      int width = ResourceCache.images[29].getWidth();
      int height = ResourceCache.images[29].getHeight();
      scratchText.setLength(0);
      scratchText.append(seats[humanSeat].chips);
      int length = scratchText.length();
      int step = ResourceCache.images[28].getWidth() / 3;
      int inner = width - (step << 1);
      int increment = inner / length + 0;
      scratchText.setLength(0);
      scratchText.append(raiseAmount);
      g.drawImage(ResourceCache.images[29], x, y, 20);

      for(int i = 0; i < length; ++i) {
         labelBuffer.setLength(0);
         if(length - i > scratchText.length()) {
            labelBuffer.append('0');
         } else {
            labelBuffer.append(scratchText.charAt(i - (length - scratchText.length())));
         }

         // Slot i from the left is digit length - i - 1 counted from the units, the same count
         // raiseDigit uses.
         if(raiseDigit == length - i - 1) {
            g.setColor(16711680);
            g.fillRect(step + x + (increment >> 2), y + (height - GameScreen.font.lineHeight >> 1), (increment >> 1) + 0, GameScreen.font.lineHeight);
            int digit = raiseAmount / raiseStep % 10;
            if(raiseAmount != seats[currentSeat].chips - (currentBet - seats[humanSeat].currentBet) && digit < 9) {
               int arrowWidth = ResourceCache.images[4].getWidth();
               g.drawImage(ResourceCache.images[4], step + x + (increment - arrowWidth >> 1), y - ResourceCache.images[4].getHeight(), 20);
            }

            int minRaise = seats[humanSeat].chips - (currentBet - seats[humanSeat].currentBet) < betLimit?seats[humanSeat].chips - (currentBet - seats[humanSeat].currentBet):betLimit;
            if(raiseAmount != minRaise && digit > 0) {
               int arrowWidth = ResourceCache.images[3].getWidth();
               g.drawImage(ResourceCache.images[3], step + x + (increment - arrowWidth >> 1), y + height, 20);
            }
         }

         int charWidth = GameScreen.font.measureText(labelBuffer);
         GameScreen.font.draw(g, step + x + (increment - charWidth >> 1), y + (height - GameScreen.font.lineHeight >> 1), labelBuffer);
         x += increment;
      }

   }

   /**
    * Writes the owed amount into the status line, then draws the buttons top down: raise (text 472
    * on later streets with nothing owed, else 83) only when the owed amount is below the stack,
    * then the check or call button (text 81, 82 or 481 by owed amount and stack), then fold (84)
    * only when something is owed.
    */
   private static void drawRaiseChoices(Graphics g) {
      int callNum = currentBet - seats[humanSeat].currentBet;
      messageText.setLength(0);
      if(callNum > 0) {
         messageText.append(GameScreen.font.getString(91));
         messageText.append(' ');
         ResourceCache.appendMoney(messageText, callNum);
         GameScreen.needsRepaint = true;
      }
      int width = ResourceCache.images[29].getWidth();
      int height = ResourceCache.images[29].getHeight();
      int x = panels[3].x;
      int y = panels[3].y + 0;
      int label;
      int labelW;
      int image;
      if(currentBet - seats[humanSeat].currentBet < seats[humanSeat].chips) {
         label = currentBet - seats[humanSeat].currentBet <= 0 && phase >= 5?472:83;
         labelW = GameScreen.font.measureString(label);
         image = raiseChoice == 0?32:29;
         g.drawImage(ResourceCache.images[image], x, y, 20);
         GameScreen.font.draw(g, x + (width - labelW >> 1), y + 0 + (height - GameScreen.font.lineHeight >> 1), label);
         y += height;
      }

      label = currentBet - seats[humanSeat].currentBet > 0?(currentBet - seats[humanSeat].currentBet < seats[humanSeat].chips?82:481):81;
      labelW = GameScreen.font.measureString(label);
      image = raiseChoice == 1?32:29;
      g.drawImage(ResourceCache.images[image], x, y, 20);
      GameScreen.font.draw(g, x + (width - labelW >> 1), y + 0 + (height - GameScreen.font.lineHeight >> 1), label);
      y += height;
      if(currentBet - seats[humanSeat].currentBet > 0) {
         labelW = GameScreen.font.measureString(84);
         image = raiseChoice == 2?32:29;
         g.drawImage(ResourceCache.images[image], x, y, 20);
         GameScreen.font.draw(g, x + (width - labelW >> 1), y + 0 + (height - GameScreen.font.lineHeight >> 1), 84);
      }

   }

   /**
    * Draws a card in a 28 pixel slot about 37 high: packed 0 draws the card back image, otherwise
    * a white face with the rank glyph cut from a digit strip (suits 2 and 3 use the second strip)
    * and the suit icon at the bottom right.
    */
   private static void drawCard(Graphics g, int x, int y, byte packed) {
      if (packed == 0) {
         if (ResourceCache.images[38] != null) {
            g.drawImage(ResourceCache.images[38], x, y, 20);
         }

      } else {
         int high = highNibble(packed);
         int low = lowNibble(packed) - 1;
         Image rankImage = ResourceCache.images[24];
         Image suitImage = ResourceCache.images[suitIcons[high - 1]];
         if(high == 3 || high == 2) {
            rankImage = ResourceCache.images[26];
         }

         int rankX = low * cardWidth;
         g.setColor(0);
         // Two offset rectangles give the outline notched corners.
         g.drawRect(x + 1, y, 26, 37);
         g.drawRect(x, y + 1, 28, 35);
         g.setColor(16777215);
         g.fillRect(x + 1, y + 1, 26, 35);
         ResourceCache.drawClipped(g, rankImage, x + 2, y + 2, cardWidth, cardHeight, rankX, 0);
         g.drawImage(suitImage, x + 28 - suitImage.getWidth() - 1, y + 37 - suitImage.getHeight() - 1, 20);
      }
   }

   /**
    * Switches screenState and prepares that screen's soft keys, popup paging or list geometry.
    * Screen 3 runs its own setup and then falls into screen 2's.
    */
   public static void openScreen(int scrn) {
      screenState = scrn;
      GameScreen.needsRepaint = true;
      switch(screenState) {
      case 0:
         if(layoutReady) {
            slidePanel(1);
         }

         KeyInput.clearSoftStates();
         // While the stake screen is up in the tournament only its two soft keys are shown.
         if(awaitingBet && ResourceCache.stackTop < 0 && gameMode != 0) {
            KeyInput.setSoftState(138, 0);
            KeyInput.setSoftState(137, 1);
            return;
         }

         if(ResourceCache.stackTop < 0) {
            if(GameScreen.transitionPhase != 0) {
               return;
            }

            KeyInput.setSoftState(137, 1);
            // The action soft key appears only when it is the human's turn to bet.
            if(currentSeat == humanSeat && phase >= 4 && !revealing && phase != 8 && seats[humanSeat].dealtIn && canBet) {
               KeyInput.setSoftState(135, 0);
               return;
            }
         }
         break;
      case 1:
         GameScreen.selection = 0;
         // A banner off screen is reset to the left edge and slid in.
         if(panels[1].isOffScreen() && panels[1].isOffScreen()) {
            panels[1].x = -panels[1].width;
            panels[1].setTarget(0, panels[1].y, panelSpeeds[1]);
         }

         KeyInput.clearSoftStates();
         KeyInput.setSoftState(136, 0);
         KeyInput.setSoftState(134, 1);
         // The popup shows the human's actionCode text, set by the analysis or by waitForRaise.
         popupTextId = seats[humanSeat].actionCode;
         popupKind = 2;
         popupY = panels[1].y + panels[1].height + (GameScreen.font.lineHeight << 1);
         popupWidth = GameScreen.screenWidth - 16;
         popupHeight = GameScreen.font.lineHeight * 6;
         ResourceCache.startPaging(popupKind, popupY, popupWidth, popupHeight, popupTextId, GameScreen.font);
         popupShown = true;
         Input.scrollMax = ResourceCache.contentHeight + 8;
         Input.scrollPos = 0;
         return;
      case 3:
         choiceIndex = 0;
         // The odds list needs spinFrames.length + 5 lines; if the space under the header is
         // shorter it is split into two halves.
         int listHeight = GameScreen.screenHeight - 24 - (GameScreen.font.lineHeight << 1);
         hasChoices = listHeight < (spinFrames.length + 5) * GameScreen.font.lineHeight;
      case 2:
         scrollFrame = 0;
         if(seats[humanSeat].holeCards[0] != 0) {
            resolveHumanTurn();
         }

         KeyInput.clearSoftStates();
         KeyInput.setSoftState(134, 1);
         return;
      case 4:
         page = 0;
         // The profile needs nine rows of 1.25 line heights under a 24 pixel header: line height
         // 16 needs 24 + 9 * 20 = 204 pixels.
         int neededHeight = 24 + 9 * ((GameScreen.font.lineHeight >> 2) + GameScreen.font.lineHeight);
         compactLayout = GameScreen.screenHeight < neededHeight;
         KeyInput.clearSoftStates();
         KeyInput.setSoftState(134, 1);
         return;
      case 5:
         popupTextId = 184;
         popupKind = 2;
         popupHeight = GameScreen.font.lineHeight * 4;
         popupY = GameScreen.screenHeight - popupHeight >> 1;
         popupWidth = GameScreen.screenWidth - 4;
         ResourceCache.startPaging(popupKind, popupY, popupWidth, popupHeight, popupTextId, GameScreen.font);
         popupShown = true;
         KeyInput.clearSoftStates();
         KeyInput.setSoftState(138, 0);
         KeyInput.setSoftState(140, 1);
         return;
      case 6:
         KeyInput.clearSoftStates();
         KeyInput.setSoftState(138, 0);
         return;
      case 7:
         scrollOffset = 0;
         scrollFrame = 0;
         activeCount = 0;
         bestRankSeen = -1;
         sortMode = 1;
         // Footer sits two line heights from the bottom; a line height of 10 gives rows of 33,
         // raised to 40.
         listY = GameScreen.screenHeight - (GameScreen.font.lineHeight << 1);
         listTop = 12 + GameScreen.smallFont.lineHeight + 3;
         rowHeight = GameScreen.font.lineHeight * 3 + 3;
         if(rowHeight < 40) {
            rowHeight = 40;
         }

         // Whole rows between the title and the footer, less an 8 pixel margin.
         visibleRows = (listY - listTop - 8) / rowHeight;

         for(int i = 0; i < seats.length; ++i) {
            if(seats[i].style == 0 || seats[i].style == 2) {
               ++activeCount;
               if(seats[i].baseStrength > bestRankSeen) {
                  bestRankSeen = seats[i].baseStrength;
               }
            }
         }

         KeyInput.clearSoftStates();
         break;
      default:
         break;
      }

   }

   /**
    * Runs the human's analysis at most once per phase change: chooseAction before the flop,
    * chooseDecision after. A cancelled chooseDecision leaves analysisDirty set so the next request
    * tries again.
    */
   private static void resolveHumanTurn() {
      PokerPlayer.cancelled = false;
      if(!analysisDirty) {
         return;
      }

      analysisDirty = false;
      if(boardCards[0] == 0) {
         seats[humanSeat].chooseAction();
         return;
      }

      seats[humanSeat].chooseDecision();
      if(PokerPlayer.cancelled) {
         analysisDirty = true;
      }
   }

   /**
    * Draws the showdown list as the box opens with Input.scrollPos: each seat still in the hand
    * gets a row, starting at listStartSeat and going round the table. A row's cards show face up
    * unless it scored below the best hand listed before it and won no contested pot; rows with the
    * overall best score are highlighted.
    */
   private static void drawSeatListFinal(Graphics g) {
      int y = 12;
      int active = countActive();
      int seat = listStartSeat;
      int best = 0;
      int shownRows = activeCount;
      // 99 means no raise since the last street began, so the list starts left of the dealer.
      if(listStartSeat == 99) {
         listStartSeat = dealerSeat == 5?0:dealerSeat + 1;
         seat = listStartSeat;
      }

      if(shownRows > visibleRows) {
         shownRows = visibleRows;
      }

      // Full box height; update grows scrollPos toward it so rows appear as it opens.
      Input.scrollMax = listTop + rowHeight * shownRows;
      Input.scrollMax += ResourceCache.images[3].getHeight();
      Input.drawBox(g, 4, 12, GameScreen.screenWidth - 8, Input.scrollPos);
      Input.drawBoxFrame(g, 4, 12, GameScreen.screenWidth - 8, Input.scrollPos);
      if(Input.scrollPos > 12 + listTop) {
         int titleWidth = GameScreen.smallFont.measureString(180);
         GameScreen.smallFont.draw(g, GameScreen.screenWidth - titleWidth >> 1, 12, 180);
         y = 12 + (GameScreen.smallFont.lineHeight + 3);
         g.setColor(16711303);
         g.fillRect(4, y, GameScreen.screenWidth - 8, 1);
         y += 3;
      }

      int row = 0;

      do {
         if(seats[seat].baseStrength > best) {
            best = seats[seat].baseStrength;
         }

         PokerPlayer pl = seats[seat];
         if(pl.style == 0 || pl.style == 2) {
            // Rows above scrollOffset are skipped but still counted.
            if(row < scrollOffset) {
               seat = seat == 5?0:seat + 1;
               ++row;
               continue;
            }

            ++row;
            // Each part of a row is drawn only once the opening box has reached it.
            if(pl.baseStrength >= bestRankSeen && y <= Input.scrollPos) {
               g.setColor(16711680);
               g.fillRect(4, y, GameScreen.screenWidth - 8, rowHeight);
            }

            labelBuffer.setLength(0);
            appendShortName(labelBuffer, seats[seat].name);
            GameScreen.font.measureText(labelBuffer);
            if(y + GameScreen.font.lineHeight <= Input.scrollPos) {
               GameScreen.font.draw(g, 4, y, labelBuffer);
            }

            int cardX = 4 + (GameScreen.screenWidth - 8) - 140;
            if(active > 1) {
               // best holds the highest score among the seats visited so far in list order, this
               // one included.
               boolean lost = seats[seat].baseStrength < best && !seatRaised[seat];
               if(lost && y + GameScreen.font.lineHeight <= Input.scrollPos) {
                  GameScreen.smallFont.draw(g, 4, y + GameScreen.font.lineHeight, 467);
               }

               if(sortMode == 1) {
                  // hole cards stand raised, losing hands are shown face down
                  for(int i = 0; i < 5; ++i) {
                     if(y <= Input.scrollPos) {
                        if(pl.communityCards[i] != pl.holeCards[0] && pl.communityCards[i] != pl.holeCards[1]) {
                           if(lost) {
                              drawCard(g, cardX, y + 2, (byte)0);
                           } else {
                              drawCard(g, cardX, y + 2, pl.communityCards[i]);
                           }
                        } else if(lost) {
                           drawCard(g, cardX, y + 2, (byte)0);
                        } else {
                           drawCard(g, cardX, y, pl.communityCards[i]);
                        }
                     }

                     cardX += 28;
                  }
               } else if(seatWins[seat] > 0) {
                  labelBuffer.setLength(0);
                  labelBuffer.append('+');
                  labelBuffer.append(' ');
                  ResourceCache.appendMoney(labelBuffer, seatWins[seat]);
                  int winWidth = GameScreen.smallFont.measureText(labelBuffer);
                  GameScreen.smallFont.draw(g, GameScreen.screenWidth - winWidth - 8, y + 2, labelBuffer);
               }

               if((seats[seat].baseStrength >= best || seatRaised[seat]) && y + (rowHeight >> 1) < Input.scrollPos) {
                  // (score / 100000000 + scrollFrame) mod 9 picks the hand name; a two pair score
                  // gives band 2.
                  int nameIndex = (pl.baseStrength / 100000000 + scrollFrame) % spinFrames.length;
                  BitmapFont.maxRows = 2;
                  int textWidth = 4 + (GameScreen.screenWidth - 8) - 140 - 4;
                  if(sortMode == 1) {
                     GameScreen.font.drawIndexed(g, 4, y + GameScreen.font.lineHeight, textWidth, spinFrames[nameIndex], 0);
                  }

                  BitmapFont.maxRows = 1;
               }

               y += rowHeight;
            } else if(sortMode == 1) {
               if(Input.scrollPos >= Input.scrollMax) {
                  GameScreen.smallFont.draw(g, 4, y + GameScreen.font.lineHeight, 466);
               }
            } else {
               labelBuffer.setLength(0);
               labelBuffer.append('+');
               labelBuffer.append(' ');
               ResourceCache.appendMoney(labelBuffer, seatWins[seat]);
               int winWidth = GameScreen.smallFont.measureText(labelBuffer);
               GameScreen.smallFont.draw(g, GameScreen.screenWidth - winWidth - 8, y + 2, labelBuffer);
            }
         }

         // Stops after one full lap or once visibleRows rows have been drawn.
         seat = seat == 5?0:seat + 1;
      } while(seat != listStartSeat && row - scrollOffset < visibleRows);

      // Arrows show that rows exist above or below the visible ones.
      if(scrollOffset > 0) {
         g.drawImage(ResourceCache.images[4], 8, Input.scrollPos - ResourceCache.images[4].getHeight(), 20);
      }

      if(scrollOffset + visibleRows < activeCount) {
         g.drawImage(ResourceCache.images[3], GameScreen.screenWidth - 16, Input.scrollPos - ResourceCache.images[3].getHeight(), 20);
      }

      g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      g.setColor(2111124);
      g.fillRect(0, listY, GameScreen.screenWidth, GameScreen.font.lineHeight);
      int footerWidth = GameScreen.font.measureString(185);
      GameScreen.font.draw(g, GameScreen.screenWidth - footerWidth >> 1, listY, 185);
   }

   /**
    * Scrolls the table so a seat is in view: to the right end when its picture would cross the
    * right edge, else to the left end. On the human's turn to bet it also shows the action soft
    * key, plays animation 3 and, when scrolling right, slides the choice panel in.
    */
   public static void focusPanel(int seat) {
      if(ResourceCache.stackTop < 0 && currentSeat == humanSeat && phase >= 4 && !revealing && phase != 8 && seats[humanSeat].dealtIn && canBet) {
         KeyInput.setSoftState(135, 0);
         if(GameScreen.table != null) {
            GameScreen.animFrame = 3;
            GameScreen.table.playOnce(3);
         }
      }

      if(positions == null) {
         ;
      } else if(positions[seat * 10 + 0] + ResourceCache.images[seatBadgeImages[seat]].getWidth() > GameScreen.screenWidth + 0) {
         panels[0].setTarget(scrollRange, 0, panelSpeeds[0]);
         if(currentSeat != humanSeat || phase <= 3) {
            return;
         }

         panels[3].x = GameScreen.screenWidth;
         panels[3].setTarget(GameScreen.screenWidth - panels[3].width, panels[3].y, panelSpeeds[3]);
      } else {
         panels[0].setTarget(0, 0, panelSpeeds[0]);
         if(!panels[0].isMoving()) {
            return;
         }

         panels[2].setTarget(GameScreen.screenWidth - panels[2].width, GameScreen.screenHeight - panels[2].height, panelSpeeds[2]);
      }

   }

   /**
    * Tiles image 7 over the rectangle column by column; the last row and column may run past its
    * edges.
    */
   private static void fillTable(Graphics g, int startX, int startY, int width, int height) {
      int x = startX;

      while(x < startX + width) {
         int y = startY;

         while(y < startY + height) {
            g.drawImage(ResourceCache.images[7], x, y, 20);
            y += ResourceCache.images[7].getHeight();
         }

         x += ResourceCache.images[7].getWidth();
      }

   }

   /**
    * Screen 3: a count from the human's drawOuts for each hand category from band 8 down to band
    * 1, then ratioBonus shown as "x:1" and, from the flop on, the cards in bestBoard. With
    * hasChoices only the half chosen by choiceIndex is drawn.
    */
   private static void drawBetInfo(Graphics gfx) {
      drawHeader(gfx, 55);
      int y = 24;
      int valueX = (GameScreen.screenWidth >> 1) + (GameScreen.screenWidth >> 2);
      PokerPlayer cp = seats[humanSeat];
      int cardX = 12;
      if(choiceIndex == 0) {
         GameScreen.font.draw(gfx, 12, 24, 152);
         GameScreen.font.draw(gfx, valueX, 24, 148);
         y = 24 + GameScreen.font.lineHeight;

         // Index i pairs spinFrames[i] with drawOuts[i]; band 0 is left out.
         for(int i = spinFrames.length - 1; i > 0; --i) {
            GameScreen.font.draw(gfx, 12, y, spinFrames[i]);
            labelBuffer.setLength(0);
            labelBuffer.append(cp.drawOuts[i]);
            GameScreen.font.draw(gfx, valueX, y, labelBuffer);
            y += GameScreen.font.lineHeight;
            y += 0;
         }

         if(hasChoices) {
            gfx.drawImage(ResourceCache.images[3], 12, y - 0, 20);
         }
      }

      if(!hasChoices || choiceIndex == 1) {
         if(hasChoices) {
            gfx.drawImage(ResourceCache.images[4], 12, y, 20);
            y += GameScreen.font.lineHeight;
         }

         GameScreen.font.draw(gfx, 12, y, 151);
         labelBuffer.setLength(0);
         ResourceCache.appendFixedDecimals(labelBuffer, cp.ratioBonus, 2);
         labelBuffer.append(':');
         labelBuffer.append('1');
         GameScreen.font.draw(gfx, valueX, y, labelBuffer);
         y = y + (GameScreen.font.lineHeight << 1);
         GameScreen.font.draw(gfx, 12, y, 149);
         y += GameScreen.font.lineHeight;
         if(phase >= 5) {
            for(int i = 0; i < cp.bestBoard.length; ++i) {
               drawCard(gfx, cardX, y, cp.bestBoard[i]);
               cardX += 28;
            }
         }

      }
   }

   /**
    * Header strip 16 pixels tall with centred text; the two halves of image 5 are drawn at its
    * edges only when GameScreen.state is 4.
    */
   private static void drawHeader(Graphics g, int textId) {
      g.setColor(16777215);
      int textWidth = GameScreen.smallFont.measureString(textId);
      g.drawRect(0, 0, GameScreen.screenWidth - 2, 16);
      int halfWidth = ResourceCache.images[5].getWidth() >> 1;
      int height = ResourceCache.images[5].getHeight();
      GameScreen.smallFont.draw(g, GameScreen.screenWidth - textWidth >> 1, 16 - GameScreen.smallFont.lineHeight >> 1, textId);
      if(GameScreen.state == 4) {
         ResourceCache.drawClipped(g, ResourceCache.images[5], 2, 16 - height >> 1, halfWidth, height, halfWidth, 0);
         ResourceCache.drawClipped(g, ResourceCache.images[5], GameScreen.screenWidth - halfWidth - 2 - 0, 16 - height >> 1, halfWidth, height, 0, 0);
      }

   }

   /**
    * Screen 2: hand name, table total, owed amount and pot odds, then the analysis' win chance,
    * implied odds and draw count (dashes before the flop), then the human's two cards and the
    * board.
    */
   private static void drawStats(Graphics g) {
      drawHeader(g, 54);
      int colWidth = 12;
      int valueX = (GameScreen.screenWidth >> 1) + 0;
      PokerPlayer pl = seats[humanSeat];
      if(boardCards[0] != 0) {
         GameScreen.font.draw(g, 12, 24, 141);
         int nameIndex = (pl.baseStrength / 100000000 + scrollFrame) % spinFrames.length;
         int nameId = spinFrames[nameIndex];
         int glyphWidth = GameScreen.font.measureString(nameId);
         int nameX = valueX;
         if(glyphWidth > GameScreen.screenWidth - valueX) {
            nameX = GameScreen.screenWidth - glyphWidth;
         }

         GameScreen.font.draw(g, nameX, 24, nameId);
      }

      int y = 24 + GameScreen.font.lineHeight;
      GameScreen.font.draw(g, 12, y, 145);
      labelBuffer.setLength(0);
      ResourceCache.appendMoney(labelBuffer, totalBets());
      GameScreen.font.draw(g, valueX, y, labelBuffer);
      y += GameScreen.font.lineHeight;

      GameScreen.font.draw(g, 12, y, 142);
      labelBuffer.setLength(0);
      ResourceCache.appendMoney(labelBuffer, currentBet - seats[humanSeat].currentBet);
      GameScreen.font.draw(g, valueX, y, labelBuffer);
      y += GameScreen.font.lineHeight;

      // pot odds in fixed point
      int ratio = ResourceCache.fixedDiv(ResourceCache.intToFixed(currentBet), ResourceCache.intToFixed(currentBet) + ResourceCache.intToFixed(totalBets()));
      GameScreen.font.draw(g, 12, y, 147);
      // A ratio of 0, when nothing is bet, prints a dash instead of being divided by.
      if(ratio == 0) {
         labelBuffer.setLength(0);
         labelBuffer.append('-');
      } else {
         // Payout is 1 / ratio - 1: currentBet 50 against 150 on the table gives ratio 0.25, shown
         // as payout 3 to 1 and 25 percent.
         int payout = ResourceCache.fixedDiv(ResourceCache.intToFixed(1), ratio) - ResourceCache.intToFixed(1);
         labelBuffer.setLength(0);
         ResourceCache.appendFixed(labelBuffer, payout);
         labelBuffer.append(' ');
         labelBuffer.append(':');
         labelBuffer.append(' ');
         labelBuffer.append('1');
         labelBuffer.append(' ');
         labelBuffer.append('(');
         int percent = ResourceCache.fixedMul(ratio, ResourceCache.intToFixed(100));
         ResourceCache.appendFixed(labelBuffer, percent);
         labelBuffer.append('%');
         labelBuffer.append(')');
      }

      GameScreen.font.draw(g, valueX, y, labelBuffer);
      y += GameScreen.font.lineHeight;

      GameScreen.font.draw(g, 12, y, 143);
      labelBuffer.setLength(0);
      if(boardCards[0] == 0) {
         labelBuffer.append('-');
      } else {
         labelBuffer.append(pl.winChance);
         labelBuffer.append('%');
      }

      GameScreen.font.draw(g, valueX, y, labelBuffer);
      y += GameScreen.font.lineHeight;

      GameScreen.font.draw(g, 12, y, 144);
      labelBuffer.setLength(0);
      if(boardCards[0] == 0) {
         labelBuffer.append('-');
      } else {
         labelBuffer.append('(');
         labelBuffer.append('+');
         labelBuffer.append(pl.impliedOdds);
         labelBuffer.append('%');
         labelBuffer.append(',');
         labelBuffer.append('-');
         labelBuffer.append(pl.reverseImplied);
         labelBuffer.append('%');
         labelBuffer.append(')');
      }

      GameScreen.font.draw(g, valueX, y, labelBuffer);
      y += GameScreen.font.lineHeight;

      GameScreen.font.draw(g, 12, y, 148);
      labelBuffer.setLength(0);
      if(boardCards[0] == 0) {
         labelBuffer.append('-');
      } else {
         labelBuffer.append(pl.drawCount);
      }

      GameScreen.font.draw(g, valueX, y, labelBuffer);
      y += GameScreen.font.lineHeight;

      // Hole cards at x 12 and 40, then the board from 76, leaving an 8 pixel gap.
      drawCard(g, 12, y, pl.holeCards[0]);
      colWidth += 28;
      drawCard(g, 40, y, pl.holeCards[1]);
      colWidth += 36;

      for(int i = 0; i < boardCards.length; ++i) {
         drawCard(g, colWidth, y, boardCards[i]);
         colWidth += 28;
      }

   }

   /**
    * Screen 4, the player profile: name, hands played, won count, session winnings, average profit
    * per hand and a style line from traitFlags. On compact screens page 0 holds the figures and
    * page 1 the style line.
    */
   public static void drawInfoPanel(Graphics g) {
      drawHeader(g, 44);
      int y = 24;
      int origin = (GameScreen.screenWidth >> 1) + (GameScreen.screenWidth >> 2) - 0;
      if(page == 0) {
         if(compactLayout) {
            g.drawImage(ResourceCache.images[3], GameScreen.screenWidth >> 1, GameScreen.screenHeight - GameScreen.font.lineHeight, 20);
         }

         GameScreen.font.draw(g, 12, 24, 468);
         labelBuffer.setLength(0);
         appendShortName(labelBuffer, playerName);
         int nameWidth = GameScreen.font.measureText(labelBuffer);
         if(origin + nameWidth > GameScreen.screenWidth) {
            GameScreen.font.draw(g, GameScreen.screenWidth - nameWidth - 12, 24, labelBuffer);
         } else {
            GameScreen.font.draw(g, origin, 24, labelBuffer);
         }

         y = 24 + ((GameScreen.font.lineHeight >> 2) + GameScreen.font.lineHeight);
         GameScreen.font.draw(g, 12, y, 155);
         labelBuffer.setLength(0);
         labelBuffer.append(handCount);
         GameScreen.font.draw(g, origin, y, labelBuffer);
         y += (GameScreen.font.lineHeight >> 2) + GameScreen.font.lineHeight;
         GameScreen.font.draw(g, 12, y, 153);
         labelBuffer.setLength(0);
         labelBuffer.append(wonCount);
         GameScreen.font.draw(g, origin, y, labelBuffer);
         y += (GameScreen.font.lineHeight >> 2) + GameScreen.font.lineHeight;
         GameScreen.font.draw(g, 12, y, 500);
         labelBuffer.setLength(0);
         ResourceCache.appendMoney(labelBuffer, sessionWinnings);
         y += (GameScreen.font.lineHeight >> 2) + GameScreen.font.lineHeight;
         GameScreen.font.draw(g, 12, y, labelBuffer);
         y += (GameScreen.font.lineHeight >> 2) + GameScreen.font.lineHeight;
         GameScreen.font.draw(g, 12, y, 156);
         labelBuffer.setLength(0);
         int average = 0;
         // Integer average, 0 before any hand: 250 over 4 hands shows 62.
         if(handCount > 0) {
            average = totalProfit / handCount;
         }

         ResourceCache.appendMoney(labelBuffer, average);
         y += (GameScreen.font.lineHeight >> 2) + GameScreen.font.lineHeight;
         GameScreen.font.draw(g, 12, y, labelBuffer);
         y += (GameScreen.font.lineHeight >> 2) + GameScreen.font.lineHeight;
      }

      if(compactLayout && page != 1) {
         ;
      } else {
         if(compactLayout) {
            g.drawImage(ResourceCache.images[4], GameScreen.screenWidth >> 1, y, 20);
            y += (GameScreen.font.lineHeight >> 2) + GameScreen.font.lineHeight;
         }

         GameScreen.font.draw(g, 12, y, 157);
         labelBuffer.setLength(0);
         // Style line: a tightness text (bit 8, else bit 4), text 499 as a joiner when both parts
         // appear, then an aggression text (bit 2, else bit 1); text 491 when no bit is set.
         if(traitFlags == 0) {
            labelBuffer.append(GameScreen.font.getString(491));
         } else {
            boolean char1 = false;
            if((traitFlags & 8) != 0) {
               labelBuffer.append(GameScreen.font.getString(160));
               char1 = true;
            } else if((traitFlags & 4) != 0) {
               labelBuffer.append(GameScreen.font.getString(161));
               char1 = true;
            }

            if((traitFlags & 2) != 0) {
               if(char1) {
                  labelBuffer.append(GameScreen.font.getString(499));
               }

               labelBuffer.append(GameScreen.font.getString(162));
            } else if((traitFlags & 1) != 0) {
               if(char1) {
                  labelBuffer.append(GameScreen.font.getString(499));
               }

               labelBuffer.append(GameScreen.font.getString(163));
            }
         }

         y += (GameScreen.font.lineHeight >> 2) + GameScreen.font.lineHeight;
         GameScreen.font.draw(g, 12, y, labelBuffer);
      }

   }

   /**
    * Hand panel with the human's two hole cards from the small strips (suits 1 and 4 use strip 25,
    * the others 27); the second card sits 31 pixels right of and 11 pixels above the first.
    */
   private static void drawHumanCards(Graphics g) {
      PokerPlayer pl = seats[humanSeat];
      int x = panels[2].x + 8;
      int y = panels[2].y + 23 + 0;
      g.drawImage(ResourceCache.images[15], panels[2].x, panels[2].y + 0, 20);
      int high = highNibble(pl.holeCards[0]);
      int low = lowNibble(pl.holeCards[0]) - 1;
      int imageIndex = high != 1 && high != 4?27:25;
      ResourceCache.drawClipped(g, ResourceCache.images[imageIndex], x, y + 0, smallCardWidth, smallCardHeight, low * smallCardWidth, 0);
      g.drawImage(ResourceCache.images[suitIconsSmall[high - 1]], x + 3, y + buttonHeight + 0, 20);
      x = panels[2].x + 39;
      y = panels[2].y + 12 + 0;
      high = highNibble(pl.holeCards[1]);
      low = lowNibble(pl.holeCards[1]) - 1;
      imageIndex = high != 1 && high != 4?27:25;
      ResourceCache.drawClipped(g, ResourceCache.images[imageIndex], x, y + 0 + 0, smallCardWidth, smallCardHeight, low * smallCardWidth, 0);
      g.drawImage(ResourceCache.images[suitIconsSmall[high - 1]], x + 1, y + buttonHeight + 1 + 0 + 0, 20);
   }

   /**
    * Centres image imageId on the banner panel, one pixel above its top.
    */
   private static void drawSeatListTitle(Graphics g, int imageId) {
      g.drawImage(ResourceCache.images[imageId], panels[1].x + (panels[1].width - ResourceCache.images[imageId].getWidth() >> 1), panels[1].y - 1 + 0, 20);
   }

   /**
    * Tournament result box: a title, the buy-in as argument 1 of text 188, cycleTotal and cycle as
    * arguments 1 and 2 of text 189, then the prize.
    */
   private static void drawFinalScore(Graphics g) {
      int boxHeight = 8 + (GameScreen.font.lineHeight + 2) * 4 + GameScreen.smallFont.lineHeight;
      int top = GameScreen.screenHeight - boxHeight >> 1;
      Input.drawBox(g, 4, top, GameScreen.screenWidth - 8, boxHeight);
      int y1 = top + 4;
      int text = GameScreen.smallFont.measureString(187);
      GameScreen.smallFont.draw(g, GameScreen.screenWidth - text >> 1, y1, 187);
      y1 += GameScreen.smallFont.lineHeight + 2;
      BitmapFont.setArg(1, difficultyTable[difficulty][0]);
      text = GameScreen.font.measureString(188);
      GameScreen.font.draw(g, GameScreen.screenWidth - text >> 1, y1, 188);
      y1 += GameScreen.font.lineHeight + 2;
      BitmapFont.setArg(1, cycleTotal);
      BitmapFont.setArg(2, cycle);
      text = GameScreen.font.measureString(189);
      GameScreen.font.draw(g, GameScreen.screenWidth - text >> 1, y1, 189);
      y1 += GameScreen.font.lineHeight + 2;
      labelBuffer.setLength(0);
      labelBuffer.append(GameScreen.font.getString(474));
      labelBuffer.append(' ');
      ResourceCache.appendMoney(labelBuffer, bonus);
      text = GameScreen.font.measureText(labelBuffer);
      GameScreen.font.draw(g, GameScreen.screenWidth - text >> 1, y1, labelBuffer);
      Input.drawBoxFrame(g, 4, top, GameScreen.screenWidth - 8, boxHeight);
   }

   /**
    * Sends a panel off through the nearer side: left of centre exits left, otherwise right.
    */
   private static void slidePanel(int panelId) {
      Tween panel;
      if((panel = panels[panelId]).x < GameScreen.screenWidth >> 1) {
         panel.setTarget(-panel.width, panel.y, panelSpeeds[panelId]);
      } else {
         panel.setTarget(GameScreen.screenWidth, panel.y, panelSpeeds[panelId]);
      }

   }

   /**
    * Loads tutorial script id, clears the board, points the byte reader at the script and sets
    * tutorialActive false so update hands control to runTutorial.
    */
   public static void loadTutorial(int id) {
      popupShown = false;
      popupFlag = false;
      messageText.setLength(0);
      tutorialData = ResourceCache.loadBytes("/tutorials.bin", id);
      boardCards = new byte[5];
      tutorialOffset = 0;
      ResourceCache.setReadBuffer(tutorialData, tutorialOffset);
      tutorialActive = false;
   }

   /**
    * Draws the next deck card onto a board slot and flashes the slot for 5 frames.
    */
   private static void dealHoleCard(int index) {
      boardCards[index] = deck.draw();
      flashTimers[index] = 5;
   }

   /**
    * Scripted counterpart of dealHoleCard with a given card.
    */
   private static void setBoardCard(int index, byte card) {
      boardCards[index] = card;
      flashTimers[index] = 5;
   }

   /**
    * Gives a seat its hole card and launches the flying card from the board row toward the seat's
    * card spot at speed 8; it starts at table x scrollRange when the table is at its left end,
    * else at 0.
    */
   private static void dealPlayerCards(int seat, int index) {
      seats[seat].holeCards[index] = deck.draw();
      popupPanel.x = panels[0].x == 0?scrollRange:0;
      popupPanel.y = positions[63];
      popupPanel.setTarget(positions[seat * 10 + 4], positions[seat * 10 + 5], 8);
   }

   /**
    * Runs the tutorial script, reading opcodes until one must wait (a popup, a pause for a key, a
    * frame count or a panel slide) and marking the script done when its bytes run out. Operands
    * follow each opcode as unsigned bytes or shorts, and every opcode resets the soft keys.
    */
   private static void runTutorial() {
      if(messagePaused || popupShown) {
         return;
      }

      if(tutorialWait > 0) {
         --tutorialWait;
         return;
      }

      tutorialOffset = ResourceCache.getReadPos();
      // Called with the script already used up: leave for the menu.
      if(tutorialOffset >= tutorialData.length) {
         Input.exitCode = -1;
         Input.setNext(0);
         GameScreen.setState(3);
         return;
      }

      while(tutorialWait <= 0) {
         int opcode = ResourceCache.readUnsignedByte();
         KeyInput.clearSoftStates();
         KeyInput.setSoftState(137, 1);
         switch(opcode) {
         // 65: a scripted move, sub-code 70 folding seat n or 82 betting an amount for seat n.
         case 65: {
            switch(ResourceCache.readUnsignedByte()) {
            case 70:
               currentSeat = ResourceCache.readUnsignedByte();
               fold();
               break;
            case 82: {
               int seat = ResourceCache.readUnsignedByte();
               int amount = ResourceCache.readUnsignedShort2();
               currentSeat = seat;
               bet(amount);
               if(amount > 0) {
                  listStartSeat = currentSeat;
               }
               break;
            }
            default:
               break;
            }
            break;
         }
         // 68: open a paged text box and wait until it is closed.
         case 68: {
            popupTextId = ResourceCache.readUnsignedShort2();
            popupKind = 1;
            popupY = panels[1].y + panels[1].height + GameScreen.font.lineHeight * 3;
            popupWidth = GameScreen.screenWidth - 2;
            popupHeight = GameScreen.font.lineHeight * 6 + 2;
            ResourceCache.startPaging(popupKind, popupY, popupWidth, popupHeight, popupTextId, GameScreen.font);
            KeyInput.clearSoftStates();
            KeyInput.setSoftState(138, 0);
            KeyInput.setSoftState(137, 1);
            popupShown = true;
            return;
         }
         // 70: scroll the table to a seat.
         case 70: {
            focusPanel(ResourceCache.readUnsignedByte());
            break;
         }
         // 72: set a seat's two hole cards; for the human, slide in the hand panel.
         case 72: {
            int seat = ResourceCache.readUnsignedByte();
            byte card0 = (byte)ResourceCache.readUnsignedByte();
            byte card1 = (byte)ResourceCache.readUnsignedByte();
            seats[seat].holeCards[0] = card0;
            seats[seat].holeCards[1] = card1;
            if(seat == humanSeat) {
               panels[2].setTarget(GameScreen.screenWidth - panels[2].width, GameScreen.screenHeight - panels[2].height, panelSpeeds[2]);
            }
            GameScreen.needsRepaint = true;
            break;
         }
         // 73: show text 185 and wait for key 4096.
         case 73: {
            messagePaused = true;
            messageText.setLength(0);
            messageText.append(GameScreen.font.getString(185));
            GameScreen.needsRepaint = true;
            return;
         }
         // 82: store a value in GameScreen.options.
         case 82: {
            int option = ResourceCache.readUnsignedByte();
            int value = ResourceCache.readUnsignedShort2();
            GameScreen.options[option] = value;
            break;
         }
         // 83: set a seat's chips (66), a board card (67) or the dealer (68).
         case 83: {
            switch(ResourceCache.readUnsignedByte()) {
            case 66: {
               int seat = ResourceCache.readUnsignedByte();
               int chips = ResourceCache.readUnsignedShort2();
               seats[seat].chips = chips;
               break;
            }
            case 67: {
               int index = ResourceCache.readUnsignedByte();
               int card = ResourceCache.readUnsignedByte();
               setBoardCard(index, (byte)card);
               break;
            }
            case 68:
               dealerSeat = ResourceCache.readUnsignedByte();
               break;
            default:
               break;
            }
            break;
         }
         // 87: wait this many frames before reading on.
         case 87: {
            tutorialWait = ResourceCache.readUnsignedByte();
            return;
         }
         // 99: slide panel 1 or 2 in when the second byte is 1, out otherwise.
         case 99: {
            int panel = ResourceCache.readUnsignedByte();
            if(ResourceCache.readUnsignedByte() == 1) {
               switch(panel) {
               case 1:
                  panels[panel].x = -panels[panel].width;
                  panels[panel].setTarget(0, panels[panel].y, panelSpeeds[panel]);
                  return;
               case 2:
                  panels[panel].x = GameScreen.screenWidth;
                  panels[panel].setTarget(GameScreen.screenWidth - panels[panel].width, GameScreen.screenHeight - panels[panel].height, panelSpeeds[panel]);
                  return;
               default:
                  return;
               }
            }

            switch(panel) {
            case 1:
               panels[1].setTarget(-panels[1].width, panels[1].y, panelSpeeds[1]);
               return;
            case 2:
               panels[panel].setTarget(GameScreen.screenWidth, GameScreen.screenHeight - panels[panel].height, panelSpeeds[panel]);
               return;
            default:
               return;
            }
         }
         default:
            break;
         }

         GameScreen.needsRepaint = true;
         tutorialOffset = ResourceCache.getReadPos();
         // End of script: normal play takes over.
         if(tutorialOffset >= tutorialData.length) {
            tutorialActive = true;
            return;
         }
      }

   }

   /**
    * Stake summary shown while awaitingBet: tier title, first prize, buy-in, blinds, and level out
    * of the level count.
    */
   private static void drawStatsSummary(Graphics g) {
      int boxHeight = 8 + (GameScreen.font.lineHeight + 2) * 4 + GameScreen.smallFont.lineHeight;
      int top = GameScreen.screenHeight - boxHeight >> 1;
      Input.drawBox(g, 4, top, GameScreen.screenWidth - 8, boxHeight);
      int y = top + 4;
      int textWidth = GameScreen.smallFont.measureString(tier);
      GameScreen.smallFont.draw(g, GameScreen.screenWidth - textWidth >> 1, y, tier);
      y += GameScreen.smallFont.lineHeight + 2;
      labelBuffer.setLength(0);
      labelBuffer.append(GameScreen.font.getString(33));
      labelBuffer.append(' ');
      ResourceCache.appendMoney(labelBuffer, bonusAmount(0));
      textWidth = GameScreen.font.measureText(labelBuffer);
      GameScreen.font.draw(g, GameScreen.screenWidth - textWidth >> 1, y, labelBuffer);
      y += GameScreen.font.lineHeight + 2;
      labelBuffer.setLength(0);
      labelBuffer.append(GameScreen.font.getString(32));
      labelBuffer.append(' ');
      ResourceCache.appendMoney(labelBuffer, difficultyTable[difficulty][0]);
      textWidth = GameScreen.font.measureText(labelBuffer);
      GameScreen.font.draw(g, GameScreen.screenWidth - textWidth >> 1, y, labelBuffer);
      y += GameScreen.font.lineHeight + 2;
      labelBuffer.setLength(0);
      labelBuffer.append(GameScreen.font.getString(34));
      labelBuffer.append(' ');
      // Blinds shown as small / big, e.g. 2 / 4 for betLimit 4.
      ResourceCache.appendMoney(labelBuffer, betLimit >> 1);
      labelBuffer.append(' ');
      labelBuffer.append('/');
      labelBuffer.append(' ');
      ResourceCache.appendMoney(labelBuffer, betLimit);
      textWidth = GameScreen.font.measureText(labelBuffer);
      GameScreen.font.draw(g, GameScreen.screenWidth - textWidth >> 1, y, labelBuffer);
      y += GameScreen.font.lineHeight + 2;
      labelBuffer.setLength(0);
      labelBuffer.append(GameScreen.font.getString(35));
      labelBuffer.append(' ');
      labelBuffer.append(level);
      labelBuffer.append(' ');
      labelBuffer.append('/');
      labelBuffer.append(' ');
      labelBuffer.append(difficultyTable[difficulty][1]);
      textWidth = GameScreen.font.measureText(labelBuffer);
      GameScreen.font.draw(g, GameScreen.screenWidth - textWidth >> 1, y, labelBuffer);
      Input.drawBoxFrame(g, 4, top, GameScreen.screenWidth - 8, boxHeight);
   }

   /**
    * Appends a name that fits maxWidth; out must be empty on entry, since the whole-name check
    * compares lengths. Names of six characters or fewer go in whole; longer ones keep their first
    * six characters, lose more until the rest plus the ellipsis fits, and end in "...".
    */
   private static void appendTruncated(StringBuffer out, String text, int maxWidth, BitmapFont font) {
      int ellipsisWidth = font.measureText(ellipsis);
      for (int i = 0; i < 6 && i < text.length(); ++i) {
         out.append(text.charAt(i));
      }

      if (out.length() == text.length()) {
         return;
      }

      while (font.measureText(out) + ellipsisWidth > maxWidth) {
         out.setLength(out.length() - 1);
      }

      out.append('.');
      out.append('.');
      out.append('.');
   }

   /**
    * First six characters, plus "..." when the name is longer: "ABCDEFGH" gives "ABCDEF...".
    */
   public static void appendShortName(StringBuffer buffer, String raw) {
      for(int i = 0; i < 6 && i < raw.length(); ++i) {
         buffer.append(raw.charAt(i));
      }

      if(raw.length() > 6) {
         buffer.append('.');
         buffer.append('.');
         buffer.append('.');
      }

   }

   /**
    * Prize for a place, 0 first to 2 third: the pool is entrants times buy-in, 3^(levels - 1) * 6
    * * difficultyTable[difficulty][0], and each place takes its bonusRatios share. Difficulty 1
    * gives 18 * 1000 = 18000, so first gets 9000; other places get 0.
    */
   private static int bonusAmount(int place) {
      int multiplier = 1;
      int levels;
      int tables;
      if((levels = difficultyTable[difficulty][1]) > 1) {
         for(int i = 1; i < levels; ++i) {
            multiplier *= 3;
         }

         tables = multiplier * 6;
      } else {
         tables = 6;
      }

      int prize = tables * difficultyTable[difficulty][0];
      switch(place) {
      case 0:
         return bonusRatios[0] * prize / 100;
      case 1:
         return bonusRatios[1] * prize / 100;
      case 2:
         return bonusRatios[2] * prize / 100;
      default:
         return 0;
      }
   }

   /**
    * Updates the human's style profile from the move in messageCode, then rebuilds traitFlags.
    * Before the flop the hand's preflopRank also counts: aggressionShift = (10 - rank) * 100, so
    * rank 10 or more gives 0 or less and rank 9 or less gives 100 or more.
    */
   private static void applyMood() {
      int aggressionShift = 0;
      boolean hostile = boardCards[0] == 0;
      if(hostile) {
         PokerPlayer cp = seats[humanSeat];
         aggressionShift = (10 - PokerPlayer.preflopRank(cp.holeCards[0], cp.holeCards[1])) * 100;
      }

      // A raise adds 1 aggression, an all-in 3, a call nothing, a check takes 2 away; preflop
      // calls, raises and all-ins with a shift under 40 lower tightness by 1, and preflop folds
      // with a shift over 60 raise it by 1.
      switch(messageCode) {
      case 87:
      case 88:
      case 480:
         if(hostile && aggressionShift < 40) {
            --tightness;
         }

         if(messageCode == 87) {
            aggression += 1;
         } else if(messageCode == 480) {
            aggression += 3;
         }
         break;
      case 89:
         aggression -= 2;
         break;
      case 90:
         if(hostile && aggressionShift > 60) {
            ++tightness;
         }
         break;
      default:
         break;
      }

      // Both scores stay within 0 to 100.
      if(aggression < 0) {
         aggression = 0;
      }

      if(aggression > 100) {
         aggression = 100;
      }

      if(tightness < 0) {
         tightness = 0;
      }

      if(tightness > 100) {
         tightness = 100;
      }

      // Bits turn on above 60 or below 40, so a score from 40 to 60 clears both bits of its pair.
      if(aggression > 60) {
         traitFlags |= 2;
      } else {
         traitFlags &= ~2;
      }

      if(aggression < 40) {
         traitFlags |= 1;
      } else {
         traitFlags &= ~1;
      }

      if(tightness > 60) {
         traitFlags |= 8;
      } else {
         traitFlags &= ~8;
      }

      if(tightness < 40) {
         traitFlags |= 4;
      } else {
         traitFlags &= ~4;
      }

   }

   /**
    * Pages the compact profile: key 1 shows page 0, key 2 page 1.
    */
   public static void updateRaise() {
      if(compactLayout) {
         if(KeyInput.isKeyHeld(1) != 0 && page != 0) {
            page = 0;
            GameScreen.needsRepaint = true;
         }

         if(KeyInput.isKeyHeld(2) != 0 && page != 1) {
            page = 1;
            GameScreen.needsRepaint = true;
         }
      }

   }

   static {
      // Listed in nibble order: index 0 is a placeholder, ranks 1 to 13 run from '2' to 'A', and
      // suits 1 to 4 follow.
      char[] rankSymbols = {'?', '2', '3', '4', '5', '6', '7', '8', '9', 'T', 'J', 'Q', 'K', 'A'};
      char[] suitSymbols = {'?', 'C', 'D', 'H', 'S'};
      int[] keyOffsets = {-1, -1, -1, -1, 86, -1, -2, -3, -1, -1};
      int[] choiceTextIds = {83, 472, 82, 481, 84};
   }
}
