/*
 * Pairs a recommendation request with the slots answered for it. The slots are kept as JSON text
 * so the message is serializable, and the creation time is stamped on construction.
 */
package com.weldevex.eventsdispatcher.msgs;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The slots the server answered to a recommendation request.
 */
public class DYRCOMResponseMsg implements Serializable
{
	private final DYGetRecommendationMsg mRcomMsg;
	private final String mSlots;
	private final long mTimeCreated = System.currentTimeMillis();

	public DYRCOMResponseMsg(DYGetRecommendationMsg rcomMsg, JSONArray slots)
	{
		mRcomMsg = rcomMsg;
		mSlots = slots == null ? null : slots.toString();
	}

	public DYGetRecommendationMsg getRcomMsg()
	{ return mRcomMsg; }

	/**
	 * Each call parses a fresh JSONArray from the text, so callers cannot change the stored slots;
	 * null stays null.
	 */
	public JSONArray getSlots() throws JSONException
	{ return mSlots == null ? null : new JSONArray(mSlots); }

	public long getTimeCreated()
	{ return mTimeCreated; }
}
