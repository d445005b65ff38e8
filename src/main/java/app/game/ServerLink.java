/*
 * Builds binary HTTP POST requests and reads their responses for server calls, taking the endpoint
 * and identity values from properties of the bundlet given to init. A caller opens a connection,
 * writes its body after the fixed header from openPostStream, reads the reply through
 * readResponse, and then releases everything with closeQuietly. init must run before
 * openConnection or openPostStream. getGameId returns -1 rather than failing.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

import unity.Bundlet;

public class ServerLink {
	public static Bundlet bundlet;
	/**
	 * Written into every request header; it stays empty until init sets it.
	 */
	public static String appTag = "";

	public static void init(Bundlet midlet, String pushTag){
		bundlet = midlet;
		appTag = pushTag;
	}

	public static HttpConnection openConnection() throws IOException {
		return (HttpConnection) Connector.open(bundlet.getAppProperty("UNITYENTRYPOINT").trim());
	}

	public static DataOutputStream openPostStream(HttpConnection connection, int kind) throws IOException {
		connection.setRequestMethod("POST");
		String contentType = null;
		contentType = bundlet.getAppProperty("UNITYCONTENTTYPE");

		if (contentType == null) {
			contentType = "*/*";
		} else {
			contentType = contentType.trim();
			if (("NONE").equals(contentType)) {
				contentType = null;
			}
		}

		if (contentType != null) {
			connection.setRequestProperty("content-type", contentType);
		}

		connection.setRequestProperty("accept", "*/*");

		DataOutputStream dos = new DataOutputStream(((OutputConnection) connection).openOutputStream());

		// The user id is read from the property whose name the user-tag property gives, falling
		// back to a fixed default name.
		String userTag = bundlet.getAppProperty("UNITYUSERTAG");
		if (userTag == null) {
			userTag = "UNITYUSERID";
		} else {
			userTag = userTag.trim();
		}

		// These header fields are written in a fixed order before the caller's body: a marker int,
		// user id, device id, game id, app tag, a zero int and the request kind.
		dos.writeInt(90001);
		dos.writeUTF(bundlet.getAppProperty(userTag).trim());
		dos.writeInt(Integer.parseInt(bundlet.getAppProperty("UNITYDEVICEID").trim()));
		dos.writeInt(ServerLink.getGameId());
		dos.writeUTF(appTag );
		dos.writeInt(0);
		dos.writeInt(kind);
		return dos;
	}

	public static DataInputStream readResponse(HttpConnection hc) throws IOException {
		DataInputStream dis = null;
		int resp = 0;
		try {
			resp = hc.getResponseCode();
		} catch (IOException e) {
			resp = 0;
		}
		// Any non-200 status, including a failed status read (treated as 0), returns null, so
		// callers must check for it.
		if (resp == HttpConnection.HTTP_OK) {
			// read whole: HighScoreClient.getHighScore closes the connection before its caller
			// reads the rest, which MIDP allows and MicroEmulator's connection does not
			InputStream body = ((InputConnection) hc).openInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[512];
			// Buffers the whole body in memory, stopping at end of stream.
			for (int n = body.read(buffer); n > 0; n = body.read(buffer)) {
				bytes.write(buffer, 0, n);
			}
			body.close();
			dis = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
			// skip the response header
			dis.readLong();
			dis.readInt();
			dis.readUTF();
			dis.readInt();
		}
		return dis;
	}

	public static int getGameId() {
		// Stays -1 when the property is missing or is not a number.
		int id = -1;
		try {
			String app_app_id = bundlet.getAppProperty("UNITYGAMEID");
			if (app_app_id != null) {
				id = Integer.parseInt(app_app_id.trim());
			}
		} catch (Exception e) {
			id = -1;
		}

		return id;
	}

	public static void closeQuietly(DataInputStream dis, DataOutputStream dos, HttpConnection conn) {
		// Each close is tried on its own and its IOException is ignored, so one failure does not
		// skip the others; null arguments are skipped.
		if (dos != null) {
			try {
				dos.close();
			} catch (IOException e1) {
			}
		}

		if (dis != null) {
			try {
				dis.close();
			} catch (IOException e1) {
			}
		}

		if (conn != null) {
			try {
				conn.close();
			} catch (IOException e1) {
			}
		}
	}
}
