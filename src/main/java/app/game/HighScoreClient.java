/*
 * Sends one request-and-reply call per method to a game server over HTTP: submitting and fetching
 * high scores, reading and writing per-user properties, rating the game and registering a user.
 * Every method takes the same path through the static helpers of ServerLink: open a connection,
 * open a POST body, write a command name and its arguments with DataOutputStream, get the reply
 * stream and read a leading int status. Exceptions are caught inside each method and show up only
 * in the return value. A finally block passes the connection to closeQuietly in every method.
 */
package app.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.HttpConnection;

public final class HighScoreClient extends ServerLink
{

    /**
     * Writes the command, the score, and name and info with null replaced by an empty string.
     * Returns the server's int and, when reply is non-null, appends the string that follows it.
     * result starts at -1, so a failure before the int is read returns -1, while a failure after
     * it returns the int already read.
     */
    public static int addHighScore(int score, String name, String info, StringBuffer reply)
    {
        HttpConnection httpconnection = null;
        DataInputStream datainputstream = null;
        DataOutputStream dataoutputstream = null;
        int result = -1;
        try
        {
            httpconnection = ServerLink.openConnection();
            dataoutputstream = ServerLink.openPostStream(httpconnection, 1);
            dataoutputstream.writeUTF("addHighScore");
            dataoutputstream.writeInt(score);
            dataoutputstream.writeUTF(name != null ? name : "");
            dataoutputstream.writeUTF(info != null ? info : "");
            datainputstream = ServerLink.readResponse(httpconnection);
            result = datainputstream.readInt();
            if(reply != null)
                reply.append(datainputstream.readUTF());
        }
        catch(Exception exception)
        {
            // The finally block still runs on this return, so the streams and connection are
            // closed before the caller sees result.
            return result;
        }
        finally
        {
            ServerLink.closeQuietly(datainputstream, dataoutputstream, httpconnection);
        }
        return result;
    }

    /**
     * Sends mode, count and name (empty if null). On success it returns the reply stream
     * positioned just after the leading int status, and the caller must read the rest and close
     * it. It returns null on a negative status or on any exception.
     */
    public static DataInputStream getHighScore(int mode, int count, String name)
    {
        HttpConnection httpconnection = null;
        DataInputStream datainputstream = null;
        DataOutputStream dataoutputstream = null;
        try
        {
            httpconnection = ServerLink.openConnection();
            dataoutputstream = ServerLink.openPostStream(httpconnection, 1);
            dataoutputstream.writeUTF("getHighScore");
            dataoutputstream.writeInt(mode);
            dataoutputstream.writeInt(count);
            dataoutputstream.writeUTF(name != null ? name : "");
            datainputstream = ServerLink.readResponse(httpconnection);
            if(datainputstream.readInt() < 0)
            {
                // The stream is closed here because the null return leaves the caller nothing to
                // close.
                datainputstream.close();
                datainputstream = null;
            }
        }
        catch(Exception exception)
        {
            // Everything is closed and the locals are nulled, so the finally block's close
            // receives only nulls and the method returns null.
            ServerLink.closeQuietly(datainputstream, dataoutputstream, httpconnection);
            datainputstream = null;
            dataoutputstream = null;
            httpconnection = null;
        }
        finally
        {
            // the input stream stays open for the caller on success
            ServerLink.closeQuietly(null, dataoutputstream, httpconnection);
        }
        return datainputstream;
    }

    /**
     * Sends key, returns the server's int status and, when result is non-null, appends the reply
     * string. A failure before the int is read returns 0, the same value as a status of 0.
     */
    public static int lookupUserProp(String key, StringBuffer result)
    {
        HttpConnection httpconnection = null;
        DataInputStream datainputstream = null;
        DataOutputStream dataoutputstream = null;
        int status = 0;
        try
        {
            httpconnection = ServerLink.openConnection();
            dataoutputstream = ServerLink.openPostStream(httpconnection, 1);
            dataoutputstream.writeUTF("LookupUserProp");
            // key goes straight to writeUTF without the empty-string substitution used in the
            // score methods, so a null key throws and the catch returns 0.
            dataoutputstream.writeUTF(key);
            datainputstream = ServerLink.readResponse(httpconnection);
            status = datainputstream.readInt();
            if(result != null)
                result.append(datainputstream.readUTF());
        }
        catch(Exception exception)
        {
            return status;
        }
        finally
        {
            ServerLink.closeQuietly(datainputstream, dataoutputstream, httpconnection);
        }
        return status;
    }

    /**
     * The return inside try still runs finally, so everything is closed first. Any exception falls
     * through the empty catch and returns 0.
     */
    public static int setUserProp(String key, String value)
    {
        HttpConnection httpconnection = null;
        DataInputStream datainputstream = null;
        DataOutputStream dataoutputstream = null;
        int status = 0;
        try
        {
            httpconnection = ServerLink.openConnection();
            dataoutputstream = ServerLink.openPostStream(httpconnection, 1);
            dataoutputstream.writeUTF("SetUserProp");
            dataoutputstream.writeUTF(key);
            dataoutputstream.writeUTF(value);
            datainputstream = ServerLink.readResponse(httpconnection);
            return datainputstream.readInt();
        }
        catch(Exception exception) { }
        finally
        {
            ServerLink.closeQuietly(datainputstream, dataoutputstream, httpconnection);
        }
        return status;
    }

    public static int rateGame(int rating, String comment)
    {
        HttpConnection httpconnection = null;
        DataInputStream datainputstream = null;
        DataOutputStream dataoutputstream = null;
        int status = 0;
        try
        {
            httpconnection = ServerLink.openConnection();
            dataoutputstream = ServerLink.openPostStream(httpconnection, 1);
            // comment is written only when non-null, so the shape of the request body depends on
            // whether one is given.
            dataoutputstream.writeUTF("RATEGAME");
            dataoutputstream.writeInt(rating);
            if(comment != null)
                dataoutputstream.writeUTF(comment);
            datainputstream = ServerLink.readResponse(httpconnection);
            return datainputstream.readInt();
        }
        catch(Exception exception) { }
        finally
        {
            ServerLink.closeQuietly(datainputstream, dataoutputstream, httpconnection);
        }
        return status;
    }

    public static int registerUser(String userName, String password, StringBuffer reply)
    {
        HttpConnection httpconnection = null;
        DataInputStream datainputstream = null;
        DataOutputStream dataoutputstream = null;
        int status = 0;
        try
        {
            httpconnection = ServerLink.openConnection();
            dataoutputstream = ServerLink.openPostStream(httpconnection, 1);
            dataoutputstream.writeUTF("REGISTERUSER");
            dataoutputstream.writeUTF(userName);
            // As with rateGame's comment, a null password is left out of the body rather than sent
            // as an empty string.
            if(password != null)
                dataoutputstream.writeUTF(password);
            datainputstream = ServerLink.readResponse(httpconnection);
            status = datainputstream.readInt();
            // reply is appended to without a null check. A null reply throws here, and the catch
            // returns the status already read.
            reply.append(datainputstream.readUTF());
        }
        catch(Exception exception)
        {
            return status;
        }
        finally
        {
            ServerLink.closeQuietly(datainputstream, dataoutputstream, httpconnection);
        }
        return status;
    }
}
