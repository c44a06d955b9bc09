/*
 * sendResult hands a DYExperimentsState to the subclass's onEnd through a runnable queued on the
 * inherited sCompletionHandlerExecutor, instead of calling onEnd on the caller's stack.
 */
package com.weldevex.dyapi.DYApiResults;

import com.weldevex.dyutils.threads.DYRunnable;
import com.weldevex.state.DYExperimentsState;

public abstract class DYSetSecretResult extends DYCompletionHandler
{
	public abstract void onEnd(DYExperimentsState experimentsState);

	public void sendResult(final DYExperimentsState experimentsState)
	{
		sCompletionHandlerExecutor.execute(new DYRunnable("DYSetSecretResult")
		{
			@Override
			public void onRun()
			{
				DYSetSecretResult.this.onEnd(experimentsState);
			}
		});
	}
}
