package com.weldevex.ui;

import android.content.Context;

/**
 * Finds the SDK's resources by name in the app's package.
 */
public class DYNotificationHandler
{
	/**
	 * @return The resource id, 0 when there is none of that name and type
	 */
	public static int getResourceID(String name, String type, Context context)
	{ return context.getResources().getIdentifier(name, type, context.getPackageName()); }
}
