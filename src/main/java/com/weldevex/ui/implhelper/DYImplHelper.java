/*
 * Shows an overlay panel inside the host app that logs SDK activity in a list. Local broadcasts
 * about events, page views, recommendation requests and responses, and experiment-state readiness
 * become DYRowData rows, which are appended to the activity log adapter. A second tab swaps the
 * same ListView over to the audience adapter. Construction inflates the layout, wires the tab
 * buttons, attaches the panel through addActivity and then registers the receiver. Attaching runs
 * on the UI thread and detaches the panel from any earlier activity; showImplHelper then adds the
 * layout, looks up the list and buttons, and reveals the tab once the authorization call returns,
 * while stop unregisters the receiver and detaches the panel.
 */
package com.weldevex.ui.implhelper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.weldevex.dyapi.DYApiResults.DYStringParamHandler;
import com.weldevex.dyapi.R;
import com.weldevex.dylogger.DYLogger;
import com.weldevex.dyutils.str.DYStrUtils;
import com.weldevex.dyutils.threads.DYRunnable;
import com.weldevex.dyutils.time.DYTime;
import com.weldevex.engine.DYEngine;
import com.weldevex.eventsdispatcher.msgs.DYGetRecommendationMsg;
import com.weldevex.eventsdispatcher.msgs.DYRCOMResponseMsg;
import com.weldevex.http.messages.DYHttpBaseMsg;
import com.weldevex.state.DYExperimentsState;
import com.weldevex.ui.DYNotificationHandler;
import com.weldevex.ui.DYUIUtils;
import com.weldevex.userdata.DYUserDataHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the latest activity is kept, and only weakly, so the panel layout, its adapters and the
 * network helper outlive any single screen the panel is moved between.
 */
public class DYImplHelper {
    /**
     * Horizontal offset that collapses the panel: the parent width minus the left tab's width. It
     * is computed after the first layout pass in showImplHelper and is used as the slide target by
     * the tab button.
     */
    private float mLayoutWidth;
    private final Button mActivityLogButton;
    private final Button mAudienceButton;
    private LinearLayout mLayout;
    private WeakReference<Activity> mLatestActivity;
    /**
     * Shared list that shows either the activity log or the audiences. It is assigned only in
     * showImplHelper, so both tab click handlers depend on that having run.
     */
    private ListView mTable;
    private ImageButton mTabButton;
    private Context mContext;
    private DYActivityLogAdapter mActivityLogAdapter;
    /**
     * One network helper is shared by both adapters and the authorization call, so the session key
     * and value set in the constructor apply to all of their requests.
     */
    private DYImplHelperNetwork mNetworkHelper = new DYImplHelperNetwork();
    private DYAudienceAdapter mAudienceAdapter;
    /**
     * Kept so that stop can unregister the same receiver instance that is registered for all four
     * actions.
     */
    private BroadcastReceiver mOnNotice;
    /**
     * Highlight for the selected tab's text and underline; the other tab is reset to white.
     */
    private int mSelectedColor = Color.parseColor("#6BE0E0");

