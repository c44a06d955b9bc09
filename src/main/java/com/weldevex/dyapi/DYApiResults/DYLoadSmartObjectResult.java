/*
 * Queues delivery of a loaded smart object's id, HTML and view on the inherited
 * sCompletionHandlerExecutor, where the subclass's onSmartObjectLoadResult receives all three
 * values.
 */
package com.weldevex.dyapi.DYApiResults;

import android.view.View;

import com.weldevex.dyutils.threads.DYRunnable;

public abstract class DYLoadSmartObjectResult extends DYCompletionHandler
{
	public abstract void onSmartObjectLoadResult(String id, String html, View view);

	public void sendResult(final String id, final String html, final View view)
	{
		sCompletionHandlerExecutor.execute(new DYRunnable("DYLoadSmartObjectResult")
		{
			@Override
			public void onRun()
			{
				onSmartObjectLoadResult(id, html, view);
			}
		});
	}
}
