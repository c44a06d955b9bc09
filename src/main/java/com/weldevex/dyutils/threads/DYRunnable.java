/*
 * onRun is wrapped so that any Throwable, errors included, is logged under the runnable's name and
 * never reaches the thread or executor running it.
 */
package com.weldevex.dyutils.threads;

import com.weldevex.dylogger.DYLogger;

/**
 * A named Runnable: subclasses put their work in onRun; an error it throws is logged with the name.
 */
public abstract class DYRunnable implements Runnable
{
	private final String mName;

	public DYRunnable(String name)
	{ mName = name; }

	public abstract void onRun();

	@Override
	public void run()
	{
		try
		{ onRun(); }
		catch (Throwable e)
		{ DYLogger.e(e, mName); }
	}
}
