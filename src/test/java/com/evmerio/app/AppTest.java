/*
 * Robolectric tests of what a plain launch sets up. Each test starts from Host.reset, launches the
 * manifest's launcher activity through Host, and reads the result back through Robolectric
 * shadows: the "notices" channel, the WebView's URL and colours, how window insets turn into
 * margins, the log when document-start scripts are unsupported, and a cookie flush on pause.
 */
package com.evmerio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Jobs 1-3: the launch, the bridge script on theme sites, and keeping the login. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Before
    public void setUp() throws Exception {
        // Drops the AppUpdate singleton and the requests and cookies of earlier tests. Without
        // this, a release stored by another test could make the launch finish and open the update
        // wall.
        Host.reset();
    }

    @Test
    public void launchShowsTheServerInsetsTheWebViewAndMakesTheChannel() throws Exception {
        MainActivity activity = (MainActivity) Host.launch().get();
        // Waits for the update check to end and runs what it posted. With no answer set, Host's
        // server answers the manifest with a 404, which leaves nothing required, so the activity
        // must still be running.
        Host.settle();
        assertFalse(activity.isFinishing());

        NotificationChannel channel = activity.getSystemService(NotificationManager.class)
                .getNotificationChannel("notices");
        assertEquals(activity.getString(R.string.notify_channel_name), channel.getName());
        assertEquals(activity.getString(R.string.notify_channel_description), channel.getDescription());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());

        WebView web = activity.getBridge().getWebView();
        assertEquals("https://app.example", shadowOf(web).getLastLoadedUrl());
        assertEquals(0xFF060606, shadowOf(web).getBackgroundColor());
        assertEquals(0xFF060606,
                ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());

        // Worked case: the bars give top 40 and bottom 30, and the keyboard gives bottom 300. The
        // expected margins are top 40 and bottom 300: the keyboard's height, not 30 and not the
        // sum 330.
        ViewCompat.dispatchApplyWindowInsets(web, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 40, 0, 30))
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300))
                .build());
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) web.getLayoutParams();
        assertEquals(40, margins.topMargin);
        assertEquals(300, margins.bottomMargin);
    }

    @Test
    public void withoutDocumentStartScriptsNothingIsAddedAndTheAppRuns() throws Exception {
        MainActivity activity = (MainActivity) Host.launch().get();
        // Robolectric reports this feature as unsupported, so the assertion pins the precondition.
        // The empty log under "The100App" then shows that the fallback path logs nothing.
        assertFalse(androidx.webkit.WebViewFeature.isFeatureSupported(
                androidx.webkit.WebViewFeature.DOCUMENT_START_SCRIPT));
        assertTrue(ShadowLog.getLogsForTag("The100App").isEmpty());
        assertEquals("https://app.example",
                shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
    }

    @Test
    public void cookiesAreFlushedWhenTheAppGoesToTheBackground() throws Exception {
        ActivityController<?> app = Host.launch();
        // Read after the launch, so flushes made while starting don't count; the pause must add
        // exactly one.
        int before = Host.Cookies.flushes;
        app.pause();
        assertEquals(before + 1, Host.Cookies.flushes);
    }
}
