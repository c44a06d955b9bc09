/*
 * Builds one POST to the edge server: the message type supplies the path appended to the
 * configured server URL, and the JSON body is kept as a string so the message is serializable.
 * send blocks the calling thread for up to the connect and read timeouts, so it must not run on
 * the UI thread; DYImplHelperNetwork calls it from its own executor. Every failure is logged and
 * returned as null.
 */
package com.weldevex.http.messages;

import com.weldevex.dylogger.DYLogger;
import com.weldevex.settings.DYSettingsHandler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * One message to the edge server: its type, which names the server's path, and its JSON body.
 */
public class DYHttpBaseMsg implements Serializable
{
	public enum DYMsgType
	{
		/**
		 * Five types share the /report path, so the path alone does not tell which type was sent.
		 */
		MSG_SECTION("/section"),
		MSG_EVENTS("/report"),
		MSG_PAGE_VIEW("/report"),
		MSG_CUSTOM_EVENT("/report"),
		MSG_REPORT("/report"),
		MSG_RCOM("/rcom"),
		MSG_PRODUCT_ACTIVITY("/activity"),
		MSG_HELPER("/helper");

		private final String mPath;

		DYMsgType(String path)
		{ mPath = path; }
	}

	private final DYMsgType mMsgType;
	private final String mParams;

	public DYHttpBaseMsg(DYMsgType msgType, JSONObject params)
	{
		mMsgType = msgType;
		// Calling toString on a null params throws NullPointerException, so every message needs a
		// body.
		mParams = params.toString();
	}

	public DYMsgType getMsgType()
	{ return mMsgType; }

	public String getParams()
	{ return mParams; }

	/**
	 * Posts the body to the edge server and waits for the answer.
	 * @return The JSON answer, or null when the server could not be reached or answered an error
	 */
	public JSONObject send()
	{
		HttpURLConnection con = null;
		try
		{
			// The server URL is read when send runs, so settings replaced after construction still
			// apply.
			con = (HttpURLConnection) new URL(DYSettingsHandler.getSettings().getServerURL() + mMsgType.mPath).openConnection();
			// Fails after 5 s trying to connect, or after 10 s without data while reading, instead
			// of waiting indefinitely.
			con.setConnectTimeout(5000);
			con.setReadTimeout(10000);
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			try (OutputStream out = con.getOutputStream())
			{ out.write(mParams.getBytes(StandardCharsets.UTF_8)); }

			int code = con.getResponseCode();
			// Integer division keeps the hundreds digit: 204 gives 2 and passes, while 302 gives 3
			// and 404 gives 4, and both return null.
			if (code / 100 != 2)
			{
				DYLogger.w("server answered ", code, " to ", mMsgType);
				return null;
			}

			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = con.getInputStream())
			{
				byte[] buf = new byte[4096];
				// read returns -1 at end of stream, and the loop copies each chunk until then.
				for (int n; (n = in.read(buf)) > 0; )
					body.write(buf, 0, n);
			}
			// A body that is not a JSON object throws JSONException, which the catch below treats
			// as a failure.
			return new JSONObject(body.toString("UTF-8"));
		}
		catch (Exception e)
		{
			DYLogger.e(e, "sending ", mMsgType, " failed");
			return null;
		}
		finally
		{
			// Runs on every path, including the early return on an error code and any exception.
			if (con != null)
				con.disconnect();
		}
	}
}
