/*
 * A result callback that carries one String and shares the completion executor.
 */
package com.weldevex.dyapi.DYApiResults;

/**
 * Callback that receives one String result.
 */
public abstract class DYStringParamHandler extends DYCompletionHandler
{
	public abstract void onEnd(String result);
}
