/*
 * Runs HTTP POST exchanges with an endpoint and identity values taken from application properties.
 * A caller calls openConnection, then openOutput to write a fixed request header before its own
 * body, then openInput to read the reply, and closeQuietly last. init must run first, since every
 * method reads the shared app.
 */
package game.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import unity.Bundlet;

public class ServerClient {
    public static Bundlet app;
    public static String clientId = "";

    public static void init(Bundlet app, String clientId) {
        ServerClient.app = app;
        ServerClient.clientId = clientId;
    }

    /**
     * The URL is the trimmed UNITYENTRYPOINT property.
     */
    public static HttpConnection openConnection() throws IOException {
        String url = app.getAppProperty("UNITYENTRYPOINT").trim();
        return (HttpConnection) Connector.open(url);
    }

    /**
     * Writes 90001, user id, device id, game id, client id, 0 and flag. The user id comes from the
     * property named by UNITYUSERTAG, or UNITYUSERID by default. A missing user or device property
     * throws from trim or parse.
     */
    public static DataOutputStream openOutput(HttpConnection conn, int flag) throws IOException {
        conn.setRequestMethod("POST");
        String contentType = app.getAppProperty("UNITYCONTENTTYPE");
        if (contentType == null) {
            contentType = "*/*";
        } else {
            contentType = contentType.trim();
            if ("NONE".equals(contentType)) {
                contentType = null;
            }
        }
        if (contentType != null) {
            conn.setRequestProperty("content-type", contentType);
        }
        conn.setRequestProperty("accept", "*/*");
        DataOutputStream out = new DataOutputStream(conn.openOutputStream());
        String userIdKey = app.getAppProperty("UNITYUSERTAG") != null ? app.getAppProperty("UNITYUSERTAG").trim() : "UNITYUSERID";
        out.writeInt(90001);
        out.writeUTF(app.getAppProperty(userIdKey).trim());
        out.writeInt(Integer.parseInt(app.getAppProperty("UNITYDEVICEID").trim()));
        out.writeInt(getGameId());
        out.writeUTF(clientId);
        out.writeInt(0);
        out.writeInt(flag);
        return out;
    }

    /**
     * Returns null when the status is not 200 or cannot be read. Otherwise the stream is
     * positioned at the payload, after a reply header of long, int, string and int.
     */
    public static DataInputStream openInput(HttpConnection conn) throws IOException {
        int responseCode = 0;
        try {
            responseCode = conn.getResponseCode();
        } catch (IOException e) {
            // treated as no response
        }
        DataInputStream in = null;
        if (responseCode == 200) {
            // read whole: callers close the connection before they read the rest, which MIDP
            // allows and MicroEmulator's connection does not (it closes the stream with it)
            InputStream body = conn.openInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            for (int n = body.read(buffer); n > 0; n = body.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
            body.close();
            in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
            in.readLong();
            in.readInt();
            in.readUTF();
            in.readInt();
        }
        return in;
    }

    /**
     * Gives -1 when the property is missing or not a number.
     */
    public static int getGameId() {
        try {
            String val = app.getAppProperty("UNITYGAMEID");
            return val != null ? Integer.parseInt(val.trim()) : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Closes output, input, then connection, skipping nulls and ignoring errors.
     */
    public static void closeQuietly(DataInputStream in, DataOutputStream out, HttpConnection conn) {
        if (out != null) {
            try { out.close(); } catch (IOException e) { /* ignore */ }
        }
        if (in != null) {
            try { in.close(); } catch (IOException e) { /* ignore */ }
        }
        if (conn != null) {
            try { conn.close(); } catch (IOException e) { /* ignore */ }
        }
    }
}
