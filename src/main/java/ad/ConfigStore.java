package ad;

import remote.RemoteConfig;

/**
 * Holds the remote config once one is known; until then it is null.
 */
public class ConfigStore {
    public volatile RemoteConfig remoteConfig;
}
