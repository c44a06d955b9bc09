/*
 * Shows one TextView and registers a DYApi listener; when the listener is called with the
 * section's state, it prints that state and the user's DYId, reads the smart variable "discount"
 * with 0 as the fallback, reports a product page view, and asks widget "101" for recommendations
 * using the same page context. Every result line goes through print, which can be called from any
 * thread.
 */
package com.weldevex.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.weldevex.dyapi.DYApi;
import com.weldevex.dyapi.DYApiResults.DYTrackResult;
import com.weldevex.engine.DYPageContext;
import com.weldevex.state.DYExperimentsState;

import org.json.JSONArray;

/**
 * The example screen: once the section is ready it reports a page view, reads a smart variable,
 * asks for recommendations, and prints what came back.
 */
public class ExampleActivity extends Activity {
    private TextView mOutput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mOutput = new TextView(this);
        setContentView(mOutput);
        final DYApi api = DYApi.getInstance();
        // Everything in this body waits until DYApi calls the listener with a state, so no request
        // is made before the section has been handled.
        api.setListener((DYExperimentsState state) -> {
            print("section: " + state + ", user " + api.getDYId());
            print("discount: " + api.getSmartVariable("discount", 0));
            DYPageContext product = new DYPageContext("PRODUCT", new JSONArray().put("sku-1"));
            api.trackPageView("Trail shoe", product, new DYTrackResult() {
                @Override
                public void onEnd(String message) {
                    print("page view: " + message);
                }
            });
            api.sendRecommendationsRequest("101", product, (widgetId, slots) -> print("widget " + widgetId + ": " + slots));
        });
    }

    private void print(final String line) {
        System.out.println("example> " + line);
        // TextView changes must run on the UI thread and the SDK callbacks need not, so the append
        // is posted there, while the log line is written at once.
        runOnUiThread(() -> mOutput.append(line + "\n"));
    }
}
