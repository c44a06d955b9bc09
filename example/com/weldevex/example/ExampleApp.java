/*
 * Starts the SDK once per process from Application.onCreate, taking the edge server URL and
 * connector port from system properties, so a test can redirect them before the app is built, and
 * falling back to localhost values.
 */
package com.weldevex.example;

import android.app.Application;

import com.weldevex.dyapi.DYApi;
import com.weldevex.engine.DYCustomSettings;

/**
 * The example app: starts the SDK once, in onCreate, with settings that point at the edge server
 * named by the system properties dy.edge and dy.connector.port (the stand-in on this machine).
 */
public class ExampleApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        DYCustomSettings settings = new DYCustomSettings()
                .setServerURL(System.getProperty("dy.edge", "http://localhost:8080"))
                .setMobileConnector("localhost", Integer.getInteger("dy.connector.port", 8081));
        DYApi.setContextAndSecret(this, "demo-section", settings, null);
    }
}
