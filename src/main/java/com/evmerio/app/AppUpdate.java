package com.evmerio.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks the published update manifest and tells whether a newer APK than the
 * installed one must be installed.
 */
public final class AppUpdate {

    /** One release from the manifest: at most six notes, and only an https APK url. */
    public static final class Release {
        public final long versionCode;
        public final String versionName;
        public final String url;
        public final long size;
        public final List<String> notes;

        /**
         * versionCode and url are required: getLong and getString throw when either is missing, so
         * such a manifest never becomes a Release. A url that is not https also throws, so no
         * caller ever holds a non-https Release. A missing size becomes 0.
         */
        Release(JSONObject o) throws Exception {
            versionCode = o.getLong("versionCode");
            versionName = o.optString("versionName", String.valueOf(versionCode));
            url = o.getString("url");
            size = o.optLong("size", 0);
            List<String> list = new ArrayList<>();
            JSONArray arr = o.optJSONArray("notes");
            // Only the first six notes are kept. A missing notes array gives an empty list, never
            // null.
            if (arr != null) for (int i = 0; i < arr.length() && i < 6; i++) list.add(arr.optString(i));
            notes = list;
            if (!url.startsWith("https://")) throw new IllegalArgumentException("not https");
        }
    }

    private static final String PREFS = "app-update";
    private static final String KEY_RELEASE = "release";

    private static AppUpdate instance;

    /**
     * There is one instance per process. It holds the application context, so it does not keep an
     * activity alive.
     */
    public static synchronized AppUpdate get(Context ctx) {
        if (instance == null) instance = new AppUpdate(ctx.getApplicationContext());
        return instance;
    }

    private final Context ctx;
    private final Handler main = new Handler(Looper.getMainLooper());

    private volatile boolean checking;
    private volatile Release release;

    private AppUpdate(Context ctx) {
        this.ctx = ctx;
        // Restore the last-known release so the update wall can appear on
        // launch, even offline, before any network check has finished.
        try {
            String stored = prefs().getString(KEY_RELEASE, null);
            if (stored != null) {
                Release r = new Release(new JSONObject(stored));
                // A cached release that is not ahead of the installed build is dropped on load. So
                // after the new APK is installed, the wall lifts without any network call.
                if (r.versionCode > currentVersion()) release = r;
            }
        } catch (Exception ignored) {
            // Bad cached JSON — ignored.
        }
    }

    private SharedPreferences prefs() {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public long currentVersion() {
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // getLongVersionCode exists from API 28 (P). Older devices only have the int
            // versionCode.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode;
        } catch (Exception e) {
            // If the package lookup fails, the build-time code is used.
            return BuildConfig.VERSION_CODE;
        }
    }

    public String currentName() { return BuildConfig.VERSION_NAME; }

    public Release release() { return release; }

    /**
     * The comparison is redone on every call, so the answer changes as soon as the installed
     * version does, even while release is still set.
     */
    public boolean required() {
        Release r = release;
        return r != null && r.versionCode > currentVersion();
    }

    /** Posts [onDone] to the main thread when the check finishes or is skipped. */
    public void check(Runnable onDone) {
        // With no URL, or with a check already running, nothing is fetched. onDone is still
        // posted, so callers always get their callback.
        if (BuildConfig.UPDATE_URL.isEmpty() || checking) {
            if (onDone != null) main.post(onDone);
            return;
        }
        checking = true;
        new Thread(() -> {
            HttpURLConnection c = null;
            try {
                // Cache-bust with a value that changes every 30 seconds.
                String sep = BuildConfig.UPDATE_URL.contains("?") ? "&" : "?";
                // Example: 30000 ms buckets mean that checks made within the same 30-second window
                // send the same t value.
                String u = BuildConfig.UPDATE_URL + sep + "t=" + (System.currentTimeMillis() / 30000);
                c = (HttpURLConnection) new URL(u).openConnection();
                c.setConnectTimeout(10000);
                c.setReadTimeout(15000);
                c.setRequestProperty("User-Agent", "The100App/" + BuildConfig.VERSION_CODE);
                int code = c.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) {
                    // readAll throws if the body passes 64 KiB. That lands in the catch, and the
                    // cached release is kept.
                    String body = new String(readAll(c.getInputStream(), 64 * 1024), "UTF-8");
                    Release r = new Release(new JSONObject(body));
                    // Only treat it as an update when the server is ahead of us.
                    if (r.versionCode > currentVersion()) {
                        release = r;
                        // The raw body is stored so the constructor can rebuild the Release on the
                        // next launch.
                        prefs().edit().putString(KEY_RELEASE, body).apply();
                    } else {
                        // Never block an up-to-date (or newer-than-published) user.
                        release = null;
                        prefs().edit().remove(KEY_RELEASE).apply();
                    }
                } else if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                    // Nothing published: clear any stale wall.
                    release = null;
                    prefs().edit().remove(KEY_RELEASE).apply();
                }
                // Any other status, such as 500, leaves both release and the cache unchanged.
            } catch (Exception ignored) {
                // Offline or a bad response: the cached release stays as it is.
            } finally {
                // This is reset in finally, even on failure. Otherwise every later check would be
                // skipped. The connection is released on every path too.
                if (c != null) c.disconnect();
                checking = false;
                if (onDone != null) main.post(onDone);
            }
        }, "update-check").start();
    }

    /**
     * Reads until end of stream. The size is checked after each write, so up to cap + 8191 bytes
     * are buffered before it throws.
     */
    private static byte[] readAll(InputStream in, int cap) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0) {
            out.write(b, 0, n);
            if (out.size() > cap) throw new Exception("too large");
        }
        in.close();
        return out.toByteArray();
    }
}
