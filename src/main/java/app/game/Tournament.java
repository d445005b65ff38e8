package app.game;

/** The tournament under way: the round reached and the human's match in it. */
public final class Tournament {

    public static int round;
    public static int match;
}
