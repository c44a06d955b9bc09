/*
 * Records a lifecycle state together with the activity that reached it. The activity is held only
 * through a WeakReference, so the message does not keep it from being garbage collected, and
 * consumers must check get() for null.
 */
package com.weldevex.eventsdispatcher.msgs;

import android.app.Activity;

import com.weldevex.activity.callback.DYActivityCallBackListener.DYActivityLifeCycle;

import java.lang.ref.WeakReference;

/**
 * An activity reached a life cycle state.
 */
public class DYActivityLifeCycleChangedMsg
{
	private final DYActivityLifeCycle mState;
	private final WeakReference<Activity> mActivity;

	public DYActivityLifeCycleChangedMsg(DYActivityLifeCycle state, Activity activity)
	{
		mState = state;
		mActivity = new WeakReference<>(activity);
	}

	public DYActivityLifeCycle getState()
	{ return mState; }

	public WeakReference<Activity> getActivity()
	{ return mActivity; }
}
