/*
 * Tests the update flow, with the installed versionCode at 8. check() answers the manifest path on
 * Host's server, runs AppUpdate.check and waits for onDone. The screen helpers start
 * UpdateActivity over a stored release of 9, read the state its page was given (pushed), and call
 * the page's Updater object (page). install() registers intent filters, so that with
 * checkActivities on only matching apps can be started.
 */
package com.evmerio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs 4-8: the update check, the forced-update wall, the update screen and its buttons. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    private static final String MANIFEST = "/apks/app-staging.json";
    private static final String APK = "https://updates.example/apks/app-staging-9.apk";

    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    private static String release(int versionCode, String url) throws Exception {
        // Builds a manifest for the given version: versionName "1.0.N (abc1234)", a size of 12 ×
        // 1024 × 1024 bytes and seven notes.
        return new JSONObject().put("versionCode", versionCode).put("versionName", "1.0." + versionCode + " (abc1234)")
                .put("url", url).put("size", 12_582_912)
                .put("notes", new JSONArray().put("1").put("2").put("3").put("4").put("5").put("6").put("7"))
                .toString();
    }

    private static AppUpdate check(int status, String body) throws Exception {
        Host.answers.put(MANIFEST, new Object[] {status, body});
        AppUpdate updater = AppUpdate.get(Host.app());
        boolean[] done = {false};
        // onDone must run on every outcome, including 404s and bad bodies, or the assertion below
        // fails.
        updater.check(() -> done[0] = true);
        Host.settle();
        assertTrue("onDone runs", done[0]);
        return updater;
    }

    private static String stored() {
        return Host.app().getSharedPreferences("app-update", Context.MODE_PRIVATE).getString("release", null);
    }

    @Test
    public void aNewerReleaseIsRequiredAndStoredForTheNextStart() throws Exception {
        AppUpdate updater = check(200, release(9, APK));
        assertTrue(updater.required());
        // Seven notes were sent and six are kept.
        assertEquals(6, updater.release().notes.size());
        assertEquals(12_582_912, updater.release().size);
        Host.Request request = Host.requests.get(0);
        // The query "?t=" is added to the manifest URL, and the User-Agent carries versionCode 8.
        assertTrue(request.url(), request.url().startsWith("https://updates.example" + MANIFEST + "?t="));
        assertEquals("The100App/8", request.headers().getFirst("User-Agent"));

        // reset drops the AppUpdate instance but not the preferences, so the new instance rereads
        // the stored release and is still required.
        Host.reset();
        assertTrue(AppUpdate.get(Host.app()).required());
        assertEquals(APK, AppUpdate.get(Host.app()).release().url);
    }

    @Test
    public void anEqualOrOlderReleaseOrA404ClearsIt() throws Exception {
        // Each round first stores 9, then answers 8 (equal to the installed version), 7 (older) or
        // a 404. Each of the three clears both the requirement and the stored JSON.
        for (Object[] answer : new Object[][] {{200, release(8, APK)}, {200, release(7, APK)}, {404, ""}}) {
            check(200, release(9, APK));
            AppUpdate updater = check((Integer) answer[0], (String) answer[1]);
            assertFalse(updater.required());
            assertNull(stored());
        }
    }

    @Test
    public void otherAnswersLeaveTheStoredReleaseAsItWas() throws Exception {
        // Adds a 70,000-character field, making this body far larger than the others while keeping
        // it valid JSON.
        String big = release(10, APK).replace("\"size\"", "\"pad\":\"" + "x".repeat(70_000) + "\",\"size\"");
        // A 500, broken JSON, an http URL and an oversized body: each is ignored, and the stored
        // release of 9 stays byte for byte.
        String[][] answers = {{"500", release(10, APK)}, {"200", "{not json"},
                {"200", release(10, "http://updates.example/app.apk")}, {"200", big}};
        check(200, release(9, APK));
        for (String[] answer : answers) {
            AppUpdate updater = check(Integer.parseInt(answer[0]), answer[1]);
            assertEquals(9, updater.release().versionCode);
            assertEquals(release(9, APK), stored());
        }
    }

    @Test
    public void aStoredNewerReleaseWallsTheAppAtStart() throws Exception {
        check(200, release(9, APK));
        Host.reset();
        // Answers 9 again, so the resume check agrees with what is stored and doesn't clear it.
        Host.answers.put(MANIFEST, new Object[] {200, release(9, APK)});
        Activity main = Host.launch().get();
        // The stored release alone makes MainActivity finish and open UpdateActivity at launch.
        assertTrue(main.isFinishing());
        assertEquals(UpdateActivity.class.getName(), opened(main));
    }

    @Test
    public void aCheckOnResumeThatFindsAReleaseOpensTheWall() throws Exception {
        Host.answers.put(MANIFEST, new Object[] {200, release(9, APK)});
        Activity main = Host.launch().get();
        // Nothing is stored at start; the check run on resume finds 9, and what it posts to the
        // main thread opens the wall.
        Host.settle();
        assertTrue(main.isFinishing());
        assertEquals(UpdateActivity.class.getName(), opened(main));
    }

    @Test
    public void theWallLiftsWhenNothingIsRequiredAndBackDoesNothing() throws Exception {
        // With nothing required, UpdateActivity finishes at once and opens MainActivity.
        UpdateActivity lifted = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        assertTrue(lifted.isFinishing());
        assertEquals(MainActivity.class.getName(), opened(lifted));

        UpdateActivity wall = updateScreen().get();
        // Back is consumed, so the wall stays open.
        wall.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(wall.isFinishing());
    }

    private static ActivityController<UpdateActivity> updateScreen() throws Exception {
        check(200, release(9, APK));
        ActivityController<UpdateActivity> screen = Robolectric.buildActivity(UpdateActivity.class).setup();
        Host.settle();
        assertEquals("file:///android_asset/update/index.html", shadowOf(web(screen.get())).getLastLoadedUrl());
        // Robolectric never finishes the page, so this call is what makes the activity push its
        // state.
        pageFinished(screen.get());
        return screen;
    }

    private static void pageFinished(Activity activity) {
        WebView web = web(activity);
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
    }

    /** The activity that [activity] started next. */
    private static String opened(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static WebView web(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The state last pushed to the page's window.onUpdateState. */
    private static JSONObject pushed(Activity activity) throws Exception {
        String script = shadowOf(web(activity)).getLastEvaluatedJavascript();
        // +14 lands on the opening quote, and length - 1 drops the closing ")", so the script must
        // end right after the quoted string. For example, onUpdateState("{\"started\":false}")
        // leaves the quoted string, which the JSONArray parses back into plain JSON.
        String quoted = script.substring(script.indexOf("onUpdateState(\"") + 14, script.length() - 1);
        return new JSONObject(new JSONArray("[" + quoted + "]").getString(0));
    }

    /** Calls the page's JavaScript object Updater. */
    private static Object page(Activity activity, String method) throws Exception {
        // Found by reflection and made accessible, so the test can call the methods whatever their
        // visibility. settle afterwards lets work that a call started finish first.
        Object updater = shadowOf(web(activity)).getJavascriptInterface("Updater");
        Method m = updater.getClass().getDeclaredMethod(method);
        m.setAccessible(true);
        Object result = m.invoke(updater);
        Host.settle();
        return result;
    }

    /** Installs an app in [pkg] whose activity handles [action] on https links (or on none). */
    private static void install(String pkg, String action, boolean https) {
        // With checkActivities on, startActivity throws when no installed activity matches the
        // intent, as it would on a device; otherwise Robolectric records any intent.
        shadowOf(Host.app()).checkActivities(true);
        ComponentName activity = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        // VIEW_DOWNLOADS carries no data, so its filter has no scheme.
        if (https) filter.addDataScheme("https");
        shadowOf(Host.app().getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(Host.app().getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    @Test
    public void thePageGetsTheStateAndUpdateHandsTheApkToChrome() throws Exception {
        install("com.android.chrome", Intent.ACTION_VIEW, true);
        ActivityController<UpdateActivity> screen = updateScreen();
        JSONObject state = pushed(screen.get());
        assertEquals("1.0.8", state.getString("current"));
        assertEquals("1.0.9", state.getString("latest"));
        assertEquals(12_582_912, state.getLong("size"));
        assertEquals(6, state.getJSONArray("notes").length());
        assertFalse(state.getBoolean("started"));
        // The page's state() returns the same JSON that was pushed.
        assertEquals(state.toString(), page(screen.get(), "state"));

        page(screen.get(), "update");
        Intent view = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(APK, view.getDataString());
        assertEquals("com.android.chrome", view.getPackage());
        assertTrue(pushed(screen.get()).getBoolean("started"));

        // Leaving for the browser and coming back sets "returned". After recreate, both "started"
        // and "returned" are still true in the state pushed to the new page.
        screen.pause().stop().restart().start().resume();
        Host.settle();
        assertTrue(pushed(screen.get()).getBoolean("returned"));
        screen.recreate();
        Host.settle();
        pageFinished(screen.get());
        state = pushed(screen.get());
        assertTrue(state.getBoolean("started"));
        assertTrue(state.getBoolean("returned"));
    }

    @Test
    public void withoutChromeAnyBrowserGetsTheApkElseTheStateStays() throws Exception {
        ActivityController<UpdateActivity> screen = updateScreen();
        // With no browser installed, "update" starts nothing and "started" stays false.
        shadowOf(Host.app()).checkActivities(true);
        page(screen.get(), "update");
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
        assertFalse(pushed(screen.get()).getBoolean("started"));

        install("org.browser", Intent.ACTION_VIEW, true);
        page(screen.get(), "update");
        Intent view = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(APK, view.getDataString());
        // No package is set when Chrome is absent, so any browser may take the link.
        assertNull(view.getPackage());
        assertTrue(pushed(screen.get()).getBoolean("started"));
    }

    @Test
    public void downloadsOpensTheListElseHandsTheLinkOffAgain() throws Exception {
        install("org.browser", Intent.ACTION_VIEW, true);
        ActivityController<UpdateActivity> screen = updateScreen();
        // With no downloads viewer installed, "downloads" hands the APK link out again; once a
        // VIEW_DOWNLOADS handler exists, that is opened instead.
        page(screen.get(), "downloads");
        assertEquals(APK, shadowOf(screen.get()).getNextStartedActivity().getDataString());

        install("com.android.providers.downloads.ui", "android.intent.action.VIEW_DOWNLOADS", false);
        page(screen.get(), "downloads");
        assertEquals("android.intent.action.VIEW_DOWNLOADS",
                shadowOf(screen.get()).getNextStartedActivity().getAction());
    }
}
