/*
 * Robolectric tests checking that tracking calls reach the test server and change what the SDK
 * reports back. Each test starts the "demo-section" secret, makes a call and reads the server's
 * copy through report(type, uid, n), which, going by these asserts, returns the nth report of that
 * type for the user. The server's reply messages come back through trackResult into the results
 * queue. Audience and affinity results depend only on the events sent in the same test, and the
 * opt-out test also counts every report stored for its user.
 */
package com.weldevex;

import static com.weldevex.DYTestSupport.app;
import static com.weldevex.DYTestSupport.report;
import static com.weldevex.DYTestSupport.server;
import static com.weldevex.DYTestSupport.start;
import static com.weldevex.DYTestSupport.take;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.weldevex.dyapi.DYApi;
import com.weldevex.dyapi.DYApiResults.DYEvaluatorSet;
import com.weldevex.dyapi.DYApiResults.DYJsonArrayResult;
import com.weldevex.dyapi.DYApiResults.DYJsonObjectResult;
import com.weldevex.dyapi.DYApiResults.DYTrackResult;
import com.weldevex.dyjshandler.DYJSStorageUtils;
import com.weldevex.engine.DYPageContext;
import com.weldevex.userdata.external.DYUserData;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DYApiTrackingTest {
    /**
     * Filled by callbacks; each test instance starts with an empty queue.
     */
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();

    /**
     * Queues the message the server answered with.
     */
    private DYTrackResult trackResult() {
        return new DYTrackResult() {
            @Override
            public void onEnd(String message) {
                results.add(message);
            }
        };
    }

    @Test
    public void pageViewsAndEventsGetTheServersMessage() throws Exception {
        DYApi api = start("demo-section");
        assertTrue(api.trackPageView("Home", new DYPageContext("HOMEPAGE", null), trackResult()));
        // Going by these asserts, the number in the message counts this user's reports so far: the
        // page view is first and the event second.
        assertEquals("recorded pageView 1", take(results));
        assertEquals("HOMEPAGE", report("pageView", api.getDYId(), 1).getJSONObject("ctx").getString("type"));

        assertTrue(api.trackEvent("Add to cart", new JSONObject().put("sku", "sku-2"), trackResult()));
        assertEquals("recorded event 2", take(results));
        assertEquals("sku-2", report("event", api.getDYId(), 1).getJSONObject("properties").getString("sku"));
    }

    @Test
    public void audiencesFollowTheMatchingEventOnly() throws Exception {
        DYApi api = start("demo-section");
        // take only waits for each event's answer, so the audiences read after it are current.
        api.trackEvent("Browse", null, trackResult());
        take(results);
        assertEquals(0, api.getUserAudiences().length());

        api.trackEvent("Purchase", null, trackResult());
        take(results);
        // Browse left no audience, while Purchase adds 501.
        assertEquals(new JSONArray().put(501).toString(), api.getUserAudiences().toString());
        api.getUserAudiences(new DYJsonArrayResult() {
            @Override
            public void onEnd(JSONArray result) {
                results.add(result.toString());
            }
        });
        assertEquals("[501]", take(results));
    }

    @Test
    public void theAffinityProfileCountsProductViewsAndSetAffinities() throws Exception {
        DYApi api = start("demo-section");
        // Affinities set directly add to those counted from product views: hats 2 comes from here
        // and shoes 1 from viewing sku-1.
        assertTrue(api.setRecommendationAffinities(new JSONObject().put("hats", 2)));
        api.trackPageView("Trail shoe", new DYPageContext("PRODUCT", new JSONArray().put("sku-1")), trackResult());
        take(results);
        assertEquals(2, api.getUserAffinityProfile().getInt("hats"));
        assertEquals(1, api.getUserAffinityProfile().getInt("shoes"));
        api.getUserAffinityProfile(new DYJsonObjectResult() {
            @Override
            public void onEnd(JSONObject result) {
                results.add(result.optInt("shoes"));
            }
        });
        assertEquals(1, take(results));
        // With no Purchase in this test, the product view alone gives audience 502.
        assertEquals(new JSONArray().put(502).toString(), api.getUserAudiences().toString());
    }

    @Test
    public void pushUserAndClickReportsReachTheServer() throws Exception {
        DYApi api = start("demo-section");
        String uid = api.getDYId();
        // Both calls send a pushId report; the flag is false in the first report, from save, and
        // true in the second, from set.
        assertTrue(api.savePushNotificationId("token-1"));
        assertFalse(report("pushId", uid, 1).getBoolean("flag"));
        assertTrue(api.setPushNotificationId("token-2"));
        assertTrue(report("pushId", uid, 2).getBoolean("flag"));

        assertTrue(api.unSubscribeFromPushNotifications());
        assertFalse(report("pushSubscription", uid, 1).getBoolean("subscribed"));

        assertTrue(api.identifyUser(new DYUserData("cuid-7", "user@example.com")));
        assertEquals("cuid-7", report("userData", uid, 1).getJSONObject("user").getString("cuid"));

        assertTrue(api.trackRecomItemClick("101", "sku-3"));
        assertEquals("sku-3", report("rcomClick", uid, 1).getString("itemId"));
        assertTrue(api.trackRecomItemRealImpression("101", new String[]{"sku-3", "sku-4"}));
        assertEquals(2, report("rcomImpression", uid, 1).getJSONArray("items").length());

        // A smart object click is reported with code "c" for object 1001.
        api.trackSmartObjectClick("1001");
        assertEquals("c", report("smartObject", uid, 1).getString("code"));
    }

    @Test
    public void evaluatorsAreKeptForTheSessionOrForGood() throws Exception {
        DYApi api = start("demo-section");
        JSONArray params = new JSONArray().put("blue");
        // Saved between sessions, so the params go to localStorage as evaluator_color, and the
        // callback gets the name, the params and the flag.
        assertTrue(api.setEvaluator("color", params, true, new DYEvaluatorSet() {
            @Override
            public void onEvaluatorSet(String evaluatorName, JSONArray params, boolean saveBetweenSessions) {
                results.add(evaluatorName + params + saveBetweenSessions);
            }
        }));
        assertEquals("color[\"blue\"]true", take(results));
        assertEquals("[\"blue\"]", DYJSStorageUtils.get("evaluator_color", new String[]{"localStorage"}, null));

        // Not saved between sessions, so the params go only to sessionStorage; this overload takes
        // a callback with no arguments.
        assertTrue(api.setEvaluator("size", params, false, () -> results.add("ran")));
        assertEquals("ran", take(results));
        assertNull(DYJSStorageUtils.get("evaluator_size", new String[]{"localStorage"}, null));
        assertEquals("[\"blue\"]", DYJSStorageUtils.get("evaluator_size", new String[]{"sessionStorage"}, null));
        // The size evaluator is the second evaluator report for this user, after color.
        assertEquals("size", report("evaluator", api.getDYId(), 2).getString("name"));
    }

    @Test
    public void whileOptedOutNothingIsTracked() throws Exception {
        DYApi api = start("demo-section");
        // Opting out is reported with optIn false, and tracking calls return false while opted
        // out.
        assertTrue(api.consentOptOut());
        assertFalse(report("consent", api.getDYId(), 1).getBoolean("optIn"));
        assertFalse(api.trackPageView("Home", new DYPageContext("HOMEPAGE", null)));
        assertFalse(api.trackEvent("Purchase", null));
        assertFalse(api.trackRecomItemClick("101", "sku-1"));

        assertTrue(api.consentOptIn());
        assertTrue(api.trackEvent("Purchase", null, trackResult()));
        // Event 3 follows the two consent reports, so none of the refused calls was counted.
        assertEquals("recorded event 3", take(results));
        // Two consent reports and no page view report for this user show that the refused calls
        // never reached the server.
        assertEquals(2, server().getReports().stream().filter(r -> api.getDYId().equals(r.optString("uid")) && "consent".equals(r.optString("type"))).count());
        assertTrue(server().getReports().stream().noneMatch(r -> api.getDYId().equals(r.optString("uid")) && "pageView".equals(r.optString("type"))));
    }

    @Test
    public void aNotificationClickCancelsItAndIsReportedOnlyForDyBundles() throws Exception {
        DYTestSupport.newProcess();
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 7 is posted so the click can be shown to cancel it through the
        // dyNotificationId key.
        manager.notify(7, new Notification());
        Bundle bundle = new Bundle();
        bundle.putInt("dyNotificationId", 7);
        // A campaign unique to this run lets the report be matched; the report carries no uid, so
        // report is called with null.
        bundle.putString("dyCampaign", "winter-" + System.nanoTime());
        DYApi.trackNotificationClick(bundle, app());
        assertNull(shadowOf(manager).getNotification(7));
        assertEquals(bundle.getString("dyCampaign"), report("notifClick", null, 1).getJSONObject("data").getString("dyCampaign"));

        int before = server().getReports().size();
        Bundle other = new Bundle();
        other.putString("campaign", "x");
        // A bundle without the dy keys is not reported; with no event to wait for, a fixed 300 ms
        // sleep gives any report time to arrive before the counts are compared.
        DYApi.trackNotificationClick(other, app());
        Thread.sleep(300);
        assertEquals(before, server().getReports().size());
    }
}
