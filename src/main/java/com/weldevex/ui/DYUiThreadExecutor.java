/*
 * Queues runnables on the main looper, where they run later on the UI thread in posting order.
 */
package com.weldevex.ui;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the UI thread.
 */
public class DYUiThreadExecutor
{
	private static final Handler sHandler = new Handler(Looper.getMainLooper());

	public static void post(Runnable runnable)
	{ sHandler.post(runnable); }
}
