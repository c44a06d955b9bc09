/*
 * Holds a field name and its allowed values and serialises them as {"field": ..., "values":
 * [...]}. DYEngine puts each filter's JSON into the filters array of a recommendation request.
 */
package com.weldevex.dyapi.enums;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A recommendation filter: keeps the items whose field has one of the values.
 */
public class DYRcomFilter
{
	private final String mField;
	private final String[] mValues;

	/**
	 * @param field - The product field, e.g. "category"
	 * @param values - The values to keep
	 */
	public DYRcomFilter(String field, String... values)
	{
		mField = field;
		// The varargs array is stored as given, so if a caller passes its own array and later
		// changes it, the filter changes too.
		mValues = values;
	}

	public JSONObject toJson() throws JSONException
	{ return new JSONObject().put("field", mField).put("values", new JSONArray(mValues)); }
}
