package ad.cache;

/**
 * Holds the session id that AdRequest.getCacheKey hashes together with the request id.
 */
public class CacheKeyInfo {
    public final boolean enabled;
    public final String sessionId;

    public CacheKeyInfo(String sessionId, boolean enabled) {
        this.sessionId = sessionId;
        this.enabled = enabled;
    }
}
