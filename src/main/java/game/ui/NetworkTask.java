/*
 * Runs one score-server request on its own thread and moves the UI to the screen that matches the
 * outcome. The constructor records the action and sets Input.requestPending. run holds
 * GameScreen.lock, dispatches on the action code (25 to 30) and clears the flag when done. Each
 * handler sets nextState as its failure screen and writes Input.nextScreen only while
 * requestPending is still set, so a flag cleared elsewhere during the call leaves the screen
 * alone. Static fields keep the stored player name, the busy flag and the mode across tasks.
 */
package game.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.HttpConnection;

import unity.Bundlet;

public final class NetworkTask extends Thread {
   public static int lastStatus = 0;
   /**
    * Status of the last high-score upload, written by action 30.
    */
   public static int lastResult = 0;
   public static long startTime = 0L;
   /**
    * The stored player name or, while a registration is pending, the pending message; null means
    * neither.
    */
   public static StringBuffer resultText = null;
   public static RankingList session = null;
   public static boolean enabled = false;
   /**
    * Community value chosen by loadConfig; a value of exactly 8 makes submitScore register without
    * a password.
    */
   public static int mode = 0;
   /**
    * Failure screen of the handler that is running.
    */
   public static int nextState = 0;
   public static StringBuffer scoreBuffer = new StringBuffer();
   public static boolean busy = false;
   private int action;
   private String playerName;
   private String password;
   private int score;

   /**
    * The service is enabled only when UNITYDEPLOYED parses to a positive number and
    * OPERATORCOMMUNITY is set. A missing or non-numeric UNITYDEPLOYED counts as 0. Because
    * demoMode is fixed, mode becomes 1 whenever the service is enabled, and the community checks
    * are never reached.
    */
   public static final void loadConfig(Bundlet app) {
      String property = app.getAppProperty("UNITYDEPLOYED");
      String deployed = property;
      property = app.getAppProperty("OPERATORCOMMUNITY");
      String community = property;
      // the demo mode property is never read; it is always "Y"
      property = "Y";
      String demoMode = property;
      int deployedValue = 0;
      if(deployed != null) {
         try {
            deployedValue = Integer.parseInt(deployed);
         } catch (NumberFormatException e) {
            ;
         }
      }

      if(deployedValue > 0 && community != null) {
         enabled = true;
         if(demoMode != null && demoMode.equals("Y")) {
            mode = 1;
         } else if(community.equals("SPR")) {
            mode = 2;
         } else if(community.equals("CNG")) {
            mode = 4;
         } else if(community.equals("IPC")) {
            mode = 8;
         } else {
            enabled = false;
         }
      }

      // An empty stored name is treated the same as no name.
      resultText = ResourceCache.readPlayerName();
      if(resultText != null && resultText.length() == 0) {
         resultText = null;
      }

      session = new RankingList();
   }

   public static void reset() {
      resultText = null;
      busy = false;
   }

   public static final boolean hasNoResult() {
      return resultText == null;
   }

   /**
    * Shows text 488 in place of the name, marks the task busy, sets mode bit 1 and copies mode
    * into options[4].
    */
   public static void setPendingMessage() {
      resultText = new StringBuffer();
      resultText.append(GameScreen.font.getString(488));
      busy = true;
      mode |= 1;
      GameScreen.options[4] = mode;
   }

   /**
    * Keeps the name both in memory and in persistent storage, and ends the busy state.
    */
   private static void storeResult(StringBuffer name) {
      resultText = name;
      ResourceCache.saveName(resultText);
      busy = false;
   }

   public NetworkTask(int action, String playerName, String password, int score) {
      this.action = action;
      this.playerName = playerName;
      this.password = password;
      this.score = score;
      startTime = System.currentTimeMillis();
      // The flag is set at construction, not in run, so the UI sees the request as pending from
      // the moment the task exists.
      Input.requestPending = true;
   }

   public final void run() {
      synchronized(GameScreen.lock) {
         // Action 30 first resends any cached score, then resets lastResult and uploads this
         // task's score, so the cached score goes out ahead of the new one.
         switch(this.action) {
         case 25:
            this.rateGame(this.score);
            break;
         case 26:
            submitScore(this.playerName, this.password);
            break;
         case 27:
            lookupNickname();
            break;
         case 28:
            recommendGames();
            break;
         case 29:
            loadHighScores();
            break;
         case 30:
            loadCachedScores();
            lastResult = 0;
            submitHighScore(this.score);
         }

         Input.requestPending = false;
      }
   }

