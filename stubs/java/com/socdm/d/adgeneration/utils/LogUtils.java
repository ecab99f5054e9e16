// Stand-in for the outside ad SDK's logger (AdGeneration): it writes to the Android log.
package com.socdm.d.adgeneration.utils;

import android.util.Log;

public class LogUtils {
    private static final String TAG = "ADG";

    public static void d(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void w(String message) {
        Log.w(TAG, String.valueOf(message));
    }
}
