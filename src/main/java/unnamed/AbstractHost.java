/*
 * Holds static state for one pending online action, plus a helper that opens a URL through the
 * platform. setAction picks an action and stops and drops any running request. The caller must
 * then assign activeRequest before dispatchAction, which turns the action code into one enqueue
 * call on that worker with actionArg as its listener.
 */
package unnamed;

import com.ixtatec.WCP2007.BIGPoolMIDP1;

import unity.Bundlet;

import app.game.Game;
import app.game.HighScores;
import app.game.NetworkWorker;
import app.game.ScreenListener;

public abstract class AbstractHost extends Bundlet
{
  public static boolean autoLaunch = true;

  public static String pendingUrl = null;

  public static boolean busy = false;

  public Game navigator = null;

  public static boolean paused;

  // Action queued for dispatchAction(), -1 when none
  public static int currentAction = -1;

  private static ScreenListener actionArg = null;

  public static NetworkWorker activeRequest;

  public static int actionValue = 0;

  public static String actionText;

  public static boolean needsRefresh = true;

  public final void openPlatformUrl(String url)
  {
    boolean success = false;

    try
    {
      // Any throwable is swallowed and treated like a false result, so navigation falls back to
      // screen 0.
      success = platformRequest(url);
    }
    catch (Throwable e)
    {
    }
    if (success)
    {
      autoLaunch = false;
    }
    else
    {
    	navigator.setScreen(0);
    }
  }

  public static final void setAction(int action, ScreenListener target) 
  {
    // Repeating the current action is ignored, which keeps a running request alive instead of
    // stopping it.
    if (action == currentAction)
    {
    	return;
    }

    cancelAction();
    actionArg = target;
    currentAction = action;
  }

  public static final void dispatchAction()
  {
    // Codes without a case, such as the initial -1, enqueue nothing; codes 3 and 9 make the same
    // fetch.
    switch (currentAction)
    {
    case 1:
    	activeRequest.enqueueSubmit(HighScores.playTime, null, null, actionArg);
      return;
    case 2:
    	activeRequest.enqueueFetch(null, 0, actionArg);
      return;
    case 3:
    	activeRequest.enqueueFetch(null, -1, actionArg);
      return;
    case 9:
    	activeRequest.enqueueFetch(null, -1, actionArg);
      return;
    case 4:
      // Only this service value sends a null text instead of actionText.
      if (BIGPoolMIDP1.onlineService == 213)
    	  activeRequest.enqueueRegister(HighScores.playerName, null, actionArg);
      else
    	  activeRequest.enqueueRegister(HighScores.playerName, AbstractHost.actionText, actionArg);
      return;
    case 5:
    	activeRequest.enqueueNickname(actionArg);
      return;
    case 7:
    	activeRequest.enqueueReport(actionValue, null, actionArg);
      return;
    case 8:
    	activeRequest.enqueueRecommend(actionArg);
      return;
    }
  }

  public static final void cancelAction() 
  {
    if (activeRequest != null) 
    {
      activeRequest.stop();
      activeRequest = null;
    }
    needsRefresh = true;
  }
}
