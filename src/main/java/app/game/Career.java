package app.game;

/** The career: the human's player in each saved slot and the stage reached. */
public final class Career {

    public static int[] players = new int[1];
    public static int stage;
}
