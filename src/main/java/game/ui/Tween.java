package game.ui;

public final class Tween
{
  public int targetX;
  public int curX;
  public int targetY;
  public int curY;
  public int startX;
  public int startY;
  public int stepsLeft    = -1;
  public int totalSteps;
  public int marginX;
  public int marginY;

  public Tween(int px, int py, int marginX, int marginY)
  {
    this.targetX = px;
    this.curX = px;
    this.targetY = py;
    this.curY = py;
    this.marginX = marginX;
    this.marginY = marginY;
  }

  public final void setTarget(int newTargetX, int newTargetY, int numberOfSteps)
  {
    if ((newTargetX == curX) && (newTargetY == curY))
      return;

    if (numberOfSteps <= 0)
      return;

    stepsLeft = numberOfSteps;
    totalSteps = numberOfSteps;
    stepsLeft--;

    startX = curX;
    startY = curY;

    targetX = newTargetX;
    targetY = newTargetY;
  }

  public final void step()
  {
    if (stepsLeft < 0)
    {
      curX = targetX;
      curY = targetY;
    }
    else
    {
      curX = targetX + (stepsLeft * (startX - targetX)) / totalSteps;
      curY = targetY + (stepsLeft * (startY - targetY)) / totalSteps;
      stepsLeft--;
    }
  }

  public final boolean isMoving()
  {
    if ((curX == targetX) && (curY == targetY)) return false;
    return true;
  }

  public final boolean isOffScreen()
  {
        return (curX <= (-marginX)) ||
               (curX >= GameScreen.screenWidth) ||
               (curY <= (-marginY)) ||
               (curY >= GameScreen.screenHeight);
  }
}
