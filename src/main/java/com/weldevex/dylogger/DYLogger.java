/*
 * Writes every SDK log line to logcat, showing developer lines only while they are enabled. When
 * forced file logging is on and DYEngine holds a context, each line is also appended, with a
 * timestamp and tag, to dy_log.txt in the app's files directory. Every level goes through write,
 * which builds the text with DYStrUtils.buildStr.
 */
package com.weldevex.dylogger;

import android.content.Context;
import android.util.Log;

import com.weldevex.dyutils.str.DYStrUtils;
import com.weldevex.dyutils.time.DYTime;
import com.weldevex.engine.DYEngine;
import com.weldevex.settings.DYSettingsHandler;

import java.io.File;
import java.io.FileWriter;

/**
 * The SDK's log. Developer lines show only while the app enabled them; every line is also appended
 * to the file dy_log.txt once DYSettingsHandler.setForceWriteLogToFile() ran.
 */
public class DYLogger
{
	private static final String TAG = "DYSDK";
	private static final long START_TIME = System.currentTimeMillis();
	/**
	 * Volatile so that a change made on one thread is seen by logging calls on other threads.
	 */
	private static volatile boolean sShowDeveloperLogs = false;

	public static void setShowDeveloperLogs(boolean show)
	{ sShowDeveloperLogs = show; }

	/**
	 * Milliseconds since the SDK's classes were loaded.
	 */
	public static long getTimeSinceStartInMillis()
	{ return System.currentTimeMillis() - START_TIME; }

	public static void developer(Object... parts)
	{
		if (sShowDeveloperLogs)
			write(Log.INFO, "DYDeveloper", DYStrUtils.buildStr(parts), null);
	}

	public static void d(Object... parts)
	{ write(Log.DEBUG, TAG, DYStrUtils.buildStr(parts), null); }

	public static void v(Object... parts)
	{ write(Log.VERBOSE, TAG, DYStrUtils.buildStr(parts), null); }

	public static void w(Object... parts)
	{ write(Log.WARN, TAG, DYStrUtils.buildStr(parts), null); }

	public static void e(Throwable e, Object... parts)
	{ write(Log.ERROR, TAG, DYStrUtils.buildStr(parts), e); }

	private static void write(int priority, String tag, String msg, Throwable e)
	{
		Log.println(priority, tag, e == null ? msg : msg + '\n' + Log.getStackTraceString(e));
		// There is no context until DYEngine is constructed, so earlier lines go only to logcat.
		Context context = DYEngine.getContext();
		if (!DYSettingsHandler.isForceWriteLogToFile() || context == null)
			return;

		// The class lock makes appends from different threads happen one at a time so lines don't
		// mix in the file; write failures are dropped so logging itself never throws.
		synchronized (DYLogger.class)
		{
			try (FileWriter out = new FileWriter(new File(context.getFilesDir(), "dy_log.txt"), true))
			{ out.write(DYStrUtils.buildStr(DYTime.getCurrentTimeAndDate(), " ", tag, ": ", msg, "\n")); }
			catch (Exception ignore) {}
		}
	}
}
