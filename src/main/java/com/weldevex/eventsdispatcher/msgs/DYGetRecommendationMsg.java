/*
 * Records a recommendation request with its context and widget JSON stored as strings, so the
 * object can be serialized, and stamps its creation time in milliseconds.
 */
package com.weldevex.eventsdispatcher.msgs;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A recommendation request, as the helper panel shows it. The JSON parts are kept as text.
 */
public class DYGetRecommendationMsg implements Serializable
{
	private final String mWidgetId;
	private final String mContext;
	private final String mWidget;
	private final long mTimeCreated = System.currentTimeMillis();

	/**
	 * @param widget - The widget's data in the section, null for an unknown widget
	 */
	public DYGetRecommendationMsg(String widgetId, JSONObject context, JSONObject widget)
	{
		mWidgetId = widgetId;
		// String.valueOf turns a null context into the text "null", whereas a null widget stays
		// null.
		mContext = String.valueOf(context);
		mWidget = widget == null ? null : widget.toString();
	}

	public String getWidgetId()
	{ return mWidgetId; }

	public String getContext()
	{ return mContext; }

	public String getWidget()
	{ return mWidget; }

	public long getTimeCreated()
	{ return mTimeCreated; }
}
