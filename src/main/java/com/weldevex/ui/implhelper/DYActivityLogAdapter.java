/*
 * Backs the activity log list. validateEvents sends one event to the server through
 * DYImplHelperNetwork, builds a row from the event and the server's verdict on the network thread,
 * and posts it to the UI thread. There, updateListView appends the row, updates the tab button's
 * count and notifies the list. Rows are only added, never removed, and the error flag and latest
 * page view are updated as rows arrive, so both describe the whole log.
 */
package com.weldevex.ui.implhelper;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.weldevex.dyapi.DYApiResults.DYStringParamHandler;
import com.weldevex.dyutils.threads.DYRunnable;
import com.weldevex.ui.DYUiThreadExecutor;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity log tab: a row for each event the SDK sent, validated by the server, and for each
 * recommendation request, response and section load.
 */
public class DYActivityLogAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
{
	private final Context mContext;
	private final DYImplHelperNetwork mNetworkHelper;
	private final Button mButton;
	private final ArrayList<DYRowData> mRows = new ArrayList<>();
	/**
	 * The newest row whose type is Page View, null until one arrives.
	 */
	private DYRowData mLatestPV;
	/**
	 * Set as soon as any row is invalid, and never cleared.
	 */
	private boolean mErrorFound;

	public DYActivityLogAdapter(Context context, DYImplHelperNetwork networkHelper, Button button)
	{
		mContext = context;
		mNetworkHelper = networkHelper;
		mButton = button;
	}

	/**
	 * Has the server validate the sent event, then adds its row.
	 */
	public void validateEvents(final JSONObject msg)
	{
		mNetworkHelper.getData(msg, DY_CALL_TYPE.VALIDATE_EVENT_CALL, new DYStringParamHandler()
		{
			@Override
			public void onEnd(String value)
			{
				final ArrayList<DYRowData> rows = new ArrayList<>();
				try
				{
					// A failed call becomes a made-up invalid answer with one error message, so
					// the event still gets a row.
					JSONObject answer = value != null ? new JSONObject(value)
							: new JSONObject().put("valid", false).put("errors", new JSONArray().put("The event could not be validated"));
					// Events whose type is pageView are labelled Page View and all others Event;
					// putOpt leaves validationErrors out when the answer has no errors array.
					JSONObject data = new JSONObject().put("originalEvent", msg).put("show", true)
							.put("type", "pageView".equals(msg.optString("type")) ? "Page View" : "Event")
							.put("valid", answer.optBoolean("valid")).put("verified", answer.optBoolean("verified"))
							.putOpt("validationErrors", answer.optJSONArray("errors"));
					rows.add(new DYRowData(data));
				}
				catch (JSONException ignore) {}

				// This callback runs on the network executor, while the adapter's list and views
				// may only be changed on the UI thread. If a JSONException left rows empty, the
				// posted update adds nothing but still refreshes the count.
				DYUiThreadExecutor.post(new DYRunnable("DYActivityLogAdapter")
				{
					@Override
					public void onRun()
					{ updateListView(rows); }
				});
			}
		});
	}

	/**
	 * Adds the rows; called on the UI thread.
	 */
	public void updateListView(ArrayList<DYRowData> newData)
	{
		for (DYRowData row : newData)
		{
			mRows.add(row);
			if (!row.getIsValid())
				mErrorFound = true;
			if ("Page View".equals(row.getType()))
				mLatestPV = row;
		}
		// Example: after three rows the button reads Activity Log (3).
		mButton.setText("Activity Log (" + mRows.size() + ")");
		notifyDataSetChanged();
	}

	public DYRowData getLatestPV()
	{ return mLatestPV; }

	public boolean getErrorFound()
	{ return mErrorFound; }

	/**
	 * @return Every row's detail, one after another; empty while the log has no rows
	 */
	public StringBuilder getAllItems()
	{
		StringBuilder all = new StringBuilder();
		for (DYRowData row : mRows)
			all.append(row.getDetail()).append('\n');
		return all;
	}

	@Override
	public int getCount()
	{ return mRows.size(); }

	@Override
	public Object getItem(int position)
	{ return mRows.get(position); }

	@Override
	public long getItemId(int position)
	{ return position; }

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A recycled row is reused as it is; every field below is set on each call, so no stale
		// text remains.
		View row = convertView != null ? convertView : LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_2, parent, false);
		DYRowData data = mRows.get(position);
		TextView title = row.findViewById(android.R.id.text1);
		TextView detail = row.findViewById(android.R.id.text2);
		// optString gives an empty string when the event has no eventName, so such rows show only
		// the type and a colon.
		title.setText(data.getType() + ": " + data.getOriginalEvent().optString("eventName"));
		title.setTextColor(data.getIsValid() ? Color.WHITE : Color.parseColor("#FF6F61"));
		// An invalid row shows its errors array as JSON text, or the text null when the answer had
		// none.
		detail.setText(data.getIsValid() ? "valid" : String.valueOf(data.getValidationErrors()));
		detail.setTextColor(Color.LTGRAY);
		return row;
	}

	/**
	 * Shows the tapped row's detail in a toast, which the panel's application context can show.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		DYRowData data = mRows.get(position);
		Toast.makeText(mContext, data.getType() + "\n" + data.getDetail(), Toast.LENGTH_LONG).show();
	}
}
