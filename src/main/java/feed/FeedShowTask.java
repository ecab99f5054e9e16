/*
 * Runs on the EventBus thread, asking the cache for the files of the ad inside the active
 * creative.
 */
package feed;

import ad.cache.ActiveCreative;

/**
 * Registers the resources of a creative chosen to be shown with the cache.
 */
public class FeedShowTask implements Runnable {
    public final EventBus bus;
    public final ActiveCreative creative;

    public FeedShowTask(EventBus bus, ActiveCreative creative) {
        this.bus = bus;
        this.creative = creative;
    }

    @Override
    public void run() {
        bus.cache.getFiles(creative.creative);
    }
}
