/*
 * Holds the app's own id and email for its user and renders them as JSON, where putOpt leaves
 * email out when it is null.
 */
package com.weldevex.userdata.external;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the app knows of its user, given to DYApi.identifyUser.
 */
public class DYUserData
{
	private final String mCuid;
	private final String mEmail;

	/**
	 * @param cuid - The app's own id of the user
	 * @param email - The user's email, may be null
	 */
	public DYUserData(String cuid, String email)
	{
		mCuid = cuid;
		mEmail = email;
	}

	public JSONObject toJson()
	{
		JSONObject json = new JSONObject();
		try
		{ json.put("cuid", mCuid).putOpt("email", mEmail); }
		catch (JSONException ignore) {}
		return json;
	}

	@Override
	public String toString()
	{ return toJson().toString(); }
}
