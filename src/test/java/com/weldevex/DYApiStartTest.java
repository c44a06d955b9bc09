/*
 * Robolectric tests of starting the SDK, where DYApi.setContextAndSecret loads a section and
 * reports its state to a listener that resultTo turns into queue entries. They cover a repeated
 * start, a switch to another secret, a failed load with and without cached data, the user id,
 * developer logs, a late listener and the section's script. DYTestSupport.newProcess is called
 * first wherever a test needs a fresh start.
 */
package com.weldevex;

import static com.weldevex.DYTestSupport.app;
import static com.weldevex.DYTestSupport.resultTo;
import static com.weldevex.DYTestSupport.settings;
import static com.weldevex.DYTestSupport.start;
import static com.weldevex.DYTestSupport.take;
import static com.weldevex.DYTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.weldevex.dyapi.DYApi;
import com.weldevex.dyapi.DYApiResults.DYStringParamHandler;
import com.weldevex.dyjshandler.DYJSStorageUtils;
import com.weldevex.engine.DYCustomSettings;
import com.weldevex.engine.DYEngine;
import com.weldevex.state.DYExperimentsState;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DYApiStartTest {
    /**
     * Storage area list that makes DYJSStorageUtils read and write localStorage.
     */
    private static final String[] LOCAL = {"localStorage"};

    @Test
    public void startLoadsTheSectionAndSwitchesOnlyToAnotherSecret() throws Exception {
        DYTestSupport.newProcess();
        BlockingQueue<DYExperimentsState> results = new LinkedBlockingQueue<>();
        DYApi api = DYApi.setContextAndSecret(app(), "demo-section", settings(), resultTo(results));
        assertEquals(DYExperimentsState.DY_READY_AND_UPDATED, take(results));
        assertNotNull(api.getSmartObjectData("promo"));
        assertEquals("demo-section", DYEngine.getSecret(app()));

        // Starting again with the same secret brings no new state within 300 ms.
        DYApi.setContextAndSecret(app(), "demo-section", resultTo(results));
        assertNull(results.poll(300, TimeUnit.MILLISECONDS));

        // Written under the old section so the switch can be shown to clear it.
        DYJSStorageUtils.set("oldSectionKey", "x", LOCAL);
        // Switching secrets returns the same DYApi instance; the evaluator set right after the
        // switch call is still stored once the new section is ready, while the key written before
        // the switch is gone.
        assertEquals(api, DYApi.setContextAndSecret(app(), "other-section", resultTo(results)));
        assertTrue(api.setEvaluator("evalAfterSwitch", new JSONArray().put("new"), true));
        assertEquals(DYExperimentsState.DY_READY_AND_UPDATED, take(results));
        // Exactly one ready state follows the switch.
        assertNull(results.poll(300, TimeUnit.MILLISECONDS));
        assertNull(DYJSStorageUtils.get("oldSectionKey", LOCAL, null));
        assertEquals("[\"new\"]", DYJSStorageUtils.get("evaluator_evalAfterSwitch", LOCAL, null));
        assertEquals("other-section", DYEngine.getSecret(app()));
    }

    @Test
    public void aFailedLoadReportsTheCachedSectionOrNothing() throws Exception {
        // A normal start first leaves demo-section cached for the failed load below.
        start("demo-section");
        // Loads through these settings cannot reach the test server.
        DYCustomSettings down = new DYCustomSettings().setServerURL("http://localhost:1");
        BlockingQueue<DYExperimentsState> results = new LinkedBlockingQueue<>();

        DYTestSupport.newProcess();
        DYApi api = DYApi.setContextAndSecret(app(), "demo-section", down, resultTo(results));
        assertEquals(DYExperimentsState.DY_READY_LOCAL_CACHE, take(results));
        assertNotNull(api.getSmartObjectData("banner"));

        DYTestSupport.newProcess();
        // With no cached data for this secret, the start reports DY_NOT_READY once and serves no
        // objects.
        api = DYApi.setContextAndSecret(app(), "unknown-section", settings(), resultTo(results));
        assertEquals(DYExperimentsState.DY_NOT_READY, take(results));
        assertNull(results.poll(300, TimeUnit.MILLISECONDS));
        assertNull(api.getSmartObjectData("banner"));
    }

    @Test
    public void theUserIdIsCreatedOnceAndKept() throws Exception {
        DYApi api = start("demo-section");
        String id = api.getDYId();
        assertNotNull(id);
        BlockingQueue<String> ids = new LinkedBlockingQueue<>();
        api.getDYId(new DYStringParamHandler() {
            @Override
            public void onEnd(String result) {
                ids.add(result);
            }
        });
        assertEquals(id, take(ids));
        // A second start on the same secret keeps the id.
        assertEquals(id, start("demo-section").getDYId());
    }

    @Test
    public void developerLogsShowOnlyWhileEnabled() throws Exception {
        DYApi api = start("demo-section");
        api.enableDeveloperLogs(true);
        api.getSmartVariable("discount", 0);
        // ShadowLog.clear separates the enabled half from the disabled half, so the empty check
        // sees only logs from the second call.
        assertTrue(ShadowLog.getLogsForTag("DYDeveloper").size() > 0);
        ShadowLog.clear();
        api.enableDeveloperLogs(false);
        api.getSmartVariable("discount", 0);
        assertTrue(ShadowLog.getLogsForTag("DYDeveloper").isEmpty());
    }

    @Test
    public void theListenerIsToldTheSectionIsReady() throws Exception {
        DYApi api = start("demo-section");
        BlockingQueue<DYExperimentsState> states = new LinkedBlockingQueue<>();
        // A listener set after the section is ready is told the current state at once.
        api.setListener(states::add);
        assertEquals(DYExperimentsState.DY_READY_AND_UPDATED, take(states));
    }

    @Test
    public void theSectionScriptWritesStorageAtOnceAndFromTimersNotCleared() throws Exception {
        // Values left by earlier runs are removed so each assert reflects this start.
        for (String key : new String[]{"dyScriptRan", "dyScriptTimer", "dyScriptCleared"}) {
            DYJSStorageUtils.remove(key, LOCAL, null);
        }
        start("demo-section");
        // Once the timer's key is set, the key the script writes at once must be there too, and
        // the cleared timer's key must not read "fired".
        waitUntil(() -> "fired".equals(DYJSStorageUtils.get("dyScriptTimer", LOCAL, null)));
        assertEquals("yes", DYJSStorageUtils.get("dyScriptRan", LOCAL, null));
        assertFalse("fired".equals(DYJSStorageUtils.get("dyScriptCleared", LOCAL, null)));
    }
}