   /**
    * Sends the rating and reads an int status. A positive status shows screen 55 with the player's
    * name as argument 5; otherwise screen 54 is shown. The return in the catch still runs the
    * finally block, where result is 0 and the failure screen is chosen.
    */
   private void rateGame(int rating) {
      HttpConnection connection = null;
      DataInputStream input = null;
      DataOutputStream output = null;
      int result = 0;
      nextState = 54;

      try {
         connection = ServerClient.openConnection();
         output = ServerClient.openOutput(connection, 1);
         output.writeUTF("M7RateGame");
         output.writeInt(rating);
         input = ServerClient.openInput(connection);
         result = input.readInt();
      } catch (Exception e) {
         return;
      } finally {
         ServerClient.closeQuietly(input, output, connection);
         if(Input.requestPending) {
            if(result > 0) {
               BitmapFont.setArg(5, this.playerName);
               Input.nextScreen = 55;
            } else {
               Input.nextScreen = nextState;
            }
         }

      }

   }

   /**
    * Reads and discards the list of recommended game names. Success shows screen 50 and failure
    * shows 51. An exception partway through the list also counts as failure, because the catch
    * resets result to 0.
    */
   private static void recommendGames() {
      HttpConnection connection = null;
      DataInputStream input = null;
      DataOutputStream output = null;
      int result = 0;
      nextState = 51;

      try {
         connection = ServerClient.openConnection();
         output = ServerClient.openOutput(connection, 1);
         output.writeUTF("M7RecommendGame");
         input = ServerClient.openInput(connection);
         result = input.readInt();
         if(result > 0) {
            int gameCount = input.readInt();

            for(int index = 0; index < gameCount; ++index) {
               input.readUTF();
            }
         }
      } catch (Exception e) {
         result = 0;
         return;
      } finally {
         ServerClient.closeQuietly(input, output, connection);
         if(Input.requestPending) {
            if(result > 0) {
               Input.nextScreen = 50;
            } else {
               Input.nextScreen = nextState;
            }
         }

      }

   }

   /**
    * A positive status stores the nickname and shows screen 37 with its short form as argument 1.
    * A status of 0 shows 38 and -40 shows 39. Any other negative status returns without changing
    * the screen.
    */
   private static void lookupNickname() {
      nextState = 38;
      StringBuffer nickname = new StringBuffer();
      int status = ScoreService.lookupUserProp("nickname", nickname);
      if(Input.requestPending) {
         if(status > 0) {
            storeResult(nickname);
            Input.textBuffer.setLength(0);
            PokerGame.appendShortName(Input.textBuffer, resultText.toString());
            BitmapFont.setArg(1, Input.textBuffer.toString());
            status = 37;
         } else if(status == 0) {
            status = nextState;
         } else {
            if(status != -40) {
               return;
            }

            status = 39;
         }

         Input.nextScreen = status;
      }
   }

   /**
    * Mode 8 registers with the name alone. A positive status stores the name and shows screen 41;
    * 0 switches to the pending message and shows 42; a negative status shows 43.
    */
   private static void submitScore(String name, String password) {
      nextState = 42;
      Input.textBuffer.setLength(0);
      int status;
      if(mode == 8) {
         status = ScoreService.login(name, null, Input.textBuffer);
      } else {
         status = ScoreService.login(name, password, Input.textBuffer);
      }

      if(Input.requestPending) {
         if(status > 0) {
            StringBuffer nameBuffer;
            (nameBuffer = new StringBuffer()).append(name);
            storeResult(nameBuffer);
            PokerGame.playerName = name.toString();
            status = 41;
         } else if(status == 0) {
            setPendingMessage();
            status = nextState;
         } else {
            status = 43;
         }

         Input.nextScreen = status;
      }
   }

