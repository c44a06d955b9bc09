/*
 * Process-wide holder of the current custom settings and of a one-way flag that forces the log
 * into a file. Both fields are volatile, so a change made on one thread is seen by readers on
 * others. Once set, the flag has no call that clears it.
 */
package com.weldevex.settings;

import com.weldevex.engine.DYCustomSettings;

/**
 * Holds the settings in force: where the servers are, and whether the log goes to a file.
 */
public class DYSettingsHandler
{
	private static volatile DYCustomSettings sSettings = new DYCustomSettings();
	private static volatile boolean sForceWriteLogToFile = false;

	public static DYCustomSettings getSettings()
	{ return sSettings; }

	public static void setSettings(DYCustomSettings settings)
	{ sSettings = settings; }

	public static void setForceWriteLogToFile()
	{ sForceWriteLogToFile = true; }

	public static boolean isForceWriteLogToFile()
	{ return sForceWriteLogToFile; }
}
