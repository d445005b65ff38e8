package unnamed;

/**
 * An add-on of the pool game; while one is present, the main menu offers its entry.
 */
public final class Plugin
{
  public static Plugin instance = null;
}
