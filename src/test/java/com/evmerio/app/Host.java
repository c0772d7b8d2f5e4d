/*
 * Test harness shared by all the test classes. reset brings state back to empty, launch starts the
 * launcher activity, and settle waits for the app's background threads and then drains the main
 * looper. Every https connection the app opens goes to one local HttpServer: it records each
 * request in requests and answers from answers, keyed by path. The @Implements classes are
 * Robolectric shadows; the static counter and the cookie manager in Cookies live across tests, so
 * reset zeroes them.
 */
package com.evmerio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.shadows.ShadowWebView;

/**
 * What a device and the network give the app, here under Robolectric: the start from the
 * manifest's launcher entry, the WebView pieces that Robolectric lacks, and a local server on
 * 127.0.0.1 that every https URL the app opens is routed to.
 */
final class Host {

    /** A request that reached the local server, with the https URL the app opened. */
    record Request(String url, String method, String body, Headers headers) {}

    /** Status and body that the server answers for a path; other paths get a 404. */
    static final Map<String, Object[]> answers = new ConcurrentHashMap<>();
    /**
     * Written by the server's threads and read by the test thread, so it is a copy-on-write list.
     */
    static final List<Request> requests = new CopyOnWriteArrayList<>();

    /**
     * Started once and kept for the whole JVM, because URL.setURLStreamHandlerFactory may be
     * called only once and throws an Error on a second call.
     */
    private static HttpServer server;

    private Host() {}

    /**
     * Fresh state for a test: an earlier test's app threads ended, no answers or requests, no
     * cookies, and a new AppUpdate.
     */
    static void reset() throws Exception {
        // Settling first stops a thread left over from an earlier test from adding requests or
        // answers after they are cleared.
        settle();
        serve();
        answers.clear();
        requests.clear();
        Cookies.flushes = 0;
        Cookies.manager.removeAllCookie();
        // Clears the static field by reflection, so the next AppUpdate.get builds a new instance.
        // Preferences are left alone, so a release stored earlier in the same test is read again,
        // which UpdateTest relies on.
        Field instance = AppUpdate.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static Application app() { return RuntimeEnvironment.getApplication(); }

    /** Starts the activity that the manifest names as the launcher, as Android does. */
    static ActivityController<? extends Activity> launch() throws Exception {
        // Gives the app a WebView package name and version to read; it is set again on every
        // launch.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.39";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // The intent comes from the manifest's launcher entry; if the manifest has none, the
        // intent is null and the next line throws.
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start, postCreate, resume and visible, so checks that run on resume
        // have already started.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * Waits for the app's own background threads (the update check and the crash post) to end,
     * then runs what they posted to the main thread.
     */
    static void settle() throws Exception {
        // Matches the threads by name only: a thread the app names otherwise is not waited for,
        // and settle then just drains the looper.
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t ->
                t.getName().equals("update-check") || t.getName().equals("crash-report")));
    }

    static void await(BooleanSupplier done) throws Exception {
        // Polls every 5 ms and fails with "timed out" after 10 s; only after that does idle run
        // the tasks posted to the main thread.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(5)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static synchronized void serve() throws IOException {
        if (server != null) return;
        // Port 0 lets the system pick a free port, which is then read back into local.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The X-Url header, added by the stream handler below, holds the https URL the app
            // asked for; the path of the local request picks the answer.
            requests.add(new Request(exchange.getRequestHeaders().getFirst("X-Url"),
                    exchange.getRequestMethod(), body, exchange.getRequestHeaders()));
            Object[] answer = answers.getOrDefault(exchange.getRequestURI().getPath(), new Object[] {404, ""});
            byte[] out = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
            // For HttpServer, a length of -1 means no body, while 0 would mean chunked, so an
            // empty answer is sent with -1.
            exchange.sendResponseHeaders((Integer) answer[0], out.length == 0 ? -1 : out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        String local = "http://127.0.0.1:" + server.getAddress().getPort();
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                URLConnection c = new URL(local + url.getFile()).openConnection();
                c.setRequestProperty("X-Url", url.toString());
                return c;
            }
        });
    }

    /** Robolectric has no ServiceWorkerController, which Capacitor's bridge sets up. */
    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // Returns null settings and ignores the client, which is all the bridge's setup needs
            // here.
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /** Robolectric's WebView, but its pages finish loading (100%), as Capacitor's client asks. */
    @Implements(WebView.class)
    public static class WebViews extends ShadowWebView {
        /**
         * Always 100, so any load counts as complete.
         */
        @Implementation
        protected int getProgress() { return 100; }
    }

    /** Robolectric's cookie store, counting the flushes that Robolectric leaves out. */
    @Implements(CookieManager.class)
    public static class Cookies extends ShadowCookieManager {
        static int flushes;
        /**
         * One manager for every call and every test; each flush only adds one to the counter.
         */
        static final RoboCookieManager manager = new RoboCookieManager() {
            @Override
            public void flush() { flushes++; }
        };

        @Implementation
        protected static CookieManager getInstance() { return manager; }
    }
}
