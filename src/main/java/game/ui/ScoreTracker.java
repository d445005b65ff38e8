/*
 * Holds a numeric value that can be adjusted within fixed bounds, and a pending code kept on a
 * PathSprite. Callers can set that code, test whether it is non-zero, or take it, which reads it
 * and then resets it to zero.
 */
package game.ui;

public final class ScoreTracker
{
  public GameCore host;
  public PathSprite        accumulator;
  public int               bonus;
  public int value;
  public int count;

  public ScoreTracker(GameCore host)
  {
    this.host = host;
    accumulator = new PathSprite(0, null);
  }

  public final void setPending(int pending)
  {
    accumulator.stateCode = pending;
  }

  // keeps value within [228763, 388898]
  public final void adjust(int amount, int direction)
  {
    if (direction == -3
        && this.value > 228763)
    {
      this.value -= amount;
      this.value = this.value < 228763 ? 228763 : this.value;
    }
    
    if (direction == -4 && this.value < 388898)
    {
      this.value += amount;
      this.value = this.value > 388898 ? 388898 : this.value;
    }
  }

  public final boolean hasPending()
  {
    if (accumulator.getCode() != 0x0)
      return true;
    else
      return false;
  }

  public final int takePending()
  {
    int pending = accumulator.getCode();
    accumulator.encodeCode(0x0);
    return pending;
  }
}
