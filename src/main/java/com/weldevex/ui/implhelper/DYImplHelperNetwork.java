/*
 * Runs the helper panel's server calls one at a time on a shared single-thread executor. Each call
 * wraps the data in a body holding the call type's name and the current session key and value,
 * posts it as a helper message, and hands the answer text, or null, to the callback on that
 * executor thread.
 */
package com.weldevex.ui.implhelper;

import com.weldevex.dyapi.DYApiResults.DYStringParamHandler;
import com.weldevex.dyutils.threads.DYRunnable;
import com.weldevex.http.messages.DYHttpBaseMsg;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The helper panel's calls to the server, made with the dev-mode session's key and value.
 */
public class DYImplHelperNetwork
{
	private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();
	/**
	 * Read when each call runs, not when it is queued; putOpt leaves the key out while it is null.
	 */
	private volatile String mSessionKey;
	private volatile String mSessionValue;

	public void setSessionKey(String sessionKey)
	{ mSessionKey = sessionKey; }

	public void setSessionValue(String sessionValue)
	{ mSessionValue = sessionValue; }

	/**
	 * Makes the call in the background; the callback gets the server's JSON answer as text, or
	 * null when the call failed.
	 */
	public void getData(final JSONObject data, final DY_CALL_TYPE callType, final DYStringParamHandler callback)
	{
		sExecutor.execute(new DYRunnable("DYImplHelperNetwork")
		{
			@Override
			public void onRun()
			{
				JSONObject answer = null;
				try
				{
					JSONObject body = new JSONObject().put("call", callType.name()).put("data", data)
							.putOpt("sessionKey", mSessionKey).putOpt("sessionValue", mSessionValue);
					answer = new DYHttpBaseMsg(DYHttpBaseMsg.DYMsgType.MSG_HELPER, body).send();
				}
				catch (JSONException ignore) {}
				callback.onEnd(answer == null ? null : answer.toString());
			}
		});
	}
}
