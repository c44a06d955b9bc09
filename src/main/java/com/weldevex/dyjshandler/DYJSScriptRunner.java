/*
 * Evaluates a section script in a fresh Rhino scope on every call. The standard objects,
 * DYJSStorageUtils exposed as a class, a DYJSTimeoutUtils instance bound to this scope, and the
 * JavaScript timer functions are all installed before the script runs. A script error is logged
 * and never thrown to the caller.
 */
package com.weldevex.dyjshandler;

import com.weldevex.dylogger.DYLogger;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJavaClass;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Runs a section's script with Rhino in one scope that holds DYJSStorageUtils, and setTimeout and
 * clearTimeout backed by a DYJSTimeoutUtils made for that scope.
 */
public class DYJSScriptRunner
{
	/**
	 * The timer functions: timeoutCallback(id) is what DYJSTimeoutUtils calls when an alarm fires.
	 */
	private static final String TIMERS =
			"var dyTimers = {}, dyTimerId = 0;\n"
			+ "function setTimeout(fn, delay) { var id = ++dyTimerId; dyTimers[id] = fn; DYJSTimeoutUtils.JS_setTimeout(delay || 0, id); return id; }\n"
			+ "function clearTimeout(id) { DYJSTimeoutUtils.JS_clearTimeout(id); }\n"
			+ "function timeoutCallback(id) { var fn = dyTimers[id]; delete dyTimers[id]; if (fn) fn(); }\n";

	public static void run(String script)
	{
		Context cx = Context.enter();
		try
		{
			// Level -1 makes Rhino interpret the script instead of generating JVM bytecode, which
			// Android's runtime cannot load.
			cx.setOptimizationLevel(-1);
			Scriptable scope = cx.initStandardObjects();
			ScriptableObject.putProperty(scope, "DYJSStorageUtils", new NativeJavaClass(scope, DYJSStorageUtils.class));
			ScriptableObject.putProperty(scope, "DYJSTimeoutUtils", Context.javaToJS(new DYJSTimeoutUtils(scope), scope));
			// The timer code must run first so setTimeout and clearTimeout exist when the section
			// script calls them. Each callback is stored under an increasing id, and that id is
			// deleted when it fires, so each callback runs at most once.
			cx.evaluateString(scope, TIMERS, "timers", 1, null);
			cx.evaluateString(scope, script, "section", 1, null);
		}
		catch (RhinoException e)
		{ DYLogger.e(e, "section script failed"); }
		finally
		{ Context.exit(); }
	}
}
