/*
 * Runs on the EventBus thread, asking the cache for the files of each listed ad in turn.
 */
package feed;

import java.util.List;

import model.Ad;

/**
 * Registers the resources of newly listed creatives with the cache.
 */
public class FeedUpdateTask implements Runnable {
    public final EventBus bus;
    public final List ads;

    public FeedUpdateTask(EventBus bus, List ads) {
        this.bus = bus;
        this.ads = ads;
    }

    @Override
    public void run() {
        // ads is a raw List cast to List<Ad>; an element of another type throws ClassCastException
        // here.
        for (Ad ad : (List<Ad>) ads) {
            bus.cache.getFiles(ad);
        }
    }
}
