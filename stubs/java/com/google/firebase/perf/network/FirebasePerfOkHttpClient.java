// Stand-in for the outside performance-monitoring SDK (Firebase Performance): it does no network
// or measuring work of its own and hands the call on to OkHttp.
package com.google.firebase.perf.network;

import okhttp3.Call;
import okhttp3.Callback;

public class FirebasePerfOkHttpClient {
    private FirebasePerfOkHttpClient() {
    }

    /**
     * Firebase Performance wraps the callback to record the request's metrics; this stub passes it
     * to OkHttp unwrapped.
     */
    public static void enqueue(Call call, Callback callback) {
        call.enqueue(callback);
    }
}
