/*
 * Holds 52 packed cards and a draw position; shuffle resets the position, and draw and
 * drawSpecific take cards from it onward.
 */
package game.ui;

// A 52-card deck that is shuffled and drawn from the top.
public final class Deck {
    public byte[] cards = new byte[52];
    public int position;

    public Deck() {
        this.initialize();
    }

    /**
     * Value-major order puts card (value, suit) at index (value - 1) * 4 + (suit - 1).
     */
    private void initialize() {
        int index = 0;
        for(int val = 1; val <= 13; val++) {
            for(int suit = 1; suit <= 4; suit++) {
                this.cards[index] = PokerGame.packCard(val, suit);
                index++;
            }
        }
        
        this.position = 0;
    }
    
    public final void shuffle() {
        for(int i = 0; i < 52; i++) {
            // Picks a card from i to 51; the remainder can be negative, hence the sign flip. At i
            // = 51 the modulus is 1, so the last card stays.
            int v = GameScreen.random.nextInt() % (52 - i);
            if(v < 0) {
                v = - v;
            }
            v += i;
            byte b = this.cards[v];
            this.cards[v] = this.cards[i];
            this.cards[i] = b;
        }
        this.position = 0;
    }
    
    /**
     * A 53rd draw without a shuffle indexes past the array and throws.
     */
    public final byte draw() {
        byte result = this.cards[this.position];
        this.position++;
        return result;
    }

    // Moves the given card to the top of the remaining deck, then draws it.
    public final byte drawSpecific(byte b) {
        // If the card is not among those remaining, nothing moves and the top card is drawn.
        int i;
        for(i = this.position; i < this.cards.length; ++i) {
            if(this.cards[i] == b) {
                byte swapped = this.cards[this.position];
                this.cards[this.position] = this.cards[i];
                this.cards[i] = swapped;
                break;
            }
        }
        
        return this.draw();
    }
}
