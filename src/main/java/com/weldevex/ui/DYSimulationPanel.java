/*
 * Shows a full-width top banner on one activity at a time. handleActivity removes the banner from
 * the previous activity and adds a new one to the given activity, and stop removes it. All view
 * work is posted to the UI thread, so these calls may come from any thread and take effect in the
 * order they were posted.
 */
package com.weldevex.ui;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.weldevex.dyutils.threads.DYRunnable;

import java.lang.ref.WeakReference;

/**
 * A plain strip shown over the latest activity while the mobile connector simulates a user.
 */
public class DYSimulationPanel
{
	private TextView mPanel;
	private WeakReference<Activity> mActivity;

	public DYSimulationPanel(WeakReference<Activity> activity)
	{ handleActivity(activity); }

	/**
	 * Moves the panel to the activity.
	 */
	public void handleActivity(final WeakReference<Activity> activity)
	{
		DYUiThreadExecutor.post(new DYRunnable("DYSimulationPanel")
		{
			@Override
			public void onRun()
			{
				// Detaching first keeps at most one banner in existence, even when the new
				// activity is already gone.
				detach();
				mActivity = activity;
				Activity current = activity.get();
				// A collected activity leaves no banner until the next handleActivity call.
				if (current == null)
					return;
				mPanel = new TextView(current);
				mPanel.setText("Simulation mode");
				mPanel.setTextColor(Color.WHITE);
				mPanel.setBackgroundColor(Color.parseColor("#C0392B"));
				mPanel.setGravity(Gravity.CENTER);
				current.addContentView(mPanel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
			}
		});
	}

	public void stop()
	{
		DYUiThreadExecutor.post(new DYRunnable("DYSimulationPanel")
		{
			@Override
			public void onRun()
			{ detach(); }
		});
	}

	private void detach()
	{
		// A panel whose activity already dropped its views has no parent and is simply forgotten.
		if (mPanel != null && mPanel.getParent() != null)
			((ViewGroup) mPanel.getParent()).removeView(mPanel);
		mPanel = null;
	}
}
