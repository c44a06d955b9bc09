package com.weldevex.dyapi.DYApiResults;

import com.weldevex.dyutils.threads.DYRunnable;

import org.json.JSONArray;

/**
 * Completion handler that reports an evaluator result through the shared completion executor
 * instead of calling the subclass directly.
 */
public abstract class DYEvaluatorSet extends DYCompletionHandler
{
	public abstract void onEvaluatorSet(String evaluator, JSONArray selectorResult, boolean jpathExt);

	public void sendResult(final String evaluator, final JSONArray selectorResult, final boolean jpathExt)
	{
		sCompletionHandlerExecutor.execute(new DYRunnable("DYEvaluatorSet")
		{
			@Override
			public void onRun()
			{
				onEvaluatorSet(evaluator, selectorResult, jpathExt);
			}
		});
	}
}
