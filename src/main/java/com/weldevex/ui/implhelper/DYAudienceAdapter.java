/*
 * Backs the audiences list. getAudiences sends the user's data through DYImplHelperNetwork, parses
 * the audience names from the answer on the network thread, and posts the result to the UI thread.
 * There, the whole list is replaced and the tab button shows the count. Each call replaces the
 * earlier result instead of adding to it.
 */
package com.weldevex.ui.implhelper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.weldevex.dyapi.DYApiResults.DYStringParamHandler;
import com.weldevex.dyutils.threads.DYRunnable;
import com.weldevex.ui.DYUiThreadExecutor;
import com.weldevex.userdata.DYUserDataHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The audiences tab: the names of the audiences the user is in.
 */
public class DYAudienceAdapter extends BaseAdapter
{
	private final Context mContext;
	private final DYImplHelperNetwork mNetworkHelper;
	private final Button mButton;
	private List<String> mAudiences = new ArrayList<>();

	public DYAudienceAdapter(Context context, DYImplHelperNetwork networkHelper, Button button)
	{
		mContext = context;
		mNetworkHelper = networkHelper;
		mButton = button;
	}

	/**
	 * Asks the server for the user's audience names and shows them.
	 */
	public void getAudiences()
	{
		// Needs DYUserDataHandler.init to have run first; before that, getInnerUserData returns
		// null and toJson cannot be called on it.
		mNetworkHelper.getData(DYUserDataHandler.getInnerUserData().toJson(), DY_CALL_TYPE.AUDIENCES_CALL, new DYStringParamHandler()
		{
			@Override
			public void onEnd(String value)
			{
				final List<String> audiences = new ArrayList<>();
				try
				{
					// A failed call gives an empty list; an answer with no audiences array gives
					// null, which the loop condition treats as empty.
					JSONArray names = value == null ? new JSONArray() : new JSONObject(value).optJSONArray("audiences");
					for (int i = 0; names != null && i < names.length(); i++)
						audiences.add(names.getString(i));
				}
				catch (JSONException ignore) {}

				DYUiThreadExecutor.post(new DYRunnable("DYAudienceAdapter")
				{
					@Override
					public void onRun()
					{
						// The list is swapped on the UI thread because the adapter reads it there.
						mAudiences = audiences;
						mButton.setText("Audiences (" + audiences.size() + ")");
						notifyDataSetChanged();
					}
				});
			}
		});
	}

	@Override
	public int getCount()
	{ return mAudiences.size(); }

	@Override
	public Object getItem(int position)
	{ return mAudiences.get(position); }

	@Override
	public long getItemId(int position)
	{ return position; }

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		TextView row = (TextView) (convertView != null ? convertView : LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_1, parent, false));
		row.setText(mAudiences.get(position));
		return row;
	}
}
