/*
 * A result callback that carries one Object and shares the completion executor.
 */
package com.weldevex.dyapi.DYApiResults;

/**
 * Callback that receives one Object result.
 */
public abstract class DYObjectResult extends DYCompletionHandler
{
	public abstract void onEnd(Object result);
}
