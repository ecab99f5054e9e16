/*
 * Fetches the ad server's remote config once and keeps it in a volatile field, which other threads
 * read and treat as unknown while it is null. load queues a single request on the RetryExecutor
 * and wakes its workers. canRun returns true only after a 200 response whose body parses, so until
 * then remoteConfig stays null.
 */
package ad;

import org.json.JSONException;
import org.json.JSONObject;

import http.HttpClient;
import http.HttpResponse;
import remote.RemoteConfig;

/**
 * Holds the remote config once one is known; until then it is null.
 */
public class ConfigStore {
    public volatile RemoteConfig remoteConfig;

    /**
     * Asks the ad server for the remote config ({"er": error reporting enabled}) on one of the
     * queue's workers, which retries a request that fails.
     */
    public void load(final AdUrlBuilder urlBuilder, final HttpClient httpClient, TaskExecutor queue) {
        ((RetryExecutor) queue).readyTasks.addLast(new Request(Request.RequestType.AdRequest) {
            @Override
            public boolean canRun() {
                HttpResponse response = httpClient.get(urlBuilder.url("ad/config", urlBuilder.commonParams()));
                if (!response.success || response.statusCode != 200) {
                    return false;
                }
                try {
                    RemoteConfig config = new RemoteConfig();
                    // optBoolean gives false when the key is missing or is not a boolean.
                    config.errorReportingEnabled = new JSONObject(response.text).optBoolean("er");
                    remoteConfig = config;
                    return true;
                } catch (JSONException e) {
                    return false;
                }
            }
        });
        ((RetryExecutor) queue).notifyWorkers();
    }
}
