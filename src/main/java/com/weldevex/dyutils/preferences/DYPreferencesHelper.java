/*
 * A thin wrapper over one private SharedPreferences file per name.
 */
package com.weldevex.dyutils.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values kept in the app's SharedPreferences file of the given name.
 */
public class DYPreferencesHelper
{
	private final SharedPreferences mPrefs;

	public DYPreferencesHelper(Context context, String name)
	{ mPrefs = context.getSharedPreferences(name, Context.MODE_PRIVATE); }

	public String getString(String key, String defaultValue)
	{ return mPrefs.getString(key, defaultValue); }

	/**
	 * apply writes to disk in the background and returns at once. clearAll uses commit instead,
	 * which blocks and reports whether the write succeeded.
	 */
	public void saveString(String key, String value)
	{ mPrefs.edit().putString(key, value).apply(); }

	public void remove(String key)
	{ mPrefs.edit().remove(key).apply(); }

	public boolean clearAll()
	{ return mPrefs.edit().clear().commit(); }
}
