package infeed;

import java.util.List;

import model.Ad;

/**
 * Registers the resources of newly listed creatives with the cache.
 */
public class InFeedUpdateTask implements Runnable {
    public final InFeedBus bus;
    public final List ads;

    public InFeedUpdateTask(InFeedBus bus, List ads) {
        this.bus = bus;
        this.ads = ads;
    }

    @Override
    public void run() {
        for (Ad ad : (List<Ad>) ads) {
            bus.cache.getEvents(ad);
        }
    }
}
