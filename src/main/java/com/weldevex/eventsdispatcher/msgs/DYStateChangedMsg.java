/*
 * Carries a dev-mode preview transition together with the section load state at that moment and an
 * optional JSON payload. The payload is held by reference, not copied, so a consumer that changes
 * it changes it for every other consumer of the same message.
 */
package com.weldevex.eventsdispatcher.msgs;

import com.weldevex.state.DYExperimentsState;

import org.json.JSONObject;

/**
 * The dev-mode preview changed: connected, updated with a variation to show, or disconnected.
 */
public class DYStateChangedMsg
{
	public enum DYStateEnum
	{
		DEV_MODE_CONNECTED,
		DEV_MODE_UPDATED,
		DEV_MODE_DISCONNECTED
	}

	private final DYExperimentsState mExperimentsState;
	private final DYStateEnum mState;
	private final JSONObject mData;

	public DYStateChangedMsg(DYExperimentsState experimentsState, DYStateEnum state, JSONObject data)
	{
		mExperimentsState = experimentsState;
		mState = state;
		mData = data;
	}

	public DYExperimentsState getExperimentsState()
	{ return mExperimentsState; }

	public DYStateEnum getState()
	{ return mState; }

	public JSONObject getData()
	{ return mData; }
}
