/*
 * Stand-in for Firebase Crashlytics, a crash-reporting service that can't be had here. It has only
 * the members the app calls, and logs what it gets under the tag "Crashlytics" instead of sending it.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics {

    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {}

    public static FirebaseCrashlytics getInstance() { return INSTANCE; }

    /**
     * Crashlytics attaches the key to later crash reports; this stub only logs it.
     */
    public void setCustomKey(String key, String value) {
        Log.i(TAG, "key " + key + "=" + value);
    }

    public void recordException(Throwable error) {
        Log.w(TAG, "non-fatal", error);
    }
}
