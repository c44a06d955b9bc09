/*
 * Builds a new SimpleDateFormat on every call, so no formatter is shared between threads; the US
 * locale keeps the digits ASCII.
 */
package com.weldevex.dyutils.time;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DYTime
{
	/**
	 * The current local time and date, as "yyyy-MM-dd HH:mm:ss".
	 */
	public static String getCurrentTimeAndDate()
	{ return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()); }
}
