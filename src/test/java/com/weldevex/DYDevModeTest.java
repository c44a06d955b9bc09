/*
 * Robolectric tests of the SDK's on-device developer tools: a shake connects to the server, which
 * can then push simulation mode, variation previews and disconnects, and an implementation helper
 * lists what the SDK sent. startOnAnActivity must run first in every test that uses the screen,
 * because shakeUntilConnected, showsText and the teardown read the activity it creates. Preview
 * tests read the variation the section served at start and push the other one. They check the
 * preview until the disconnect brings back the first.
 */
package com.weldevex;

import static com.weldevex.DYApiContentTest.imageWidth;
import static com.weldevex.DYTestSupport.app;
import static com.weldevex.DYTestSupport.base;
import static com.weldevex.DYTestSupport.server;
import static com.weldevex.DYTestSupport.start;
import static com.weldevex.DYTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.weldevex.dyapi.DYApi;
import com.weldevex.dyapi.R;
import com.weldevex.engine.DYPageContext;
import com.weldevex.ui.DYUIUtils;

import java.time.Duration;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DYDevModeTest {
    /**
     * Shared by the helpers and the teardown; the collection test sets activity and controller to
     * null so the activity can be collected.
     */
    private DYApi api;
    private Activity activity;
    private org.robolectric.android.controller.ActivityController<Activity> controller;

    /**
     * The accelerometer is added before start, so it already exists when the SDK starts; setup
     * then creates, starts and resumes the activity.
     */
    private void startOnAnActivity() throws Exception {
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        api = start("demo-section");
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
    }

    private static SensorManager sensors() {
        return (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
    }

    private void shakeUntilConnected() throws Exception {
        Sensor accelerometer = sensors().getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // One reading with 40 on x besides 9.8 on z is the shake; the connection counts as made
        // once the helper tab is visible.
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{40f, 0f, 9.8f}).build());
        waitUntil(() -> activity.findViewById(R.id.tab_image) != null && activity.findViewById(R.id.tab_image).getVisibility() == View.VISIBLE);
    }

    private boolean showsText(String text) {
        // Searches the whole content view for any view whose text matches.
        View content = activity.findViewById(android.R.id.content);
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        content.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    @After
    public void socketCloses() throws Exception {
        // Ends any connection by calling the disconnect callback directly, then waits for the
        // helper list to close; activity is null where a test never made one or dropped it.
        DYUIUtils.getInstance().webSocketOnDisconnected();
        waitUntil(() -> activity == null || activity.findViewById(R.id.list_layout) == null);
    }

    @Test
    public void aShakeConnectsAndOpensTheHelperAndTheSimulationPanel() throws Exception {
        startOnAnActivity();
        shakeUntilConnected();
        // After connecting, the SDK is in preview mode and has written to dy_log.txt in the app's
        // files directory.
        assertTrue(DYUIUtils.getInstance().inPreviewMode());
        assertTrue(new java.io.File(app().getFilesDir(), "dy_log.txt").length() > 0);
        // Pushed messages show and remove the simulation mode text; stopping simulation also
        // closes the helper list.
        server().push("simulationModeStarted");
        waitUntil(() -> showsText("Simulation mode"));
        server().push("simulationModeStopped");
        waitUntil(() -> !showsText("Simulation mode") && activity.findViewById(R.id.list_layout) == null);
    }

    @Test
    public void aPreviewAfterTheLastScreenIsGoneIsStillShown() throws Exception {
        startOnAnActivity();
        ImageView banner = new ImageView(app());
        // The banner is loaded with a null fallback before connecting, so a preview has a view to
        // update.
        api.loadSmartObject(banner, "banner", null);
        waitUntil(() -> banner.getDrawable() != null);
        shakeUntilConnected();
        server().push("devModeDisconnected");
        waitUntil(() -> activity.findViewById(R.id.list_layout) == null);
        // The weak reference shows that the destroyed activity can be collected while the SDK
        // still applies previews.
        java.lang.ref.WeakReference<Activity> gone = new java.lang.ref.WeakReference<>(activity);
        controller.pause().stop().destroy();
        controller = null;
        activity = null;
        // Up to 100 rounds of running the main looper, requesting a GC and sleeping 10 ms, about a
        // second in all, give pending work and the collector time to release the activity.
        for (int i = 0; i < 100 && gone.get() != null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            System.gc();
            Thread.sleep(10);
        }
        assertNull(gone.get());
        int width = imageWidth(banner);
        // Going by the next test, index 0 is the 40-pixel small banner and 1 the other, so this
        // pushes the variation not shown and the width must change.
        server().pushDevModeUpdated("banner", width == 40 ? 1 : 0, base());
        waitUntil(() -> imageWidth(banner) != width);
    }

    @Test
    public void aPreviewShowsTheVariationUntilDisconnect() throws Exception {
        startOnAnActivity();
        ImageView banner = new ImageView(activity);
        WebView promo = new WebView(activity);
        api.loadSmartObject(banner, "banner", null);
        api.loadSmartObject(promo, "promo", null);
        // Index 0 is "Small banner" and "Summer promo", 1 the other variation, so each push below
        // picks the variation that was not served.
        boolean small = "Small banner".equals(api.getSmartObjectData("banner").getString("variation"));
        boolean summer = "Summer promo".equals(api.getSmartObjectData("promo").getString("variation"));
        waitUntil(() -> banner.getDrawable() != null && shadowOf(promo).getLastLoadDataWithBaseURL() != null);
        shakeUntilConnected();

        server().pushDevModeUpdated("banner", small ? 1 : 0, base());
        server().pushDevModeUpdated("promo", summer ? 1 : 0, base());
        waitUntil(() -> imageWidth(banner) == (small ? 60 : 40));
        waitUntil(() -> shadowOf(promo).getLastLoadDataWithBaseURL().data.equals(summer ? "<p>Winter sale</p>" : "<p>Summer sale</p>"));
        // A toast announces the preview.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Previewing variation "));
        banner.performClick();
        // The click now opens the previewed variation's link, /new for the 60-pixel banner.
        assertEquals(base() + (small ? "/new" : "/sale"), shadowOf(app()).getNextStartedActivity().getDataString());

        server().push("devModeDisconnected");
        // Disconnecting brings back the served variations and closes the helper list.
        waitUntil(() -> imageWidth(banner) == (small ? 40 : 60) && activity.findViewById(R.id.list_layout) == null);
        waitUntil(() -> shadowOf(promo).getLastLoadDataWithBaseURL().data.equals(summer ? "<p>Summer sale</p>" : "<p>Winter sale</p>"));
    }

    @Test
    public void theHelperLogsWhatTheSdkSendsAndListsAudiences() throws Exception {
        startOnAnActivity();
        // The helper is opened by a local broadcast rather than by a shake.
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("start_dy_impl_helper"));
        waitUntil(() -> activity.findViewById(R.id.list_layout) != null);
        ListView list = activity.findViewById(R.id.list_layout);
        ImageView tab = activity.findViewById(R.id.tab_image);

        api.trackPageView("Trail shoe", new DYPageContext("PRODUCT", new JSONArray().put("sku-1")));
        api.sendRecommendationsRequest("101", new DYPageContext("HOMEPAGE", null), (id, slots) -> { });
        TextView pageName = activity.findViewById(R.id.dy_page_name);
        // After the page view and the recommendation request the list holds three entries, and the
        // header shows the page view's name, type and data.
        waitUntil(() -> "Trail shoe".equals(pageName.getText().toString()) && list.getAdapter().getCount() == 3);
        assertEquals("PRODUCT", ((TextView) activity.findViewById(R.id.dy_page_context_type)).getText().toString());
        assertEquals("sku-1", ((TextView) activity.findViewById(R.id.dy_page_context_data)).getText().toString());
        // A second of looper time lets layout settle; no log may report a layout request during
        // the second layout pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("during second layout pass")));
        ImageView valid = activity.findViewById(R.id.dy_ctx_data_valid);
        // A valid context gets the verified icon, and the tab's layout size equals its drawable's
        // intrinsic size.
        assertEquals(R.drawable.verified, shadowOf(valid.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.tab, shadowOf(tab.getDrawable()).getCreatedFromResId());
        assertEquals(tab.getLayoutParams().width, tab.getDrawable().getIntrinsicWidth());
        assertEquals(tab.getLayoutParams().height, tab.getDrawable().getIntrinsicHeight());

        // Clicking the page name copies it to the clipboard; clicking the first entry shows a
        // toast naming its sku.
        pageName.performClick();
        assertEquals("Trail shoe", ((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("sku-1"));

        // An unknown context type swaps the tab to its error icon.
        api.trackPageView("Nowhere", new DYPageContext("NOPE", null));
        waitUntil(() -> shadowOf(tab.getDrawable()).getCreatedFromResId() == R.drawable.tab_with_error);

        activity.findViewById(R.id.email_button).performClick();
        // The email button starts an intent that wraps the mail intent in EXTRA_INTENT, and the
        // mail text carries the error.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Unknown page context type"));

        api.trackEvent("Purchase", null);
        // The Purchase report is fetched before the audience list is opened, and the list then
        // names two audiences.
        DYTestSupport.report("event", api.getDYId(), 1);
        activity.findViewById(R.id.audience_button).performClick();
        waitUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals("Buyers", list.getAdapter().getItem(0));
        assertEquals("Shoe fans", list.getAdapter().getItem(1));
    }

    @Test
    public void bitmapsLoadFromClasspathFiles() throws Exception {
        start("demo-section");
        // Reads the named file from the classpath; a missing file gives null.
        Bitmap bitmap = DYUIUtils.getInstance().getBitmapFromFile("dy_test.png");
        assertEquals(12, bitmap.getWidth());
        assertNull(DYUIUtils.getInstance().getBitmapFromFile("missing.png"));
    }
}
