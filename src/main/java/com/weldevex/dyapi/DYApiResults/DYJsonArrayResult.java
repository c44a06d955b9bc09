/*
 * A result callback that carries one JSONArray and shares the single completion executor.
 */
package com.weldevex.dyapi.DYApiResults;

import org.json.JSONArray;

/**
 * Callback that receives one JSONArray result.
 */
public abstract class DYJsonArrayResult extends DYCompletionHandler
{
	public abstract void onEnd(JSONArray result);
}
