/*
 * Sends diagnostic reports, either a plain message or an exception with its stack trace, as a
 * form-encoded POST to the SDK endpoint under the path "ander". logMessage and logException each
 * build a parameter map and hand it to postReport. postReport checks the remote config, starts one
 * shared background HandlerThread on first use and queues the upload there, so callers never wait
 * on the network. All state is static and guarded by logLock. Failures during thread setup or
 * upload are swallowed rather than thrown back to the caller.
 */
package ad;

import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import net.Endpoint;
import remote.RemoteConfig;

import java.util.HashMap;
import java.util.Map;

public abstract class ErrorReporter {
    public static final String THREAD_NAME = "a.b.a.fc";
    /**
     * Serializes the config check and the one-time creation of logThread and logHandler, so
     * concurrent first reports cannot start two threads.
     */
    public static final Object logLock = new Object();
    public static HandlerThread logThread;
    public static Handler logHandler;

    public static void logMessage(String message) {
        Map params = new HashMap();
        params.put("wa", message);
        postReport(params);
    }

    public static void logException(Throwable th) {
        Map params = new HashMap();
        params.put("err", th.toString());
        params.put("st", Log.getStackTraceString(th));
        postReport(params);
    }

    public static void postReport(final Map params) {
        synchronized (logLock) {
            RemoteConfig config = SdkRegistry.getInstance().sdk.configStore.remoteConfig;
            // With no remote config yet, or with reporting switched off, the report is dropped
            // rather than queued for later.
            if (config == null || !config.errorReportingEnabled) {
                return;
            }
            try {
                // The thread and handler are created once and reused for every later report; each
                // upload runs in posting order on this single looper.
                if (logThread == null) {
                    logThread = new HandlerThread(THREAD_NAME);
                    logThread.start();
                }

                if (logHandler == null) {
                    logHandler = new Handler(logThread.getLooper());
                }

                logHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            AdSdk sdk = SdkRegistry.getInstance().sdk;
                            // Assumes adRequestFactory is an AdUrlBuilder whose endpoint is an
                            // Endpoint; a mismatch throws ClassCastException, which the
                            // surrounding catch absorbs.
                            Uri.Builder builder = ((Endpoint) ((AdUrlBuilder) sdk.adRequestFactory).endpoint).newUriBuilder();
                            builder.path("ander");
                            String url = builder.toString();
                            String query = ((AdUrlBuilder) sdk.adRequestFactory).encodeParams(params);
                            if (!sdk.httpClient.request(url, "POST", query).success) {
                                // a failed report is dropped
                            }
                        } catch (Throwable th) {
                            // reporting never propagates its own failures
                        }
                    }
                });
            } catch (Throwable th) {
            }
        }
    }
}
