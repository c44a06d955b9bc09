/*
 * Process-wide holder of the user's id and of the user data the app supplies. init reads the id
 * from the dy_user preferences, generating and saving a random UUID the first time, and creates
 * the single instance. Until init runs, getInnerUserData returns null and setUserData is silently
 * ignored.
 */
package com.weldevex.userdata;

import android.content.Context;

import com.weldevex.dyutils.preferences.DYPreferencesHelper;
import com.weldevex.userdata.external.DYUserData;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the user's id, created on the first start and kept in the preferences, and the user data
 * the app identified the user with.
 */
public class DYUserDataHandler implements DYInnerUserDataGetterItf
{
	private static volatile DYUserDataHandler sInstance;

	private final String mUserID;
	private volatile DYUserData mUserData;

	private DYUserDataHandler(String userID)
	{ mUserID = userID; }

	/**
	 * Reads the kept id, creating it on the first start.
	 */
	public static void init(Context context)
	{
		DYPreferencesHelper prefs = new DYPreferencesHelper(context, "dy_user");
		String userID = prefs.getString("uid", null);
		if (userID == null)
		{
			userID = UUID.randomUUID().toString();
			prefs.saveString("uid", userID);
		}
		sInstance = new DYUserDataHandler(userID);
	}

	/**
	 * @return The user's data, or null before the engine started
	 */
	public static DYInnerUserDataGetterItf getInnerUserData()
	{ return sInstance; }

	public static void setUserData(DYUserData userData)
	{
		if (sInstance != null)
			sInstance.mUserData = userData;
	}

	@Override
	public String getUserID()
	{ return mUserID; }

	@Override
	public JSONObject toJson()
	{
		JSONObject json = new JSONObject();
		try
		{
			// Gives {"uid": id} alone until setUserData runs; after that it also holds "user"
			// built by DYUserData.toJson.
			json.put("uid", mUserID);
			if (mUserData != null)
				json.put("user", mUserData.toJson());
		}
		catch (JSONException ignore) {}
		return json;
	}
}
