/*
 * Uses Host.launch without reset or settle, so an update check may still be running when the line
 * is printed. It asserts nothing, and an activity without a WebView prints "nothing".
 */
package com.evmerio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android does, from the manifest's launcher entry, with Robolectric as the host,
 * and prints what the screen shows. A run, not a test: `mvn test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Activity activity = Host.launch().get();
        WebView web = activity.findViewById(com.getcapacitor.android.R.id.webview);
        // "(finishing)" shows when the launched activity has already handed off, as UpdateTest
        // shows happening for a stored newer release.
        System.out.println("Screen: " + activity.getClass().getName()
                + (activity.isFinishing() ? " (finishing)" : "")
                + ", WebView on " + (web == null ? "nothing" : shadowOf(web).getLastLoadedUrl()));
    }
}
