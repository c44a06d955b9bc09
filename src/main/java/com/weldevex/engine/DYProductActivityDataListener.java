/*
 * Callback that receives the activity data for a cart's SKUs as one JSON object, or null on
 * failure.
 */
package com.weldevex.engine;

import org.json.JSONObject;

/**
 * Gets the activity data of each SKU of a product cart, null when the request failed.
 */
public interface DYProductActivityDataListener
{
	void onProductActivityData(JSONObject data);
}
