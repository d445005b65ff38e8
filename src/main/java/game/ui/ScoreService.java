/*
 * Sends score-server commands using ServerClient's connection helpers. Each call opens a
 * connection, writes the command name and its arguments, then reads an int status from the reply.
 * Any exception is swallowed and the default status is returned: -1 for addHighScore and 0 for the
 * others. addHighScore and getHighScore send null strings as empty strings.
 */
package game.ui;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.HttpConnection;

public final class ScoreService extends ServerClient {
   /**
    * Appends the server's message to message without clearing it first, so callers reset the
    * buffer themselves.
    */
   public static int addHighScore(int score, String playerName, String password, StringBuffer message) {
      HttpConnection connection = null;
      DataInputStream input = null;
      DataOutputStream output = null;
      int result = -1;

      try {
         connection = ServerClient.openConnection();
         output = ServerClient.openOutput(connection, 1);
         output.writeUTF("addHighScore");
         output.writeInt(score);
         output.writeUTF(playerName == null?"":playerName);
         output.writeUTF(password == null?"":password);
         input = ServerClient.openInput(connection);
         result = input.readInt();
         if(message != null) {
            message.append(input.readUTF());
         }
      } catch (Exception e) {
         ;
      } finally {
         ServerClient.closeQuietly(input, output, connection);
      }

      return result;
   }

   // Returns the open response stream, or null on failure.
   public static DataInputStream getHighScore(int first, int count, String name) {
      HttpConnection connection = null;
      DataInputStream input = null;
      DataOutputStream output = null;

      try {
         connection = ServerClient.openConnection();
         output = ServerClient.openOutput(connection, 1);
         output.writeUTF("getHighScore");
         output.writeInt(first);
         output.writeInt(count);
         output.writeUTF(name == null?"":name);
         input = ServerClient.openInput(connection);
         // A negative status closes the stream and returns null. Otherwise the stream stays
         // positioned just after the status, and the caller must read and close it.
         if(input.readInt() < 0) {
            input.close();
            input = null;
         }
      } catch (Exception e) {
         ServerClient.closeQuietly(input, output, connection);
         input = null;
         output = null;
         connection = null;
      } finally {
         // Only the output and connection are closed here; the input is passed as null so that the
         // returned stream is left open.
         ServerClient.closeQuietly((DataInputStream)null, output, connection);
      }

      return input;
   }

   /**
    * Appends the property value to value, which is read only after the status read succeeds.
    */
   public static int lookupUserProp(String property, StringBuffer value) {
      HttpConnection connection = null;
      DataInputStream input = null;
      DataOutputStream output = null;
      int result = 0;

      try {
         connection = ServerClient.openConnection();
         output = ServerClient.openOutput(connection, 1);
         output.writeUTF("LookupUserProp");
         output.writeUTF(property);
         input = ServerClient.openInput(connection);
         result = input.readInt();
         if(value != null) {
            value.append(input.readUTF());
         }
      } catch (Exception e) {
         ;
      } finally {
         ServerClient.closeQuietly(input, output, connection);
      }

      return result;
   }

   // Registers the player: the name and, unless the community sends none, the password.
   public static int login(String name, String password, StringBuffer message) {
      HttpConnection connection = null;
      DataInputStream input = null;
      DataOutputStream output = null;
      int result = 0;

      try {
         connection = ServerClient.openConnection();
         output = ServerClient.openOutput(connection, 1);
         output.writeUTF("M7Register");
         output.writeUTF(name);
         if(password != null) {
            output.writeUTF(password);
         }

         input = ServerClient.openInput(connection);
         result = input.readInt();
      } catch (Exception e) {
         ;
      } finally {
         ServerClient.closeQuietly(input, output, connection);
      }

      return result;
   }
}
