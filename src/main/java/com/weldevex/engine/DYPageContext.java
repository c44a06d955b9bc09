/*
 * Holds a page's type and data array and renders them as the JSON object {"type", "data"}, putting
 * in an empty array when the data is null; toString prints that same object.
 */
package com.weldevex.engine;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The context of a page: its type (HOMEPAGE, CATEGORY, PRODUCT, CART, OTHER) and data, such as the
 * SKUs on a product or cart page.
 */
public class DYPageContext
{
	private final String mType;
	private final JSONArray mData;

	public DYPageContext(String type, JSONArray data)
	{
		mType = type;
		mData = data;
	}

	/**
	 * @return {"type":…, "data":[…]}
	 */
	public JSONObject getContext()
	{
		JSONObject context = new JSONObject();
		// With a null mType, put removes the "type" key, so the object then carries only "data".
		try
		{ context.put("type", mType).put("data", mData == null ? new JSONArray() : mData); }
		catch (JSONException ignore) {}
		return context;
	}

	@Override
	public String toString()
	{ return getContext().toString(); }
}
