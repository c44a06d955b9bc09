/*
 * A result callback that carries one JSONObject and shares the single completion executor.
 */
package com.weldevex.dyapi.DYApiResults;

import org.json.JSONObject;

/**
 * Callback that receives one JSONObject result.
 */
public abstract class DYJsonObjectResult extends DYCompletionHandler
{
	public abstract void onEnd(JSONObject result);
}
