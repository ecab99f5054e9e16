/*
 * Runnable that walks the field values of one ActiveCreative's inner creative and hands each to
 * the bus in list order, so what download does with each value decides the caching.
 */
package infeed;

import ad.cache.ActiveCreative;
import model.AdFieldValue;

/**
 * Downloads the resources of a creative chosen to be shown that are not cached yet.
 */
public class InFeedShowTask implements Runnable {
    public final InFeedBus bus;
    public final ActiveCreative creative;

    public InFeedShowTask(InFeedBus bus, ActiveCreative creative) {
        this.bus = bus;
        this.creative = creative;
    }

    @Override
    public void run() {
        for (AdFieldValue value : creative.creative.fieldValues) {
            bus.download(value);
        }
    }
}
