/*
 * Callback that receives a widget's id with its computed slots, the slots being null when the
 * request failed.
 */
package com.weldevex.engine;

import org.json.JSONArray;

/**
 * Gets the slots computed for a recommendation widget, null when the request failed.
 */
public interface DYRecommendationListenerItf
{
	void onRecommendationResult(String widgetId, JSONArray slots);
}
