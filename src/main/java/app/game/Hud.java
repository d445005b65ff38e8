/*
 * Declares an empty class with no fields or methods.
 */
package app.game;

public class Hud {
}
