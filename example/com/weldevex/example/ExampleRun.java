/*
 * A Robolectric test that starts an EdgeServer, publishes its HTTP and connector ports as the
 * system properties ExampleApp reads, launches ExampleActivity, and pumps the main looper until
 * the output shows both a page view and a widget line, failing after ten seconds.
 */
package com.weldevex.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.weldevex.stubs.EdgeServer;

import java.time.Duration;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Runs the example app under Robolectric against the edge server stand-in, started here. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ExampleRun {
    @BeforeClass
    public static void startEdgeServer() throws Exception {
        EdgeServer server = EdgeServer.start(0, 0);
        // These must be set in @BeforeClass, before any test creates the Application, because
        // ExampleApp.onCreate reads them only once.
        System.setProperty("dy.edge", "http://localhost:" + server.getHttpPort());
        System.setProperty("dy.connector.port", Integer.toString(server.getConnectorPort()));
    }

    @Test
    public void run() throws Exception {
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        TextView output = (TextView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Each pass checks the text, asserts the deadline has not passed, idles the main looper so
        // posted appends run, and then sleeps 10 ms; the loop ends once both "page view" and
        // "widget" appear.
        for (long end = System.currentTimeMillis() + 10000; !output.getText().toString().contains("page view") || !output.getText().toString().contains("widget"); Thread.sleep(10)) {
            Assert.assertTrue("the example printed: " + output.getText(), System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