    public DYImplHelper(WeakReference<Activity> activity, JSONObject sessionData) {
        // The application context is stored rather than the activity, matching the weak hold on
        // activities.
        mContext = activity.get().getApplicationContext();

        if (sessionData != null) {
            String sessionKey = sessionData.optString("sessionKey");
            String sessionValue = sessionData.optString("sessionValue");
            // Both session values must be non-empty. optString returns an empty string for a
            // missing key, so a half-filled sessionData leaves the network helper untouched.
            if (!sessionKey.isEmpty() && !sessionValue.isEmpty()) {
                mNetworkHelper.setSessionKey(sessionKey);
                mNetworkHelper.setSessionValue(sessionValue);
            }
        }

        // The layout is resolved by name at runtime and inflated without a parent; it is attached
        // later by showImplHelper through addContentView.
        int dyImplLayoutID = DYNotificationHandler.getResourceID("dy_impl_helper", "layout", mContext);
        mLayout = (LinearLayout) LayoutInflater.from(mContext).inflate(dyImplLayoutID, null);

        mActivityLogButton = mLayout.findViewById(R.id.activity_log_button);
        mActivityLogAdapter = new DYActivityLogAdapter(mContext, mNetworkHelper, mActivityLogButton);
        mActivityLogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching back to the log reattaches its adapter and makes it the row click
                // listener again, because the audience tab clears that listener.
                mTable.setAdapter(mActivityLogAdapter);
                mActivityLogAdapter.notifyDataSetChanged();

                mTable.setOnItemClickListener(mActivityLogAdapter);

                mActivityLogButton.setTextColor(mSelectedColor);
                mAudienceButton.setTextColor(Color.WHITE);

                // Each underline is a separate view looked up on every click; the selected one
                // takes the highlight color and the other goes white.
                mLayout.findViewById(R.id.activity_log_bottom_line).setBackgroundColor(mSelectedColor);
                mLayout.findViewById(R.id.audience_names_bottom_line).setBackgroundColor(Color.WHITE);
            }
        });

        mAudienceButton = mLayout.findViewById(R.id.audience_button);
        mAudienceAdapter = new DYAudienceAdapter(mContext, mNetworkHelper, mAudienceButton);
        mAudienceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTable.setAdapter(mAudienceAdapter);
                // Audiences are requested on every switch to this tab before the list is
                // refreshed, and rows on this tab get no click handling.
                mAudienceAdapter.getAudiences();
                mAudienceAdapter.notifyDataSetChanged();
                mTable.setOnItemClickListener(null);

                mAudienceButton.setTextColor(mSelectedColor);
                mActivityLogButton.setTextColor(Color.WHITE);

                mLayout.findViewById(R.id.audience_names_bottom_line).setBackgroundColor(mSelectedColor);
                mLayout.findViewById(R.id.activity_log_bottom_line).setBackgroundColor(Color.WHITE);
            }
        });

        // Attaching is requested before the receiver is registered. runOnUiThread runs the work at
        // once when called on the UI thread; otherwise it is queued to that thread.
        addActivity(activity);

        // One receiver handles four actions and dispatches them by action name. An exception from
        // any handler, including the JSONException that processRCOMResponse can throw, is caught
        // here and logged as a warning.
        BroadcastReceiver onNotice = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    String action = intent.getAction();
                    if (action != null) {
                        // Unknown actions fall through silently, but only the four actions
                        // registered below can arrive.
                        switch (action) {
                            case "dy_impl_helper_rcom_request_notif":
                                processRCOMRequest(intent);
                                break;
                            case "dy_impl_helper_rcom_response_notif":
                                processRCOMResponse(intent);
                                break;
                            case "dy_impl_helper_event_notif":
                                processEvent(intent);
                                break;
                            case "dy_impl_helper_exps_ready_notif":
                                processExpsReady(intent);
                                break;
                        }
                    }
                } catch (Exception e) {
                    DYLogger.w("getAction crashed: " + e.toString());
                }
            }
        };

        // Each action gets its own filter, but the same receiver object is registered all four
        // times, so the single unregisterReceiver call in stop removes every registration.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(onNotice, new IntentFilter("dy_impl_helper_rcom_request_notif"));
        LocalBroadcastManager.getInstance(mContext).registerReceiver(onNotice, new IntentFilter("dy_impl_helper_rcom_response_notif"));
        LocalBroadcastManager.getInstance(mContext).registerReceiver(onNotice, new IntentFilter("dy_impl_helper_event_notif"));
        LocalBroadcastManager.getInstance(mContext).registerReceiver(onNotice, new IntentFilter("dy_impl_helper_exps_ready_notif"));
        mOnNotice = onNotice;
    }

    /**
     * Handler for the email button. It turns every log item into one string with toString and
     * hands that string to a mail chooser.
     */
    private View.OnClickListener getEmailButtonListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String allData = mActivityLogAdapter.getAllItems().toString();
                // Only a non-empty string opens mail; otherwise a toast reports that the log is
                // empty.
                if (!allData.isEmpty()) {
                    DYLogger.d("Email button pressed, content is not empty");
                    // ACTION_SENDTO with a bare mailto URI limits the chooser to apps that handle
                    // email. The subject gets the current time and date appended.
                    Intent mailIntent = new Intent(Intent.ACTION_SENDTO).setData(new Uri.Builder().scheme("mailto").build());
                    mailIntent.putExtra(Intent.EXTRA_SUBJECT, DYStrUtils.buildStr("Dynamic Yield Activity Log ", DYTime.getCurrentTimeAndDate()));
                    mailIntent.putExtra(Intent.EXTRA_TEXT, allData);

                    try {
                        // Without a live latest activity the click does nothing. If no app can
                        // handle the intent, the ActivityNotFoundException becomes a toast on the
                        // engine context.
                        if (mLatestActivity != null && mLatestActivity.get() != null)
                            mLatestActivity.get().startActivity(Intent.createChooser(mailIntent, "Send mail..."));
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(DYEngine.getContext(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                    }
                } else
                    Toast.makeText(DYEngine.getContext(), "Activity Log is empty", Toast.LENGTH_SHORT).show();
            }
        };
    }

    /**
     * Runs whenever the list is laid out again and re-reads both the latest page view and the
     * adapter's error flag each time.
     */
    private View.OnLayoutChangeListener getOnChangeListener() {
        return new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(
                    View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // A null result means no page view row is available, and the header is left as it
                // is.
                DYRowData data = mActivityLogAdapter.getLatestPV();

                if (data != null)
                    updateImplHelperHeader(data);

                // The error image is set while the flag is on; nothing here switches it back.
                if (mActivityLogAdapter.getErrorFound())
                    setTabWithError();
            }
        };
    }

    /**
     * Toggles the panel. An x of 0 means fully open, so the panel slides out to mLayoutWidth over
     * 1000 ms. Any other x, including one from an animation still in progress, slides it back to
     * 0.
     */
    private View.OnClickListener getTabButtonListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mLayout.getX() == 0f)
                    mLayout.animate().x(mLayoutWidth).setDuration(1000).start();
                else
                    mLayout.animate().x(0).setDuration(1000).start();
            }
        };
    }

    /**
     * Only events, page views and custom events are validated; other message types are ignored.
     * The params extra is parsed as a JSON object, and a JSONException drops the broadcast
     * quietly.
     */
    private void processEvent(Intent intent) {
        try {
            DYHttpBaseMsg httpMsg = (DYHttpBaseMsg) intent.getSerializableExtra("msg");

            if (httpMsg != null) {
                switch (httpMsg.getMsgType()) {
                    case MSG_EVENTS:
                    case MSG_PAGE_VIEW:
                    case MSG_CUSTOM_EVENT:
                        JSONObject msg = new JSONObject(intent.getStringExtra("params"));
                        mActivityLogAdapter.validateEvents(msg);
                        break;
                }
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Builds a single "SDK Init State" row that is always valid, from the serialized experiments
     * state; the state's toString becomes the event name.
     */
    private void processExpsReady(Intent intent) {
        DYExperimentsState state = (DYExperimentsState) intent.getSerializableExtra("state");

        JSONObject data = new JSONObject();
        DYRowData rowData;
        JSONObject originalEvent = new JSONObject();

        try {
            originalEvent.putOpt("eventName", state.toString());
            // Falls back to the current time when the broadcast carries no timestamp, and stores
            // the value as a string like the other rows do.
            originalEvent.putOpt("timestamp", Long.toString(intent.getLongExtra("timestamp", System.currentTimeMillis())));
            originalEvent.putOpt("stateDescription", intent.getStringExtra("stateDescription"));
            data.putOpt("originalEvent", originalEvent);
            data.putOpt("show", true);
            data.putOpt("type", "SDK Init State");
            data.putOpt("valid", true);
            rowData = new DYRowData(data);

            ArrayList<DYRowData> newData = new ArrayList<>();
            newData.add(rowData);
            mActivityLogAdapter.updateListView(newData);
        } catch (JSONException e) {
        }
    }

    /**
     * Logs a recommendation request as one row. When the message has no widget data, the row is
     * marked invalid with an error naming the widget id.
     */
    private void processRCOMRequest(Intent intent) {
        DYGetRecommendationMsg rcomMsg = (DYGetRecommendationMsg) intent.getSerializableExtra("msg");

        JSONObject data = new JSONObject();
        DYRowData rowData;
        JSONArray validationErrors;
        JSONObject originalEvent = new JSONObject();

        try {
            originalEvent.putOpt("eventName", DYStrUtils.buildStr("Widget ID: ", rcomMsg.getWidgetId()));
            originalEvent.putOpt("timestamp", Long.toString(rcomMsg.getTimeCreated()));
            originalEvent.putOpt("context", rcomMsg.getContext());
            originalEvent.putOpt("widgetData", rcomMsg.getWidget());
            data.putOpt("originalEvent", originalEvent);
            data.putOpt("show", true);
            data.putOpt("type", "Recommendation Request");

            if (rcomMsg.getWidget() != null)
                data.putOpt("valid", true);
            else {
                data.putOpt("valid", false);
                validationErrors = new JSONArray();
                validationErrors.put("Widget ID " + rcomMsg.getWidgetId() + " is not recognized");
                data.putOpt("validationErrors", validationErrors);
            }

            rowData = new DYRowData(data);
            ArrayList<DYRowData> newData = new ArrayList<>();
            newData.add(rowData);
            mActivityLogAdapter.updateListView(newData);
        } catch (JSONException e) {
        }
    }

    /**
     * Builds the same row shape as a request, but the event name includes the slot count (0 when
     * slots are null). Unlike its sibling handlers, it lets JSON errors propagate to onReceive,
     * which logs them.
     */
    private void processRCOMResponse(Intent intent) throws JSONException {
        DYRCOMResponseMsg rcomResponseMsg = (DYRCOMResponseMsg) intent.getSerializableExtra("msg");
        DYGetRecommendationMsg rcomMsg = rcomResponseMsg.getRcomMsg();

        JSONObject data = new JSONObject();
        DYRowData rowData;
        JSONArray validationErrors;
        JSONObject originalEvent = new JSONObject();
        originalEvent.putOpt("eventName", DYStrUtils.buildStr("Widget ID: ", rcomMsg.getWidgetId(), " (", (rcomResponseMsg.getSlots() != null ? rcomResponseMsg.getSlots().length() : 0), " items)"));
        originalEvent.putOpt("timestamp", Long.toString(rcomResponseMsg.getTimeCreated()));
        originalEvent.putOpt("context", rcomMsg.getContext());
        originalEvent.putOpt("widgetData", rcomMsg.getWidget());
        data.putOpt("originalEvent", originalEvent);
        data.putOpt("show", true);
        data.putOpt("type", "Recommendation Response");

        // The response is valid only with at least one slot, and only then are the slots stored on
        // the row. An empty or missing slot array gives the row an error naming the widget id.
        if (rcomResponseMsg.getSlots() != null && rcomResponseMsg.getSlots().length() > 0) {
            data.putOpt("valid", true);
            originalEvent.putOpt("slots", rcomResponseMsg.getSlots());
        } else {
            data.putOpt("valid", false);
            validationErrors = new JSONArray();
            validationErrors.put("Error in processing recommendation widget " + rcomMsg.getWidgetId());
            data.putOpt("validationErrors", validationErrors);
        }

        rowData = new DYRowData(data);
        ArrayList<DYRowData> newData = new ArrayList<>();
        newData.add(rowData);
        mActivityLogAdapter.updateListView(newData);
    }

    /**
     * Swaps the tab image to its error variant. Context.getDrawable exists only from API 21, so
     * older devices go through Resources.
     */
    private void setTabWithError() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            mTabButton.setImageDrawable(mContext.getDrawable(R.drawable.tab_with_error));
        else
            mTabButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.tab_with_error));
    }

    /**
     * Does nothing when there is no live latest activity. All view setup below is posted to that
     * activity's UI thread.
     */
    private void showImplHelper() {
        if (mLatestActivity != null && mLatestActivity.get() != null) {
            (new Thread(new DYRunnable("DYImplHelper") {
                @Override
                public void onRun() {
                    mLatestActivity.get().runOnUiThread(new DYRunnable("DYImplHelper") {
                        @Override
                        public void onRun() {
                            // MATCH_PARENT on both axes makes the panel cover the whole content
                            // area until it is shifted aside.
                            ViewGroup.LayoutParams viewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                            mLatestActivity.get().addContentView(mLayout, viewParams);

                            // Widths are known only after layout, so the offset is computed in a
                            // global layout listener. For example, a 1080-pixel panel with an
                            // 80-pixel left view gives an mLayoutWidth of 1000, which leaves the
                            // 80-pixel tab on screen.
                            ViewTreeObserver vto = mLayout.getViewTreeObserver();
                            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    int implParentWidth = mLayout.getWidth();
                                    int leftViewWidth = mLatestActivity.get().findViewById(R.id.left_view_impl_helper).getWidth();

                                    // Slide the panel aside so only the left tab stays visible
                                    mLayoutWidth = implParentWidth - leftViewWidth;
                                    mLayout.setX(mLayoutWidth);

                                    // The listener removes itself, so the offset is set once per
                                    // attach and later layout passes do not move the panel back to
                                    // the collapsed position.
                                    mLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                }
                            });

                            // The list is found through the activity, which works because the
                            // panel is now part of that activity's view hierarchy.
                            mTable = mLatestActivity.get().findViewById(R.id.list_layout);
                            mTable.setAdapter(mActivityLogAdapter);
                            mTable.addOnLayoutChangeListener(getOnChangeListener());

                            // The log is the default tab, so its adapter also handles row clicks
                            // from the start.
                            mTable.setOnItemClickListener(mActivityLogAdapter);

                            ImageButton emailButton = mLayout.findViewById(R.id.email_button);
                            emailButton.setOnClickListener(getEmailButtonListener());

                            mTabButton = mLayout.findViewById(R.id.tab_image);
                            mTabButton.setClickable(true);
                            mTabButton.setFocusable(false);
                            mTabButton.setOnClickListener(getTabButtonListener());

                            // The tab keeps its initial visibility until the authorization call
                            // reports back. Any value passed to onEnd makes it visible, and the
                            // change is posted to the UI thread.
                            mNetworkHelper.getData(DYUserDataHandler.getInnerUserData().toJson(), DY_CALL_TYPE.IS_AUTHORIZED_CALL, new DYStringParamHandler() {
                                @Override
                                public void onEnd(String value) {
                                    // Nothing is shown once the latest activity has been collected.
                                    Activity latestActivity = mLatestActivity.get();
                                    if (latestActivity == null)
                                        return;
                                    latestActivity.runOnUiThread(new DYRunnable("DYImplHelper") {
                                        @Override
                                        public void onRun() {
                                            mTabButton.setVisibility(View.VISIBLE);
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
            })).run();
        }
    }

    /**
     * A view can have only one parent, so a panel still attached to the previous activity is
     * removed from it first. The new activity is then stored, and showImplHelper adds the panel
     * again.
     */
    private void addActivity(final WeakReference<Activity> activity) {
        activity.get().runOnUiThread(new DYRunnable("DYImplHelper") {
            @Override
            public void onRun() {
                // mLatestActivity is null only before the first attach, when the freshly inflated
                // layout has no parent yet.
                if (mLatestActivity != null) {
                    ViewGroup parentView = (ViewGroup) mLayout.getParent();
                    parentView.removeView(mLayout);
                }

                mLatestActivity = activity;
                showImplHelper();
            }
        });
    }

    /**
     * Fills the header from a page-view row with its event name, context type and context data,
     * and makes each field copyable through DYUIUtils. Any failure is logged at debug level and
     * can leave the header partly updated.
     */
    private void updateImplHelperHeader(final DYRowData data) {
        mLatestActivity.get().runOnUiThread(new DYRunnable("DYImplHelper") {
            @Override
            public void onRun() {
                try {
                    String eventName = data.getOriginalEvent().optString("eventName");
                    // The validity icon is hidden first and is shown again only when the row
                    // carries non-empty context data.
                    mLatestActivity.get().findViewById(R.id.dy_ctx_data_valid).setVisibility(View.INVISIBLE);
                    ((TextView) mLatestActivity.get().findViewById(R.id.dy_page_name)).setText(eventName);
                    DYUIUtils.getInstance().addCopyActionToViews(mLatestActivity.get().findViewById(R.id.dy_page_name));

                    String contextType = "";

                    StringBuilder contextData = new StringBuilder();
                    // Without a ctx object, both the type and data fields fall back to "---"
                    // below, as do an empty type or an empty data list.
                    if (data.getOriginalEvent().optJSONObject("ctx") != null) {
                        contextType = data.getOriginalEvent().optJSONObject("ctx").optString("type");
                        JSONArray contextDataArray = data.getOriginalEvent().optJSONObject("ctx").optJSONArray("data");
                        if (contextDataArray != null && contextDataArray.length() > 0) {

                            // Joins the entries with ", " and then trims the trailing separator.
                            // For data ["home", "en"], the loop builds "home, en, " and the delete
                            // leaves "home, en". The non-empty check guarantees that the two
                            // characters exist.
                            for (int i = 0; i < contextDataArray.length(); i++) {
                                contextData.append(contextDataArray.optString(i));
                                contextData.append(", ");
                            }
                            contextData.delete(contextData.length() - 2, contextData.length());
                            mLatestActivity.get().findViewById(R.id.dy_ctx_data_valid).setVisibility(View.VISIBLE);
                            // The icon shows the verified image when the row passed verification,
                            // and the error image otherwise.
                            int validResID = data.getIsVerified() ? R.drawable.verified : R.drawable.error;

                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                                ((ImageView) mLatestActivity.get().findViewById(R.id.dy_ctx_data_valid)).setImageDrawable(mContext.getDrawable(validResID));
                            else
                                ((ImageView) mLatestActivity.get().findViewById(R.id.dy_ctx_data_valid)).setImageDrawable(mContext.getResources().getDrawable(validResID));
                        }
                    }

                    ((TextView) mLatestActivity.get().findViewById(R.id.dy_page_context_data))
                            .setText(contextData.length() > 0 ? contextData.toString() : "---");
                    DYUIUtils.getInstance().addCopyActionToViews(mLatestActivity.get().findViewById(R.id.dy_page_context_data));

                    ((TextView) mLatestActivity.get().findViewById(R.id.dy_page_context_type)).setText(contextType.length() > 0 ? contextType : "---");
                    DYUIUtils.getInstance().addCopyActionToViews(mLatestActivity.get().findViewById(R.id.dy_page_context_type));
                } catch (Exception e) {
                    DYLogger.d(e.toString());
                }
            }
        });
    }

    /**
     * Public entry point for moving the panel onto a new activity; it runs the same
     * detach-and-show sequence as the constructor.
     */
    public void handleActivity(WeakReference<Activity> activity) {
        addActivity(activity);
    }

    /**
     * Replaces the context used for drawables and for the broadcast manager in stop, while the
     * receiver stays registered through the context that was held at construction.
     */
    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * Stops the helper's broadcasts and detaches the panel on the UI thread of the latest activity.
     */
    public void stop() {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mOnNotice);
        mLatestActivity.get().runOnUiThread(new DYRunnable("DYImplHelper") {
            @Override
            public void onRun() {
                // Removal goes through the panel's current parent, which is the content of the
                // activity it was last added to.
                ViewGroup parentView = (ViewGroup) mLayout.getParent();
                parentView.removeView(mLayout);
            }
        });
    }
}
