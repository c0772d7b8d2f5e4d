/*
 * Tests how crashes are captured and reported on the next start. start() launches the app and
 * reports a finished page so that the app knows where it is. renderer() reports a WebView process
 * death, pending() reads the stored report from the "crash-reports" preferences, and posts() and
 * crashlytics() read what reached Host's server and the Crashlytics log. Order matters: a crash
 * first stores a report, and a later Host.launch in the same test acts as the next start that
 * sends it.
 */
package com.evmerio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Jobs 9-10: crash capture, and the report sent on the next start. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportsTest {

    /** Capacitor drops session cookies at start, as a restarted process has none: the login lasts. */
    private static final String LASTING = "Expires=Fri, 31 Dec 2100 23:59:59 GMT";

    /**
     * A one-element array, so the lambda in setUp can write to it. The assertSame check shows that
     * the app's handler passes on the very same Throwable to the handler that was set before
     * launch.
     */
    private final Throwable[] handedOn = {null};

    @Before
    public void setUp() throws Exception {
        Host.reset();
        // The handler that was there before the app: it must still get the crash.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn[0] = error);
    }

    /** Starts the app and has its WebView finish loading [url]. */
    private static WebView start(String url) throws Exception {
        WebView web = ((MainActivity) Host.launch().get()).getBridge().getWebView();
        Host.settle();
        web.loadUrl(url);
        // Robolectric never calls the WebView's client by itself, so the test calls
        // onPageFinished. The "key page=/a" log in the renderer test shows that this is when the
        // app notes the page.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        return web;
    }

    private static JSONObject pending() throws Exception {
        String report = Host.app().getSharedPreferences("crash-reports", Context.MODE_PRIVATE)
                .getString("pending", null);
        // Null when no report is stored.
        return report == null ? null : new JSONObject(report);
    }

    private static void renderer(WebView web, boolean crashed) {
        // didCrash true gives the detail "the page crashed"; false gives "killed by Android
        // (memory)", as the renderer test checks.
        shadowOf(web).getWebViewClient().onRenderProcessGone(web, new RenderProcessGoneDetail() {
            @Override
            public boolean didCrash() { return crashed; }

            @Override
            public int rendererPriorityAtExit() { return 0; }
        });
    }

    private static List<String> crashlytics() {
        return ShadowLog.getLogsForTag("Crashlytics").stream()
                .map(log -> log.msg + (log.throwable == null ? "" : " " + log.throwable))
                .collect(Collectors.toList());
    }

    private static List<Host.Request> posts() {
        // Keeps only POSTs, so the GET for the update manifest that each launch makes is not
        // counted.
        return Host.requests.stream().filter(r -> r.method().equals("POST")).collect(Collectors.toList());
    }

    @Test
    public void anUncaughtExceptionIsNotedAndHandedOn() throws Exception {
        start("https://app.example/themes/dark?x=1");
        int flushes = Host.Cookies.flushes;
        RuntimeException error = new RuntimeException("outer", new IllegalStateException("bad"));
        // The default handler is now the one the app installed at launch, which wraps the handler
        // set in setUp.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), error);

        assertSame(error, handedOn[0]);
        assertEquals(flushes + 1, Host.Cookies.flushes);
        JSONObject report = pending();
        assertEquals("crash", report.getString("kind"));
        // The detail names the innermost cause, not the outer "outer" exception, followed by its
        // first stack frame as class.method:line.
        assertEquals("java.lang.IllegalStateException: bad at " + getClass().getName()
                + ".anUncaughtExceptionIsNotedAndHandedOn:" + error.getCause().getStackTrace()[0].getLineNumber(),
                report.getString("detail"));
        assertEquals("/themes/dark", report.getString("page"));
        assertEquals("https://app.example", report.getString("origin"));
        assertEquals("1.0.8 (d951450)", report.getString("version"));
        assertFalse(report.getString("device").isBlank());
    }

    @Test
    public void aRendererDeathIsNotedWithThePageOnScreenOrTheLastLoaded() throws Exception {
        WebView web = start("https://app.example/a");
        assertTrue(crashlytics().contains("key page=/a"));

        // /b is loaded but never finished, and the report still names /b. After a load on another
        // origin, the report falls back to /a, the last page finished on the app's origin.
        web.loadUrl("https://app.example/b");
        renderer(web, true);
        JSONObject report = pending();
        assertEquals("webview", report.getString("kind"));
        assertEquals("the page crashed", report.getString("detail"));
        assertEquals("/b", report.getString("page"));
        assertEquals("https://app.example", report.getString("origin"));

        web.loadUrl("https://elsewhere.example/c");
        renderer(web, false);
        report = pending();
        assertEquals("killed by Android (memory)", report.getString("detail"));
        assertEquals("/a", report.getString("page"));
        assertEquals("https://app.example", report.getString("origin"));
    }

    @Test
    public void theReportIsPostedOnceOnTheNextStartToTheSiteItCameFrom() throws Exception {
        // themes.app.example is a subdomain, so it counts as the app's site: the report is posted
        // there, carrying that site's cookie.
        renderer(start("https://themes.app.example/x"), true);
        CookieManager.getInstance().setCookie("https://themes.app.example", "sid=abc; " + LASTING);

        // A second launch in the same process acts as the next start. settle waits for the
        // "crash-report" thread, so the POST is already recorded.
        Host.launch();
        Host.settle();
        assertEquals(1, posts().size());
        Host.Request post = posts().get(0);
        assertEquals("https://themes.app.example/api/app/crash", post.url());
        assertEquals("application/json", post.headers().getFirst("Content-Type"));
        assertEquals("sid=abc", post.headers().getFirst("Cookie"));
        assertEquals("webview", new JSONObject(post.body()).getString("kind"));
        // Sending the report also records a non-fatal WebViewGone, with the detail and the page,
        // in Crashlytics.
        assertTrue(crashlytics().toString(), crashlytics().contains(
                "non-fatal com.evmerio.app.CrashReports$WebViewGone: WebView page process gone: the page crashed on /x"));

        // A third start posts nothing more, so a report is sent only once.
        Host.launch();
        Host.settle();
        assertEquals(1, posts().size());
    }

    @Test
    public void aLookAlikeOriginIsNotATarget() throws Exception {
        start("https://myapp.example/y");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new Error("x"));
        CookieManager.getInstance().setCookie("https://app.example", "sid=ours; " + LASTING);

        Host.launch();
        Host.settle();
        Host.Request post = posts().get(0);
        assertEquals("https://app.example/api/app/crash", post.url());
        assertEquals("sid=ours", post.headers().getFirst("Cookie"));
    }
}
