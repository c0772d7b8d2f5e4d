package com.evmerio.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.WebViewListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Records two kinds of death and reports them on the next launch:
 *
 *  1. An uncaught Java exception — via the default uncaught-exception handler.
 *  2. The WebView's renderer process going away (crash or killed for memory).
 *
 * The report is posted to the server's /api/app/crash; renderer deaths are
 * also recorded in Crashlytics as non-fatals.
 */
final class CrashReports {

    private CrashReports() {}

    private static final String PREFS = "crash-reports";
    private static final String PENDING = "pending";

    /** Install the handlers. Call once, after the Capacitor [bridge] exists. */
    static void install(Context context, Bridge bridge) {
        // The application context is used so the handlers do not hold this activity.
        final Context app = context.getApplicationContext();
        // A report saved by the previous run is sent now; no network call is
        // made from the uncaught-exception handler (the process is dying).
        sendPending(app, bridge == null ? null : bridge.getConfig().getServerUrl());
        if (bridge == null) return;

        // The previous handler is captured so it can be chained. The default handling then still
        // runs and ends the process.
        final Thread.UncaughtExceptionHandler prior = Thread.getDefaultUncaughtExceptionHandler();
        // Single-element arrays let the handler and listener below update values that the lambdas
        // capture as effectively final.
        final String[] page = {"(none)"};
        final String[] origin = {null};

        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            try {
                // Cookies are flushed before the process dies, so the login outlives the crash.
                CookieManager.getInstance().flush();
                note(app, "crash", describe(error), page[0], origin[0]);
            } catch (Throwable ignore) {
                // Last-ditch — must never mask the original crash.
            }
            // The prior handler is called outside the try, so a failure while noting cannot stop
            // it.
            if (prior != null) prior.uncaughtException(thread, error);
        });

        bridge.addWebViewListener(new WebViewListener() {
            @Override
            public void onPageLoaded(WebView view) {
                page[0] = page(view);
                origin[0] = origin(view);
                FirebaseCrashlytics.getInstance().setCustomKey("page", page[0]);
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // didCrash is read only on API 26+. Anywhere else the death is reported as a
                // memory kill.
                boolean crashed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && detail != null && detail.didCrash();
                String url = origin(view);
                // The origin of the last loaded page is preferred. The view's current URL is used
                // only when no page has loaded yet.
                String saved = origin[0] == null ? url : origin[0];
                // The view's path is used only while it still shows the saved origin. Otherwise
                // the path of the last loaded page is used.
                String onScreen = (saved != null && saved.equals(url)) ? page(view) : page[0];
                note(app,
                        "webview",
                        crashed ? "the page crashed" : "killed by Android (memory)",
                        onScreen,
                        saved);
                // Cookies are flushed here as well, before returning.
                CookieManager.getInstance().flush();
                return false;
            }
        });
    }

    /** A WebView page-process death, recorded in Crashlytics as a non-fatal. */
    static final class WebViewGone extends RuntimeException {
        WebViewGone(String detail) { super("WebView page process gone: " + detail); }
    }

    /**
     * Only one report is pending at a time: a later note overwrites an earlier unsent one.
     */
    private static void note(Context app, String kind, String detail, String page, String origin) {
        try {
            JSONObject report = new JSONObject()
                    .put("app", app.getPackageName())
                    .put("version", BuildConfig.VERSION_NAME)
                    .put("kind", kind)
                    .put("detail", detail)
                    .put("page", page)
                    .put("device", Build.MANUFACTURER + " " + Build.MODEL)
                    .put("android", Build.VERSION.RELEASE)
                    .put("at", System.currentTimeMillis())
                    .put("origin", origin == null ? "" : origin);
            // .commit() so it's on disk before the process dies.
            app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putString(PENDING, report.toString())
                    .commit();
        } catch (Exception ignore) {
            // We are crashing — a failed note must never throw.
        }
    }

    private static void sendPending(Context app, String base) {
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Nothing was saved by the previous run.
        String pending = prefs.getString(PENDING, null);
        if (pending == null) return;
        // Clear first so a report is sent only once.
        prefs.edit().remove(PENDING).apply();

        // Renderer deaths also go to Crashlytics, as "reason on /page".
        try {
            // If parsing fails, only the Crashlytics step is skipped. The raw text is still posted
            // below.
            JSONObject report = new JSONObject(pending);
            if ("webview".equals(report.optString("kind"))) {
                FirebaseCrashlytics.getInstance().recordException(
                        new WebViewGone(report.optString("detail") + " on " + report.optString("page")));
            }
        } catch (Exception ignore) {
            // A report that cannot be parsed is not worth a crash.
        }

        // Without a server URL the report, already cleared above, is not posted.
        if (base == null) return;
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        // Post to the recorded page origin when it is the server's own host or a subdomain.
        try {
            String origin = new JSONObject(pending).optString("origin");
            if (onOurSite(origin, base)) base = origin;
        } catch (Exception ignore) {
            // No usable origin recorded — the server URL is used.
        }
        // The cookie is taken for the actual target, so the post carries that site's session.
        String cookie = CookieManager.getInstance().getCookie(base);
        String endpoint = base;
        // The network call runs off the calling thread.
        new Thread(() -> post(endpoint + "/api/app/crash", pending, cookie), "crash-report").start();
    }

    private static void post(String endpoint, String body, String cookie) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(endpoint).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            if (cookie != null) conn.setRequestProperty("Cookie", cookie);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // Reading the response code sends the request. The status itself is not used, and
            // nothing is retried.
            conn.getResponseCode();
        } catch (Exception ignore) {
            // Offline or server unavailable: the report is dropped.
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** Exception class + message + where it was thrown, one line, for the root cause. */
    private static String describe(Throwable error) {
        Throwable root = error;
        // Walks to the innermost cause, stopping where a throwable is its own cause.
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        StackTraceElement[] trace = root.getStackTrace();
        // Only the top frame is kept. An empty trace leaves out the " at ..." part, for example
        // "java.lang.IllegalStateException: bad at a.B.c:12".
        String where = (trace != null && trace.length > 0)
                ? " at " + trace[0].getClassName() + "." + trace[0].getMethodName() + ":" + trace[0].getLineNumber()
                : "";
        return root.getClass().getName() + (root.getMessage() != null ? ": " + root.getMessage() : "") + where;
    }

    /** https origin of the shown page, or null. */
    private static String origin(WebView view) {
        String url = view == null ? null : view.getUrl();
        if (url == null) return null;
        Uri u = Uri.parse(url);
        // The scheme is always rewritten to https, and the path and port are dropped.
        return u.getHost() == null ? null : "https://" + u.getHost();
    }

    /** Whether the recorded origin is this build's own server or a subdomain. */
    private static boolean onOurSite(String origin, String base) {
        if (origin == null || !origin.startsWith("https://")) return false;
        String host = Uri.parse(origin).getHost();
        String ours = Uri.parse(base).getHost();
        // The leading dot stops look-alike hosts: with base host "host.test", "app.host.test"
        // matches but "myhost.test" does not.
        return host != null && ours != null && (host.equals(ours) || host.endsWith("." + ours));
    }

    private static String page(WebView view) {
        String url = view == null ? null : view.getUrl();
        if (url == null) return "(none)";
        String path = Uri.parse(url).getPath();
        // An empty path becomes "/".
        return (path == null || path.isEmpty()) ? "/" : path;
    }
}
