package infeed;

import ad.cache.ActiveCreative;

/**
 * Registers the resources of a creative chosen to be shown with the cache.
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
        bus.cache.getEvents(creative.creative);
    }
}
