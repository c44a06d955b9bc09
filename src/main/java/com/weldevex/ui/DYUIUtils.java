/*
 * Runs a developer preview mode as a singleton event listener. It tracks the latest resumed
 * activity, and when the preview gesture is recognized it flashes a top strip and opens a
 * WebSocket to the mobile connector host, sending user data with a "startDevMode" action. Replies
 * from the WebSocket or the TCP callback go to respondToPreviewMessage, which uses the "response"
 * field to start the implementation helper or the simulation panel, tear both down, or show an
 * update toast. Each such transition is re-sent as a DY_STATE_CHANGED event through
 * mEventsDispatcher, and a local "start_dy_impl_helper" broadcast also starts the helper, with no
 * response data.
 */
package com.weldevex.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.weldevex.activity.callback.DYActivityCallBackListener;
import com.weldevex.dylogger.DYLogger;
import com.weldevex.dyutils.threads.DYRunnable;
import com.weldevex.dyutils.timer.DYTimer;
import com.weldevex.engine.DYEngine;
import com.weldevex.eventsdispatcher.DYAbstractEventsDispatcher;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;
import com.weldevex.eventsdispatcher.DYEvents;
import com.weldevex.eventsdispatcher.msgs.DYActivityLifeCycleChangedMsg;
import com.weldevex.eventsdispatcher.msgs.DYGestureRecognizedMsg;
import com.weldevex.eventsdispatcher.msgs.DYStateChangedMsg;
import com.weldevex.settings.DYSettingsHandler;
import com.weldevex.state.DYStateHandler;
import com.weldevex.tcp.DYTcpListenerITF;
import com.weldevex.ui.implhelper.DYImplHelper;
import com.weldevex.userdata.DYUserDataHandler;
import com.weldevex.wsclient.DYWebSocketClient;
import com.weldevex.wsclient.DYWebSocketListener;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class DYUIUtils extends DYAbstractEventsDispatcher implements DYTcpListenerITF,DYWebSocketListener {

    /**
     * Created eagerly, so the constructor's receiver registration needs DYEngine.getContext() to
     * be ready when this class is first initialized.
     */
    private static DYUIUtils mInstance = new DYUIUtils();
    /**
     * Replaced on every preview gesture, and the previous client is disconnected first.
     */
    private DYWebSocketClient mWebSocketClient;

    private DYUIUtils() {
        BroadcastReceiver messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Passes null response data, and the helper is created only if a live resumed
                // activity is known.
                startImplHelper(null);
            }
        };

        // Registered with the local broadcast manager, so only in-process broadcasts carrying this
        // action trigger it.
        LocalBroadcastManager.getInstance(DYEngine.getContext()).registerReceiver(
                messageReceiver, new IntentFilter("start_dy_impl_helper"));
    }

    public static DYUIUtils getInstance() {

        return mInstance;
    }

    /**
     * Set from each ACTIVITY_RESUMED message and held weakly, so the activity can be collected
     * after it is destroyed.
     */
    private WeakReference<Activity> mLatestActivity;
    private DYImplHelper mImplHelper;
    private DYSimulationPanel mSimulationPanel;

    @Override
    public void onEvent(DYEventMsgHolder eventHolder) {
        // Only lifecycle and gesture events are handled, and every other event type is ignored.
        switch (eventHolder.getEventType()) {
            case DY_ACTIVITY_LIFE_CYCLE_CHANGED:

                handleActivity(eventHolder.getDYActivityLifeCycleChangedMsg());
                break;

            case DY_GESTURE_RECOGNIZED:
                handleGestureRecognized(eventHolder.getDYGestureRecognized());
                break;
        }
    }

    public boolean inPreviewMode() {

        // True while the helper or the panel exists.
        return mImplHelper != null || mSimulationPanel != null;
    }

    /**
     * Blocking fetch through URLConnection that returns null on any failure, because every
     * Throwable is swallowed, or when the data can't be decoded.
     */
    public static Bitmap getBitmapFromImageURL(String urlString) {
        Bitmap bitmap = null;
        try {
            URL url = new URL(urlString);
            URLConnection con = url.openConnection();
            try (InputStream inputStream = con.getInputStream()) {
                bitmap = BitmapFactory.decodeStream(inputStream);
            }

        } catch (Throwable e) {

        }

        return bitmap;
    }

    /**
     * Loads a classpath resource and returns null when the resource is missing or can't be
     * decoded; the options mark the decoded bitmap with the default 160 dpi density.
     */
    public Bitmap getBitmapFromFile(String file) {
        InputStream inputStream = null;
        Bitmap bitmap = null;

        try {
            inputStream = this.getClass().getClassLoader().getResourceAsStream(file);

            if (inputStream != null) {
                BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                bitmapOptions.inDensity = DisplayMetrics.DENSITY_DEFAULT;

                bitmap = BitmapFactory.decodeStream(inputStream, null, bitmapOptions);
            }

        } finally {
            // Closed in finally so the stream is released even if decoding throws, and close
            // errors are ignored.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }

        return bitmap;
    }

    /**
     * Replaces any existing click listener; the text is read at tap time, so later edits to the
     * view are what get copied.
     */
    public void addCopyActionToViews(final TextView textView) {
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) DYEngine.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("DYImpl Copy", textView.getText());
                clipboard.setPrimaryClip(clip);

                // Cross-fades from white to transparent over 500 ms as a flash, which leaves the
                // view's earlier background replaced.
                ColorDrawable drawables[] = new ColorDrawable[]{new ColorDrawable(Color.WHITE), new ColorDrawable(Color.TRANSPARENT)};
                TransitionDrawable trd = new TransitionDrawable(drawables);

                trd.setCrossFadeEnabled(true);
                textView.setBackground(trd);
                trd.startTransition(500);

                Toast.makeText(DYEngine.getContext(), "Copied to clipboard", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void handleGestureRecognized(DYGestureRecognizedMsg gestureMsg) {

        // Only PREVIEW_EXP_GESTURE has any effect, and every other gesture falls through.
        switch (gestureMsg.getGesture()) {
            case PREVIEW_EXP_GESTURE:
                onDevModeRecognized();
                break;

            default:
                break;
        }
    }

    private void onDevModeRecognized() {

        DYLogger.d("DevModePreview: onDevModeRecognized ");

        showPreviewTopLine();

        // Disconnecting the old client before making a new one keeps at most one preview
        // connection open at a time.
        if (mWebSocketClient != null) {
            mWebSocketClient.disconnect();
        }
        mWebSocketClient = new DYWebSocketClient(this);
        String wsServer =
                "ws://" + DYSettingsHandler.getSettings().getMobileConnectorHost() + ":" + DYSettingsHandler.getSettings().getMobileConnectorWebSocketPort();
        mWebSocketClient.connectAsynchronously(wsServer);
    }

    @Override
    public void webSocketOnConnected() {
        DYLogger.d("DevModePreview: Connection opened ");
        // The message is the user data JSON with an added "action" field, sent as a single text
        // frame once the socket opens.
        JSONObject data = DYUserDataHandler.getInnerUserData().toJson();

        try {
            data.put("action", "startDevMode");
        } catch (JSONException e) {
        }

        String message = data.toString();
        mWebSocketClient.sendMessage(message);
        DYLogger.d("DevModePreview: onDevModeRecognized send websocket msg=", message);
    }

    @Override
    public void webSocketOnTextMessage(String message) {
        respondToPreviewMessage(message);
    }

    /**
     * A connect error triggers no teardown and no state event, so preview state stays as it was.
     */
    @Override
    public void webSocketOnConnectError() {

    }

    @Override
    public void webSocketOnDisconnected() {
        DYLogger.d("DevModePreview: Connection closed ");
        devModeDisconnected();
    }

    /**
     * Messages from the TCP listener go to the same handler as WebSocket text, so both transports
     * behave alike.
     */
    @Override
    public void callbackMessageReceiver(String message) {

        respondToPreviewMessage(message);
    }

    @Override
    public void connectionOpened() {

        DYLogger.d("DevModePreview: Connection opened ");

    }

    /**
     * As with the WebSocket, a closed TCP connection tears down the helper and the panel.
     */
    @Override
    public void connectionClosed() {

        DYLogger.d("DevModePreview: Connection closed ");
        devModeDisconnected();
    }

    private void respondToPreviewMessage(String message) {
        try {

            // Text that isn't JSON is caught and logged; a missing "response" field yields "",
            // which matches no case.
            JSONObject responseJson = new JSONObject(message);
            String response = responseJson.optString("response");

            switch (response) {
                case DY_DEV_MODE_CONNECTED:
                    devModeConnected(responseJson, false);
                    break;

                case DY_DEV_MODE_DISCONNECTED:
                // Both the dev-mode disconnect and the end of a simulation stop both the helper
                // and the panel.
                case DY_SIMULATION_MODE_STOPPED:
                    devModeDisconnected();
                    break;
                case DY_SIMULATION_MODE_STARTED:
                    devModeConnected(responseJson, true);
                    break;
                case DY_DEV_MODE_UPDATED:
                    handleDevModeUpdate(responseJson);
            }

        } catch (JSONException err) {
            DYLogger.d("DevModePreview: callbackMessageReceiver err=", err.getMessage());
        }

        // Logged whether or not parsing succeeded.
        DYLogger.d("DevModePreview: callbackMessageReceiver message= ", message);
    }

    private void handleDevModeUpdate(final JSONObject devModeJson) {

        // The toast is skipped once the latest activity has been collected.
        Activity latestActivity = mLatestActivity != null ? mLatestActivity.get() : null;
        if (latestActivity != null) {
            latestActivity.runOnUiThread(new DYRunnable("Toast") {
                @Override
                public void onRun() {
                    Toast.makeText(DYEngine.getContext(), "Previewing variation " + getVariationName(devModeJson), Toast.LENGTH_LONG).show();
                }
            });
        }

        // Dispatched even when no toast was shown, carrying the whole update JSON as payload.
        mEventsDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_STATE_CHANGED, new DYStateChangedMsg(DYStateHandler.getState(), DYStateChangedMsg.DYStateEnum.DEV_MODE_UPDATED, devModeJson)));
    }

    /**
     * Tries varToPreview.variation.name, then varToPreview.variationName, then
     * varToPreview.objectName ("" if absent); for example {"varToPreview":{"variationName":"B"}}
     * gives "B". Without varToPreview it returns null, so the toast reads "Previewing variation
     * null".
     */
    private String getVariationName(JSONObject devModeJson) {
        String variationName = null;

        JSONObject varToPreview = devModeJson.optJSONObject("varToPreview");
        if (varToPreview != null) {
            JSONObject variation = varToPreview.optJSONObject("variation");
            if (variation != null) {
                variationName = variation.optString("name", null);
            }
            if (variationName == null) {
                variationName = varToPreview.optString("variationName", null);
            }
            if (variationName == null) {
                variationName = varToPreview.optString("objectName");
            }
        }
        return variationName;
    }

    /**
     * Confirms the gesture with a translucent blue, text-free toast at the top-left, which is
     * cancelled shortly afterwards through ToastCancelTask.
     */
    private void showPreviewTopLine() {
        DYLogger.d("sensor showing preview toast");

        DYUiThreadExecutor.post(new DYRunnable("showPreviewToast") {
            @Override
            public void onRun() {
                Toast toast = Toast.makeText(DYEngine.getContext(), "", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.START | Gravity.TOP, 0, 0);

                View view = toast.getView();
                view.setBackgroundColor(Color.parseColor("#61D1FF"));
                view.setAlpha(.75f);
                // The huge minimum width stretches the empty toast as wide as its window allows,
                // giving a strip across the top.
                view.setMinimumWidth(1000000);
                view.setMinimumHeight(1);

                toast.show();
                startCancelTask(toast);
            }
        });
    }

    private void startCancelTask(final Toast toast) {
        // The timer fires off the UI thread, so ToastCancelTask posts the actual cancel back to
        // the UI thread.
        new DYTimer("toast Task", new ToastCancelTask(toast)).startOneTimeWithDelay(1);
    }

    /**
     * Values of the "response" field that respondToPreviewMessage switches on.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private static final String DY_DEV_MODE_CONNECTED = "devModeConnected";
    private static final String DY_DEV_MODE_DISCONNECTED = "devModeDisconnected";
    private static final String DY_DEV_MODE_UPDATED = "devModeUpdated";
    private static final String DY_SIMULATION_MODE_STARTED = "simulationModeStarted";
    private static final String DY_SIMULATION_MODE_STOPPED = "simulationModeStopped";

    private void devModeConnected(JSONObject responseJson, boolean isSimulation) {

        // Forces log writing to file once a session connects; nothing shown here turns it back
        // off.
        enableLogsInDevMode();

        // If no activity has resumed yet, or it has been collected, neither helper nor panel is
        // created, but the connected event is still dispatched.
        if (isSimulation) {
            startSimulationPanel();
        } else {
            startImplHelper(responseJson);
        }

        mEventsDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_STATE_CHANGED, new DYStateChangedMsg(DYStateHandler.getState(), DYStateChangedMsg.DYStateEnum.DEV_MODE_CONNECTED, responseJson)));
    }

    /**
     * Works when neither helper nor panel exists, because both stop methods check for null, and
     * the disconnected event is always sent.
     */
    private void devModeDisconnected() {
        stopImplHelper();
        stopSimulationPanel();

        mEventsDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_STATE_CHANGED, new DYStateChangedMsg(DYStateHandler.getState(), DYStateChangedMsg.DYStateEnum.DEV_MODE_DISCONNECTED, null)));
    }

    private void enableLogsInDevMode() {
        DYSettingsHandler.setForceWriteLogToFile();
    }

    private void handleActivity(DYActivityLifeCycleChangedMsg lifeCycleMsg) {

        // Only resume events update the reference, so pause and other states leave the last
        // resumed activity in place.
        if (lifeCycleMsg.getState() == DYActivityCallBackListener.DYActivityLifeCycle.ACTIVITY_RESUMED) {
            mLatestActivity = lifeCycleMsg.getActivity();
            if (mImplHelper != null) {
                // Hands the new activity to a running helper or panel so it follows the user
                // across screens.
                mImplHelper.handleActivity(mLatestActivity);
            }
            if (mSimulationPanel != null) {
                mSimulationPanel.handleActivity(mLatestActivity);
            }
        }
    }

    private void startImplHelper(JSONObject responseJson) {
        // Stopping first means repeated connected messages or broadcasts replace the helper rather
        // than stack a second one.
        stopImplHelper();
        if (mLatestActivity != null && mLatestActivity.get() != null) {
            mImplHelper = new DYImplHelper(mLatestActivity, responseJson);
        }
    }

    private void stopImplHelper() {
        if (mImplHelper != null) {
            mImplHelper.stop();
            // Clearing the field is what makes inPreviewMode turn false.
            mImplHelper = null;
        }
    }

    private void startSimulationPanel() {
        // Stops any earlier panel so at most one exists.
        stopSimulationPanel();
        if (mLatestActivity != null) {
            mSimulationPanel = new DYSimulationPanel(mLatestActivity);
        }
    }

    private void stopSimulationPanel() {
        if (mSimulationPanel != null) {
            mSimulationPanel.stop();
            mSimulationPanel = null;
        }
    }

    @Override
    public String getName() {
        // Fixed name this dispatcher reports for itself.
        return "DYUIUtils";
    }
}
