/*
 * Tests the poker rules directly, without driving the emulator. They cover hand scores from
 * evaluateHand, the payout that setState(8) makes from the seats' bets, a fold after bets are in,
 * the deck's shuffle and draws, and the computer player's act. table() resets the shared static
 * table before each test to six fresh dealt-in seats with the human at seat 4. Each test then
 * writes cards, bets and styles straight into the PokerGame and PokerPlayer fields.
 */
package game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import unity.Bundlet;

/** The rules the cash game rests on: hand ranking, pot and side-pot payout, the deck, the AI's actions. */
public class PokerRulesTest {
    private static final String RANKS = "23456789TJQKA", SUITS = "shdc";

    /** Cards as "As Kd 9c": rank 2..A is 1..13, suit 1..4. */
    static byte[] cards(String text) {
        String[] names = text.split(" ");
        byte[] out = new byte[names.length];
        for (int i = 0; i < names.length; i++) {
            // indexOf gives -1 for an unknown letter, so a mistyped card packs a rank or suit of
            // 0.
            out[i] = PokerGame.packCard(RANKS.indexOf(names[i].charAt(0)) + 1, SUITS.indexOf(names[i].charAt(1)) + 1);
        }
        return out;
    }

    static int score(String text) {
        // A higher score means a better hand, which the ranking test relies on; the 5-byte array
        // is scratch space for the call.
        return PokerGame.evaluateHand(cards(text), new byte[5]);
    }

    @Before
    public void table() {
        // Each test gets a new Bundlet with empty lifecycle methods as GameScreen.app.
        GameScreen.app = new Bundlet() {
            protected void startApp() { }
            protected void pauseApp() { }
            protected void destroyApp(boolean unconditional) { }
        };
        PokerGame.gameMode = 0;
        PokerGame.betLimit = 2;
        PokerGame.startingStack = 200;
        PokerGame.roundIndex = 0;
        PokerGame.humanSeat = 4;
        PokerGame.seats = new PokerPlayer[6];
        PokerGame.seatBets = new int[6];
        PokerGame.seatActed = new boolean[6][6];
        PokerGame.seatRaised = new boolean[6];
        for (int i = 0; i < 6; i++) {
            PokerGame.seats[i] = new PokerPlayer();
            PokerGame.seats[i].reset();
            // Every seat starts at style 0, which these tests use for a seat still in the hand.
            // Their comments and asserts use style 1 for folded and style 2 for all in.
            PokerGame.seats[i].style = 0;
            PokerGame.seats[i].dealtIn = true;
        }
        PokerGame.phase = 4;
    }

    @Test
    public void handsRankFromStraightFlushDownToHighCard() {
        String[] hands = {
            "5s 6s 7s 8s 9s 2h Kd", // straight flush
            "9s 9h 9d 9c Ks 2h 4d", // four of a kind
            "9s 9h 9d Kc Ks 2h 4d", // full house
            "2s 5s 9s Js Ks 3h 4d", // flush
            "5s 6h 7d 8c 9s 2h Kd", // straight
            "As 2h 3d 4c 5s 9h Kd", // the wheel: the ace below the two
            "9s 9h 9d Kc 2s 4h 7d", // three of a kind
            "9s 9h Kd Kc 2s 4h 7d", // two pair
            "9s 9h Ad Qc 2s 4h 7d", // pair, ace kicker
            "9s 9h Kd Qc 2s 4h 7d", // pair, king kicker
            "9s Jh Kd Qc 2s 4h 7d", // high card
        };
        // Each hand must outscore the next, so the list is checked as a strict order from best to
        // worst.
        for (int i = 1; i < hands.length; i++) {
            assertTrue(hands[i - 1] + " beats " + hands[i], score(hands[i - 1]) > score(hands[i]));
        }
        // Both hands play the board's ace-high straight flush, so their different hole cards must
        // leave the scores equal.
        assertEquals("the board plays for both", score("2c 3d Ts Js Qs Ks As"), score("4h 5h Ts Js Qs Ks As"));
        // The second hand has a spade flush and a 4-to-9 straight that needs the 7h, so it scores
        // only as a flush and loses to four nines.
        assertTrue("a flush beside a straight is no straight flush", score("9s 9h 9d 9c Ks 2h 4d") > score("4s 5s 6s 7h 8s 9s Kd"));
    }

    @Test
    public void theAllInWinnerTakesTheMainPotAndTheSidePotGoesToTheBestOfTheRest() {
        System.arraycopy(cards("2d 7c 9s Jh 5c"), 0, PokerGame.boardCards, 0, 5);
        // Seat 0's 50, matched by 50 from seats 1 and 2, makes a main pot of 150 for the aces. The
        // remaining 50 each from seats 1 and 2 form a side pot of 100 that the kings take, leaving
        // seat 2 with 0.
        hand(0, "Ac Ad", 50, 2);     // all in for 50, best hand
        hand(1, "Kh Ks", 100, 0);    // second best
        hand(2, "3c 4h", 100, 0);
        // Seats 3 to 5 are folded with no bet, so they take no share.
        for (int i = 3; i < 6; i++) {
            PokerGame.seats[i].style = 1;
        }
        PokerGame.setState(8);
        assertEquals(150, PokerGame.seats[0].chips);
        assertEquals(100, PokerGame.seats[1].chips);
        assertEquals(0, PokerGame.seats[2].chips);
    }

