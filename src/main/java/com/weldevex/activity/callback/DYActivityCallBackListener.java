/*
 * Turns the Application's activity lifecycle callbacks into dispatcher events. Only a resume
 * produces a DY_ACTIVITY_LIFE_CYCLE_CHANGED message carrying the activity, and every other
 * callback does nothing. DYEngine registers one instance when its context is an Application.
 */
package com.weldevex.activity.callback;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.weldevex.eventsdispatcher.DYAbstractEventsDispatcher;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;
import com.weldevex.eventsdispatcher.DYEvents;
import com.weldevex.eventsdispatcher.msgs.DYActivityLifeCycleChangedMsg;

/**
 * Registered with the Application: raises DY_ACTIVITY_LIFE_CYCLE_CHANGED when an activity resumes.
 */
public class DYActivityCallBackListener implements Application.ActivityLifecycleCallbacks
{
	/**
	 * ACTIVITY_RESUMED is the only value raised; a new value also needs a raise call in the
	 * callback that should emit it.
	 */
	public enum DYActivityLifeCycle
	{
		ACTIVITY_RESUMED
	}

	/**
	 * Wraps the state and the activity in one message and hands it to the static dispatcher, which
	 * delivers it to the registered handlers, such as DYEngine and DYUIUtils.
	 */
	private void raise(DYActivityLifeCycle state, Activity activity)
	{
		DYAbstractEventsDispatcher.dispatch(new DYEventMsgHolder(DYEvents.DY_ACTIVITY_LIFE_CYCLE_CHANGED, new DYActivityLifeCycleChangedMsg(state, activity)));
	}

	@Override
	public void onActivityResumed(Activity activity)
	{ raise(DYActivityLifeCycle.ACTIVITY_RESUMED, activity); }

	@Override
	public void onActivityPaused(Activity activity) {}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

	@Override
	public void onActivityStarted(Activity activity) {}

	@Override
	public void onActivityStopped(Activity activity) {}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

	@Override
	public void onActivityDestroyed(Activity activity) {}
}
