package app.game;

/** The match under way. */
public final class Match {

    /** Clears the frames won and the balls potted at the start of a new match. */
    public static void reset() {
        Game.potted = 0;
        Game.startScores[0] = 0;
        Game.startScores[1] = 0;
        Game.scoreTotal = 0;
    }
}
