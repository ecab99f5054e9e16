/*
 * Describes one ad request for a slot, format and fullscreen mode, and lazily turns its request id
 * into a hashed cache key that is then reused.
 */
package ad.cache;

import com.five_corp.ad.FiveAdFormat;

public class AdRequest {
    public final boolean fullscreen;
    public final Object lock = new Object();
    public final FiveAdFormat format;
    public final String requestId;
    public String cachedHash;
    public boolean hashComputed;
    public final String slotId;

    public AdRequest(String requestId, String slotId, FiveAdFormat fiveAdFormat, boolean fullscreen) {
        cachedHash = null;
        hashComputed = false;
        this.requestId = requestId;
        this.slotId = slotId;
        format = fiveAdFormat;
        this.fullscreen = fullscreen;
    }

    /**
     * requestId becomes prefix-slotId-millis-random, with random in 0..999999, e.g.
     * "p-s1-<millis>-42017". Two requests rarely share it.
     */
    public static AdRequest create(String prefix, String slotId, FiveAdFormat fiveAdFormat, boolean fullscreen) {
        return new AdRequest(prefix + "-" + slotId + "-" + System.currentTimeMillis() + "-" + ((int) (Math.random() * 1000.0d * 1000.0d)), slotId, fiveAdFormat, fullscreen);
    }

    /**
     * Only the first call reads keyInfo; later calls return the cached hash even if they pass a
     * different session id.
     */
    public String getCacheKey(CacheKeyInfo keyInfo) {
        // Computing under the lock means concurrent first calls hash once and all see the same
        // value.
        synchronized (lock) {
            if (cachedHash == null) {
                // The hashed input is sessionId + "-" + requestId.
                String sha256Base64 = Hashing.sha256Base64(keyInfo.sessionId + "-" + requestId);
                // Hashing returns null when SHA-256 is unavailable; a fixed fallback string is
                // cached instead, so callers never get null.
                if (sha256Base64 == null) {
                    sha256Base64 = "00000000000000000000000000000000000000000000000";
                }
                cachedHash = sha256Base64;
            }
        }
        return cachedHash;
    }
}
