/*
 * Implements script timers for a Rhino scope. JS_setTimeout marks an id as pending and schedules
 * an alarm on a one-thread scheduler, and JS_clearTimeout marks a known id as cleared. When the
 * alarm fires, timeoutAlarm drops the id and, only if it was still pending, calls the scope's
 * timeoutCallback with that id. All map access and the callback run under the instance lock.
 */
package com.weldevex.dyjshandler;

import android.util.SparseIntArray;

import com.weldevex.dyutils.threads.DYRunnable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class DYJSTimeoutUtils
{
	private Scriptable                  mScope;
	private ScheduledExecutorService    mScheduler;
	/**
	 * Each timeout id maps to 0 while pending and -1 once cleared. An id not in the array is
	 * detected through the -2 default passed to get.
	 */
	private SparseIntArray              mTimeoutHandles = new SparseIntArray();

	public DYJSTimeoutUtils(Scriptable scope)
	{
		mScope = scope;
		mScheduler = Executors.newScheduledThreadPool(1);
	}

	private void callLater(final int actionId, int delay)
	{
		DYRunnable timeAlarmAction = new DYRunnable("DYJSTimeoutUtils")
		{
			@Override
			public void onRun()
			{ timeoutAlarm(actionId); }
		};

		mScheduler.schedule(timeAlarmAction, delay, TimeUnit.MILLISECONDS);
	}

	private Object exec(Function execFunc, Object[] args)
	{
		Context cx = openJsContext();
		Object result;

		// Script errors turn into a null result, and the finally block always exits the Context
		// entered by openJsContext.
		try { result = execFunc.call(cx, mScope, mScope, args); }
		catch (RhinoException ignore) { result = null; }
		finally { Context.exit(); }

		return result;
	}

	private Context openJsContext()
	{
		Context cx = Context.enter();
		// An optimization level of -1 makes Rhino interpret scripts instead of compiling them to
		// bytecode.
		cx.setOptimizationLevel(-1);
		// With primitive wrapping off, Java strings, numbers and booleans reach scripts as JS
		// primitives.
		cx.getWrapFactory().setJavaPrimitiveWrap(false);
		return cx;
	}

	private void timeoutAlarm(int actionId)
	{
		Function actionFunc;
		int handleState;

		synchronized (this)
		{
			//
			// ignoring unknown actions
			//

			if (-2 == mTimeoutHandles.get(actionId, -2))
				return;

			//
			// triggering the user callback function unless it was cleared
			//

			handleState = mTimeoutHandles.get(actionId);
			mTimeoutHandles.delete(actionId);

			if (handleState < 0)
			{
				mTimeoutHandles.delete(actionId);
				return;
			}

			// The callback is looked up when the alarm fires, so timeoutCallback must be defined
			// in the scope by then.
			actionFunc = (Function) mScope.get("timeoutCallback", mScope);
			exec(actionFunc, new Object[] {actionId});
		}
	}

	public void JS_clearTimeout(int timeoutId)
	{
		synchronized (this)
		{
			if (-2 != mTimeoutHandles.get(timeoutId, -2))
				mTimeoutHandles.put(timeoutId, -1);
		}
	}

	public void JS_setTimeout(int delay, int actionId)
	{
		synchronized (this)
		{
			mTimeoutHandles.put(actionId, 0);
			callLater(actionId, delay);
		}
	}
}
