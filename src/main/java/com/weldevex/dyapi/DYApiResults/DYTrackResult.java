/*
 * sendResult passes a message string to the subclass's onEnd through a runnable queued on the
 * inherited sCompletionHandlerExecutor.
 */
package com.weldevex.dyapi.DYApiResults;

import com.weldevex.dyutils.threads.DYRunnable;

public abstract class DYTrackResult extends DYCompletionHandler
{
	public abstract void onEnd(String message);

	public void sendResult(final String message)
	{
		sCompletionHandlerExecutor.execute(new DYRunnable("DYTrackResult")
		{
			@Override
			public void onRun()
			{
				DYTrackResult.this.onEnd(message);
			}
		});
	}
}
