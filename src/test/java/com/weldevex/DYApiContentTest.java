/*
 * Robolectric tests that start the SDK on the "demo-section" secret and check the content it
 * serves: smart object data, images and HTML put into views, smart variables, recommendations and
 * product activity counts. Every asynchronous callback feeds the shared results queue, and each
 * test drains it with take, poll or waitUntil before making the next request, so answers never
 * mix. The section serves some variations without the test choosing them, so several asserts first
 * read which variation was served and then derive the expected width, link or HTML from it.
 */
package com.weldevex;

import static com.weldevex.DYTestSupport.app;
import static com.weldevex.DYTestSupport.base;
import static com.weldevex.DYTestSupport.start;
import static com.weldevex.DYTestSupport.take;
import static com.weldevex.DYTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.weldevex.dyapi.DYApi;
import com.weldevex.dyapi.DYApiResults.DYJsonObjectResult;
import com.weldevex.dyapi.DYApiResults.DYLoadSmartObjectResult;
import com.weldevex.dyapi.DYApiResults.DYObjectResult;
import com.weldevex.dyapi.enums.DYRcomFilter;
import com.weldevex.engine.DYPageContext;
import com.weldevex.engine.DYRecommendationListenerItf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DYApiContentTest {
    /**
     * Filled by every callback below; JUnit builds a new instance for each test, so each test
     * starts with an empty queue.
     */
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
    /**
     * String.valueOf turns a null result into the text "null", which is what the unknown-widget
     * case expects.
     */
    private final DYRecommendationListenerItf slots = (widgetId, result) -> results.add(String.valueOf(result));

    /**
     * Records "id html", for example "1001 <!--DY_MOBILE_IMAGE_TEMPLATE--><img>" for the banner.
     */
    private DYLoadSmartObjectResult loaded() {
        return new DYLoadSmartObjectResult() {
            @Override
            public void onSmartObjectLoadResult(String id, String html, View view) {
                results.add(id + " " + html);
            }
        };
    }

    /**
     * Throws if the view has no drawable or one that is not a BitmapDrawable, so callers wait for
     * a load first; DYDevModeTest uses it too.
     */
    static int imageWidth(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void smartObjectDataComesFromTheSection() throws Exception {
        DYApi api = start("demo-section");
        assertEquals("1002", api.getSmartObjectData("promo").getString("id"));
        // The callback form must deliver the same data as the synchronous call, here the banner
        // with id 1001.
        api.getSmartObjectData("banner", new DYJsonObjectResult() {
            @Override
            public void onEnd(JSONObject result) {
                results.add(result.optString("id"));
            }
        });
        assertEquals("1001", take(results));
        assertNull(api.getSmartObjectData("missing"));
    }

    @Test
    public void anImageViewGetsTheObjectsImageOrTheFallback() throws Exception {
        DYApi api = start("demo-section");
        ImageView banner = new ImageView(app());
        // The URL is the fallback image, whose width of 20 appears for "plain" below, where no
        // smart object exists.
        api.loadSmartObject(banner, "banner", base() + "/img/20.png", loaded());
        waitUntil(() -> !results.isEmpty());
        assertEquals("1001 <!--DY_MOBILE_IMAGE_TEMPLATE--><img>", results.poll());
        // The served variation decides both the width and the click target: "Small banner" gives
        // 40 pixels and /sale, any other variation gives 60 and /new.
        boolean small = "Small banner".equals(api.getSmartObjectData("banner").getString("variation"));
        assertEquals(small ? 40 : 60, imageWidth(banner));
        banner.performClick();
        assertEquals(base() + (small ? "/sale" : "/new"), shadowOf(app()).getNextStartedActivity().getDataString());

        ImageView plain = new ImageView(app());
        // Without a smart object the fallback image is shown unchanged and no click listener is
        // attached.
        api.loadSmartObject(plain, "plain", base() + "/img/20.png", loaded());
        waitUntil(() -> !results.isEmpty());
        assertEquals(20, imageWidth(plain));
        assertFalse(plain.hasOnClickListeners());
    }

    @Test
    public void aWebViewGetsTheObjectsHtmlOrTheFallback() throws Exception {
        DYApi api = start("demo-section");
        WebView promo = new WebView(app());
        api.loadSmartObject(promo, "promo", "<p>fallback</p>", loaded());
        waitUntil(() -> !results.isEmpty());
        // The expected HTML is read back from the object's selectedVar, since the served variation
        // is not fixed.
        String html = api.getSmartObjectData("promo").getString("selectedVar");
        assertEquals("1002 " + html, results.poll());
        assertEquals(html, shadowOf(promo).getLastLoadDataWithBaseURL().data);

        WebView missing = new WebView(app());
        // This overload takes no callback, so the wait is on the WebView having loaded something,
        // which must be the fallback string.
        api.loadSmartObject(missing, "missing", "<p>fallback</p>");
        waitUntil(() -> shadowOf(missing).getLastLoadDataWithBaseURL() != null);
        assertEquals("<p>fallback</p>", shadowOf(missing).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void smartVariablesComeFromTheSectionOrTheDefault() throws Exception {
        DYApi api = start("demo-section");
        Object discount = api.getSmartVariable("discount", 0);
        // Either 10 or 20 can be served, so only membership is checked; a missing name returns the
        // given default.
        assertTrue(Arrays.asList(10, 20).contains(discount));
        assertEquals("none", api.getSmartVariable("missing", "none"));
        api.getSmartVariable("discount", new DYObjectResult() {
            @Override
            public void onEnd(Object result) {
                results.add(result);
            }
        });
        assertEquals(discount, take(results));
    }

    @Test
    public void recommendationsAreFilteredPagedAndLessTheContextAndItems() throws Exception {
        DYApi api = start("demo-section");
        DYPageContext shoe = new DYPageContext("PRODUCT", new JSONArray().put("sku-1"));
        ArrayList<DYRcomFilter> filters = new ArrayList<>(Arrays.asList(new DYRcomFilter("category", "jackets", "hats")));
        // The category filter on widget 101 leaves four items.
        assertTrue(api.sendRecommendationsRequest("101", shoe, filters, slots));
        assertEquals(4, new JSONArray((String) take(results)).length());

        // The last two arguments give a page of two items, and the page starts at sku-4.
        assertTrue(api.sendRecommendationsRequest("101", shoe, false, slots, 2, 2));
        JSONArray page = new JSONArray((String) take(results));
        assertEquals("sku-4", page.getJSONObject(0).getString("sku"));
        assertEquals(2, page.length());

        // Excluding sku-2 and sku-3 leaves three items.
        assertTrue(api.sendRecommendationsRequest("101", shoe, new JSONArray().put("sku-2").put("sku-3"), slots));
        assertEquals(3, new JSONArray((String) take(results)).length());

        // An unknown widget still returns true and hands the callback null; a null page context
        // returns false.
        assertTrue(api.sendRecommendationsRequest("999", shoe, slots));
        assertEquals("null", take(results));
        assertFalse(api.sendRecommendationsRequest("101", null, slots));
    }

    @Test
    public void theCacheFlagDeliversTheStoredAnswerFirst() throws Exception {
        DYApi api = start("demo-section");
        DYPageContext home = new DYPageContext("HOMEPAGE", null);
        // With nothing stored yet there is a single answer, which the empty 300 ms poll confirms.
        api.sendRecommendationsRequest("101", home, true, slots);
        String first = (String) take(results);
        assertNull(results.poll(300, TimeUnit.MILLISECONDS));
        // Now the stored answer arrives first and the fresh one after it, and both equal the
        // first.
        api.sendRecommendationsRequest("101", home, true, slots);
        assertEquals(first, take(results));
        assertEquals(first, take(results));
    }

    @Test
    public void productActivityCountsTheScopesReports() throws Exception {
        DYApi api = start("demo-section");
        // A sku unique to this run keeps page views reported for other skus out of the count.
        String sku = "sku-" + System.nanoTime();
        api.trackPageView("Shoe", new DYPageContext("PRODUCT", new JSONArray().put(sku)));
        // The returned report is unused; the call comes before the activity query, which must then
        // count this view.
        DYTestSupport.report("pageView", api.getDYId(), 1);
        JSONArray cart = new JSONArray().put(sku).put("sku-none");
        // Each listed sku gets a count, 1 for the viewed one and 0 for "sku-none", and the list is
        // kept in sessionStorage under productCart.
        assertTrue(api.getProductActivityData(cart, null, "pageView", true, data -> results.add(String.valueOf(data))));
        JSONObject data = new JSONObject((String) take(results));
        assertEquals(1, data.getInt(sku));
        assertEquals(0, data.getInt("sku-none"));
        assertEquals(cart.toString(), com.weldevex.dyjshandler.DYJSStorageUtils.get("productCart", new String[]{"sessionStorage"}, null));
        // An empty list returns false; the callback here is null.
        assertFalse(api.getProductActivityData(new JSONArray(), null, "pageView", true, null));
    }
}
