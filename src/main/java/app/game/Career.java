package app.game;

/** The career: the human's player in each saved slot (0 the tournament's, 1 the career's) and the stage reached. */
public final class Career {

    public static int[] players = new int[2];
    public static int stage;
}
