/*
 * Moves a point linearly from its current position to a target over a set number of steps, one
 * step per call. It also checks its width-by-height box against the screen bounds.
 */
package game.ui;

public final class Tween
{
  public int targetX;
  public int x;
  public int targetY;
  public int y;
  public int startX;
  public int startY;
  public int stepsLeft    = -1;
  public int totalSteps;
  public int width;
  public int height;

  public Tween(int px, int py, int width, int height)
  {
    this.targetX = px;
    this.x = px;
    this.targetY = py;
    this.y = py;
    this.width = width;
    this.height = height;
  }

  /**
   * Ignored when already at the target or when the step count is not positive; otherwise it
   * restarts from the current position.
   */
  public final void setTarget(int newTargetX, int newTargetY, int numberOfSteps)
  {
    if ((newTargetX == x) && (newTargetY == y))
      return;

    if (numberOfSteps <= 0)
      return;

    stepsLeft = numberOfSteps;
    totalSteps = numberOfSteps;
    stepsLeft--;

    startX = x;
    startY = y;

    targetX = newTargetX;
    targetY = newTargetY;
  }

  public final void step()
  {
    if (stepsLeft < 0)
    {
      x = targetX;
      y = targetY;
    }
    else
    {
      // E.g. from 0 to 100 in 4 steps, stepsLeft starts at 3, so successive calls give 25, 50, 75
      // and 100; later calls keep the target.
      x = targetX + (stepsLeft * (startX - targetX)) / totalSteps;
      y = targetY + (stepsLeft * (startY - targetY)) / totalSteps;
      stepsLeft--;
    }
  }

  public final boolean isMoving()
  {
    if ((x == targetX) && (y == targetY)) return false;
    return true;
  }

  public final boolean isOffScreen()
  {
        return (x <= (-width)) ||
               (x >= GameScreen.screenWidth) ||
               (y <= (-height)) ||
               (y >= GameScreen.screenHeight);
  }
}