    @Test
    public void equalHandsSplitThePotAndAFoldedSeatGetsNothing() {
        System.arraycopy(cards("Ts Js Qs Ks As"), 0, PokerGame.boardCards, 0, 5);
        // Seats 0 and 1 both play the board's royal flush and split 120 (40 + 40 + the folded
        // seat's 40), 60 each.
        hand(0, "2c 3d", 40, 0);
        hand(1, "4h 5h", 40, 0);
        hand(2, "9s 8s", 40, 1);     // folded: its bet stays in the pot
        for (int i = 3; i < 6; i++) {
            PokerGame.seats[i].style = 1;
        }
        PokerGame.setState(8);
        assertEquals(60, PokerGame.seats[0].chips);
        assertEquals(60, PokerGame.seats[1].chips);
        assertEquals(0, PokerGame.seats[2].chips);
    }

    @Test
    public void aSeatThatFoldsAfterThePotIsCollectedLeavesItToTheOthers() {
        System.arraycopy(cards("2d 7c 9s Jh 5c"), 0, PokerGame.boardCards, 0, 5);
        hand(0, "Ac Ad", 0, 0);
        hand(1, "3c 4h", 0, 0);
        for (int i = 2; i < 6; i++) {
            PokerGame.seats[i].style = 1;
        }
        // With 80 in seatBets[0] and seat 0 folding as the current seat, the payout must give all
        // 80 to seat 1, the only seat still in.
        PokerGame.seatActed[0][0] = PokerGame.seatActed[0][1] = true;
        PokerGame.seatBets[0] = 80;
        PokerGame.currentSeat = 0;
        PokerGame.fold();
        PokerGame.setState(8);
        assertEquals(80, PokerGame.seats[1].chips);
    }

    /**
     * Chips are zeroed so that the asserts after payout read each seat's winnings alone.
     */
    private static void hand(int seat, String hole, int bet, int style) {
        PokerPlayer p = PokerGame.seats[seat];
        System.arraycopy(cards(hole), 0, p.holeCards, 0, 2);
        p.chips = 0;
        p.currentBet = bet;
        p.style = style;
    }

    @Test
    public void aShuffledDeckDealsEachOfTheFiftyTwoCardsOnce() {
        Deck deck = new Deck();
        deck.shuffle();
        Set<Byte> seen = new HashSet<>();
        for (int i = 0; i < 52; i++) {
            byte card = deck.draw();
            assertTrue(PokerGame.lowNibble(card) >= 1 && PokerGame.lowNibble(card) <= 13);
            assertTrue(PokerGame.highNibble(card) >= 1 && PokerGame.highNibble(card) <= 4);
            // Each draw must have rank 1..13 in the low nibble and suit 1..4 in the high nibble,
            // and seen.add fails on a repeat. Together, 52 passing draws mean a full deck with no
            // duplicates.
            assertTrue(seen.add(card));
        }
        deck.shuffle();
        byte ace = cards("As")[0];
        // After a fresh shuffle, drawSpecific removes the ace of spades, and none of the other 51
        // draws may return it.
        assertEquals(ace, deck.drawSpecific(ace));
        for (int i = 1; i < 52; i++) {
            assertTrue(deck.draw() != ace);
        }
    }

    @Test
    public void theComputerPlayersOnlyFoldCallRaiseOrGoAllInWithinTheirChips() {
        // Seeding the random source with the round number makes the 150 rounds repeatable. Every
        // third round deals a full board at phase 7 and the others have no board at phase 4. Even
        // rounds face no bet and odd rounds a bet of 3 to 31, against 10 to 159 chips.
        for (int round = 0; round < 150; round++) {
            GameScreen.random = new Random(round);
            // @Before runs once per test method, so the table is reset here for each round.
            table();
            PokerGame.deck.shuffle();
            boolean river = round % 3 == 0;
            for (int i = 0; i < 5; i++) {
                PokerGame.boardCards[i] = river ? PokerGame.deck.draw() : 0;
            }
            PokerGame.phase = river ? 7 : 4;
            PokerGame.currentSeat = 1;
            PokerPlayer p = PokerGame.seats[1];
            p.holeCards[0] = PokerGame.deck.draw();
            p.holeCards[1] = PokerGame.deck.draw();
            p.chips = 10 + round % 200;
            p.currentBet = 0;
            PokerGame.currentBet = round % 2 == 0 ? 0 : 2 + round % 30;
            int toCall = PokerGame.currentBet;
            int before = p.chips;
            p.act();
            assertTrue("chips " + p.chips, p.chips >= 0);
            // Chips are conserved: whatever the player put into currentBet came out of chips. For
            // example, 50 chips with a call of 20 must leave 30 chips plus a bet of 20.
            assertEquals(before, p.chips + p.currentBet);
            // A fold (style 1) is allowed only when facing a bet and must put nothing in. A player
            // with chips left must match the table's bet exactly, and one with none left must be
            // all in (style 2).
            if (p.style == 1) {
                assertTrue("folds only facing a bet", toCall > 0);
                assertEquals(0, p.currentBet);
            } else if (p.chips > 0) {
                assertTrue("calls at least the bet: " + p.currentBet + " of " + toCall, p.currentBet >= toCall);
                assertEquals(PokerGame.currentBet, p.currentBet);
            } else {
                assertEquals("all in", 2, p.style);
            }
        }
    }
}
