/*
 * Tracks one cached creative with its ad format, an active flag that starts true, and a timestamp
 * that starts at 0; the accessors synchronize on the instance.
 */
package ad.cache;

import com.five_corp.ad.FiveAdFormat;

public final class ActiveCreative {
    public final model.Ad creative;
    public boolean active;
    public final FiveAdFormat format;

    public long timestamp;

    public ActiveCreative(model.Ad ad, FiveAdFormat fiveAdFormat) {
        this.creative = ad;
        this.format = fiveAdFormat;
        this.active = true;
        this.timestamp = 0L;
    }

    public synchronized void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public synchronized boolean isActive() {
        return this.active;
    }

    public synchronized long getTimestamp() {
        return this.timestamp;
    }

    /**
     * No method here sets active back to true, so deactivation through this API is one-way.
     */
    public synchronized void deactivate() {
        this.active = false;
    }
}
