/*
 * Copies the notification bundle's keys that start with "dy" into a JSON object with string
 * values. The data is later merged with the current user data and sent as a notifClick report on a
 * thread of its own.
 */
package com.weldevex.dypush;

import android.os.Bundle;

import com.weldevex.dyutils.threads.DYRunnable;
import com.weldevex.http.messages.DYHttpBaseMsg;
import com.weldevex.userdata.DYInnerUserDataGetterItf;
import com.weldevex.userdata.DYUserDataHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds and sends the click report of a DY push notification. It needs no engine, so it works
 * before setContextAndSecret.
 */
public class DYPushNotifHandler
{
	/**
	 * @return The bundle's DY fields (keys starting with "dy"), or null when it has none
	 */
	public static JSONObject extractDataForClickReport(Bundle notificationExtras)
	{
		JSONObject data = new JSONObject();
		try
		{
			// notificationExtras must not be null; values are stored through String.valueOf, so a
			// null extra becomes the text "null".
			for (String key : notificationExtras.keySet())
			{
				if (key.startsWith("dy"))
					data.put(key, String.valueOf(notificationExtras.get(key)));
			}
		}
		catch (JSONException ignore) {}
		return data.length() > 0 ? data : null;
	}

	/**
	 * Sends the click report on a background thread.
	 */
	public static void sendReport(final JSONObject data)
	{
		new Thread(new DYRunnable("DYPushNotifHandler")
		{
			@Override
			public void onRun()
			{
				try
				{
					DYInnerUserDataGetterItf user = DYUserDataHandler.getInnerUserData();
					// Without user data the report still goes out, holding only the type and data.
					JSONObject report = user != null ? user.toJson() : new JSONObject();
					report.put("type", "notifClick").put("data", data);
					new DYHttpBaseMsg(DYHttpBaseMsg.DYMsgType.MSG_REPORT, report).send();
				}
				catch (JSONException ignore) {}
			}
		}).start();
	}
}
