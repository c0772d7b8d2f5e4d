package com.evmerio.app;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Forced update screen. A local page shows the pending release; its Update
 * button hands the APK link to Chrome (or any browser) to download and install.
 * The screen leaves as soon as the running build is no longer behind.
 */
public class UpdateActivity extends AppCompatActivity {

    private static final String CHROME = "com.android.chrome";

    private WebView web;
    private boolean pageReady;

    // Download progress shown by the page: the download was handed off
    // (started), the app is waiting in the background for it (away), and the
    // user came back after handing it off (returned).
    private boolean started;
    private boolean away;
    private boolean returned;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The download state survives recreation, so a user who comes back after the process was
        // killed still sees the came-back state.
        if (savedInstanceState != null) {
            started = savedInstanceState.getBoolean("started");
            away = savedInstanceState.getBoolean("away");
            returned = savedInstanceState.getBoolean("returned");
        }
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(BG);
        getWindow().getDecorView().setBackgroundColor(BG);

        web = new WebView(this);
        web.setBackgroundColor(BG);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setAllowContentAccess(false);
        web.getSettings().setAllowFileAccess(false);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The first push happens here, because pushes before the page finishes loading are
                // dropped.
                pageReady = true;
                push();
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return true; // the page navigates nowhere; it only talks to us
            }
        });
        // The page reaches the Bridge methods as the JavaScript object "Updater".
        web.addJavascriptInterface(new Bridge(), "Updater");
        web.loadUrl("file:///android_asset/update/index.html");

        setContentView(web);

        // Forced update means forced: back does nothing.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() { /* no-op */ }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putBoolean("started", started);
        out.putBoolean("away", away);
        out.putBoolean("returned", returned);
    }

    /** Page and bar background. */
    private static final int BG = 0xFF05070a;

    @Override
    protected void onResume() {
        super.onResume();
        // Back from the browser or installer: if this build is no longer
        // behind, the wall lifts here.
        AppUpdate updater = AppUpdate.get(this);
        // The cached state is checked first, so the wall lifts at once after an install, with no
        // network needed.
        if (!updater.required()) {
            openApp();
            return;
        }
        // returned is set only after download() handed the link off and the activity then came
        // back.
        if (started && away) {
            returned = true;
        }
        away = false;
        // The cached state is shown at once, before the network answer arrives.
        push();
        // Re-ask live: the published release may have changed.
        updater.check(() -> {
            if (!updater.required()) {
                openApp();
                return;
            }
            push();
        });
    }

    private void openApp() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing keeps this screen out of the back stack behind the app.
        finish();
    }

    private void push() {
        if (!pageReady || web == null) return;
        web.evaluateJavascript(
            "window.onUpdateState && window.onUpdateState(" +
            JSONObject.quote(state().toString()) + ")", null);
    }

    private JSONObject state() {
        AppUpdate updater = AppUpdate.get(this);
        AppUpdate.Release rel = updater.release();
        JSONObject o = new JSONObject();
        try {
            o.put("current", shortVersion(updater.currentName()));
            o.put("latest", rel == null ? "" : shortVersion(rel.versionName));
            // With no release, latest is "", size is 0 and notes is [].
            o.put("size", rel == null ? 0 : rel.size);
            o.put("notes", new JSONArray(rel == null ? new ArrayList<String>() : rel.notes));
            o.put("started", started);
            o.put("returned", returned);
        } catch (Exception ignored) {}
        return o;
    }

    /** "1.4.3 (583c288)" -> "1.4.3" for the copy. */
    private static String shortVersion(String s) {
        if (s == null) return "";
        int sp = s.indexOf(' ');
        // Example: "1.0.8 (d951450)" becomes "1.0.8". With no space, or a leading space, the whole
        // string is returned.
        return sp > 0 ? s.substring(0, sp) : s;
    }

    private void download() {
        AppUpdate.Release rel = AppUpdate.get(this).release();
        if (rel == null) return;
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(rel.url))
                .addCategory(Intent.CATEGORY_BROWSABLE);

        // Chrome first; any browser if Chrome is missing.
        Intent chrome = new Intent(view).setPackage(CHROME);
        try {
            // Starting this throws when Chrome is not installed or cannot handle the link.
            startActivity(chrome);
        } catch (Exception noChrome) {
            // When no app can open the link, the state stays as it was.
            try { startActivity(view); } catch (Exception ignored) { return; }
        }

        // Only once an intent actually left.
        started = true;
        away = true;
        returned = false;
        push();
    }

    /** Opens the system downloads list; falls back to downloading again. */
    private void openDownloads() {
        try {
            // This is the system downloads list action, started in its own task.
            startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            // With no downloads list available, the link is handed off again.
            download();
        }
    }

    private final class Bridge {
        /**
         * JavaScript interface calls arrive on a WebView thread, so the actions that start
         * activities are moved to the UI thread.
         */
        @JavascriptInterface public String state() { return UpdateActivity.this.state().toString(); }
        @JavascriptInterface public void update() { runOnUiThread(UpdateActivity.this::download); }
        @JavascriptInterface public void downloads() { runOnUiThread(UpdateActivity.this::openDownloads); }
    }
}
