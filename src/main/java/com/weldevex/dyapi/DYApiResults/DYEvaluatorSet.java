/*
 * Passes an evaluator name, its JSON parameters and a flag for keeping them between sessions to
 * the subclass's onEvaluatorSet. It does this by queuing the call on the inherited
 * sCompletionHandlerExecutor instead of calling it directly.
 */
package com.weldevex.dyapi.DYApiResults;

import com.weldevex.dyutils.threads.DYRunnable;

import org.json.JSONArray;

public abstract class DYEvaluatorSet extends DYCompletionHandler
{
	public abstract void onEvaluatorSet(String evaluatorName, JSONArray params, boolean saveBetweenSessions);

	public void sendResult(final String evaluatorName, final JSONArray params, final boolean saveBetweenSessions)
	{
		sCompletionHandlerExecutor.execute(new DYRunnable("DYEvaluatorSet")
		{
			@Override
			public void onRun()
			{
				onEvaluatorSet(evaluatorName, params, saveBetweenSessions);
			}
		});
	}
}
