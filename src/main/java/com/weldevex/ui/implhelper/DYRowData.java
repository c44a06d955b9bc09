/*
 * Read-only view over one activity log row's JSON; the opt getters return false, an empty string
 * or null when a key is missing.
 */
package com.weldevex.ui.implhelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row of the activity log: {"type", "originalEvent", "valid", "verified", "validationErrors"}.
 */
public class DYRowData
{
	private final JSONObject mData;

	public DYRowData(JSONObject data)
	{ mData = data; }

	public JSONObject getOriginalEvent()
	{ return mData.optJSONObject("originalEvent"); }

	public String getType()
	{ return mData.optString("type"); }

	public boolean getIsValid()
	{ return mData.optBoolean("valid"); }

	public boolean getIsVerified()
	{ return mData.optBoolean("verified"); }

	public JSONArray getValidationErrors()
	{ return mData.optJSONArray("validationErrors"); }

	/**
	 * The row's detail, as shown when it is tapped.
	 */
	public String getDetail()
	{
		// Indents by two spaces for display, and falls back to the compact form if that fails.
		try
		{ return mData.toString(2); }
		catch (JSONException e)
		{ return mData.toString(); }
	}
}