   /**
    * Asks for the first ten entries. On success the response fills session, options[17] becomes 1
    * when the list reports a nonzero total, and the screen is 44 for an empty list or 45
    * otherwise. A null stream shows 46.
    */
   private static void loadHighScores() {
      nextState = 46;
      DataInputStream input = ScoreService.getHighScore(0, 10, null);
      if(!Input.requestPending) {
         return;
      }

      if(input != null) {
         session.read(input);
         ServerClient.closeQuietly(input, (DataOutputStream)null, (HttpConnection)null);
         GameScreen.needsRepaint = true;
         GameScreen.options[17] = session.total != 0?1:0;
         Input.nextScreen = session.count <= 0?44:45;
         ServerClient.closeQuietly(input, (DataOutputStream)null, (HttpConnection)null);
         GameScreen.needsRepaint = true;
      } else {
         Input.nextScreen = nextState;
      }

   }

   // Resends a score cached after a failed upload and clears the cache once it is accepted.
   private static void loadCachedScores() {
      DataInputStream dataInput = null;
      ByteArrayInputStream recordInput = null;

      try {
         // A missing record is handled like a read error and skipped silently.
         recordInput = ResourceCache.openRecord("scorecache");
         if(recordInput == null) {
            throw new IOException();
         }

         dataInput = new DataInputStream(recordInput);
         int cachedScore;
         // A stored 0 means the cache is empty, so nothing is sent. After a positive reply the
         // record is rewritten as 0, so the same score is not sent twice.
         if((cachedScore = dataInput.readInt()) != 0 && ScoreService.addHighScore(cachedScore, null, null, scoreBuffer) > 0) {
            ByteArrayOutputStream recordOutput = null;
            DataOutputStream dataOutput = null;

            try {
               recordOutput = new ByteArrayOutputStream();
               dataOutput = new DataOutputStream(recordOutput);
               dataOutput.writeInt(0);
               ResourceCache.saveRecord("scorecache", recordOutput);
            } catch (IOException e) {
               ;
            } finally {
               // Each stream is closed in its own try, so a failure closing one still lets the
               // other close.
               for(int index = 0; index < 2; ++index) {
                  try {
                     switch(index) {
                     case 0:
                        if(recordOutput != null) {
                           recordOutput.close();
                           recordOutput = null;
                        }
                        break;
                     case 1:
                        if(dataOutput != null) {
                           dataOutput.close();
                           dataOutput = null;
                        }
                     }
                  } catch (IOException e) {
                     ;
                  }
               }

            }
         }
      } catch (IOException e) {
         ;
      } finally {
         for(int index = 0; index < 2; ++index) {
            try {
               switch(index) {
               case 0:
                  if(recordInput != null) {
                     recordInput.close();
                     recordInput = null;
                  }
                  break;
               case 1:
                  if(dataInput != null) {
                     dataInput.close();
                     dataInput = null;
                  }
               }
            } catch (IOException e) {
               ;
            }
         }

      }

   }

   /**
    * A status of 0 or less shows screen 48 and stores the score in the cache, replacing any
    * earlier cached score; a positive status shows 49. Nothing is cached if requestPending was
    * cleared during the upload.
    */
   private static void submitHighScore(int newScore) {
      nextState = 48;
      Input.textBuffer.setLength(0);
      lastResult = ScoreService.addHighScore(newScore, null, null, Input.textBuffer);
      if(Input.requestPending) {
         if(lastResult <= 0) {
            Input.nextScreen = nextState;
            // keep the score so it can be sent later
            ByteArrayOutputStream recordOutput = null;
            DataOutputStream dataOutput = null;

            try {
               recordOutput = new ByteArrayOutputStream();
               dataOutput = new DataOutputStream(recordOutput);
               dataOutput.writeInt(newScore);
               ResourceCache.saveRecord("scorecache", recordOutput);
            } catch (IOException e) {
               ;
            } finally {
               for(int index = 0; index < 2; ++index) {
                  try {
                     switch(index) {
                     case 0:
                        if(recordOutput != null) {
                           recordOutput.close();
                           recordOutput = null;
                        }
                        break;
                     case 1:
                        if(dataOutput != null) {
                           dataOutput.close();
                           dataOutput = null;
                        }
                     }
                  } catch (IOException e) {
                     ;
                  }
               }

            }
         } else {
            Input.nextScreen = 49;
         }
      }
   }

}
