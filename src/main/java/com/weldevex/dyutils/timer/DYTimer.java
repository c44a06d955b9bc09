/*
 * Each DYTimer owns a daemon Timer thread with the given name, so it does not keep the process
 * alive. The delay in seconds is turned into milliseconds, so 5 becomes 5000. The same TimerTask
 * cannot be scheduled twice.
 */
package com.weldevex.dyutils.timer;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A named one-shot timer for a TimerTask.
 */
public class DYTimer
{
	private final Timer mTimer;
	private final TimerTask mTask;

	public DYTimer(String name, TimerTask task)
	{
		mTimer = new Timer(name, true);
		mTask = task;
	}

	/**
	 * Runs the task once after the delay, in seconds.
	 */
	public void startOneTimeWithDelay(long delay)
	{ mTimer.schedule(mTask, delay * 1000); }
}
