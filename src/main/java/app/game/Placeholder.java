/*
 * Declares an empty public class with no members.
 */
package app.game;

public class Placeholder {}
