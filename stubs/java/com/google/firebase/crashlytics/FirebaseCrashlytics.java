// Stand-in for the outside crash-reporting SDK (Firebase Crashlytics): it does no network work and
// only writes recorded exceptions to the log.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    /**
     * Real Crashlytics records the throwable as a non-fatal event for its crash reports; this stub
     * only logs it at warning level.
     */
    public void recordException(Throwable throwable) {
        Log.w("FirebaseCrashlytics", "recorded exception", throwable);
    }
}
