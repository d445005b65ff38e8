package app.game;

/** Whether the challenges are open (the Extras menu shows them). */
public final class Records {

    public static boolean available;
}
