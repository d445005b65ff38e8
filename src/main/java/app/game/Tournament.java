package app.game;

/** The tournament under way: the round reached. */
public final class Tournament {

    public static int round;
}
