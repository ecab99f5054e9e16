/*
 * Runnable that passes every field value of every Ad in the list to the bus, ad by ad, in list
 * order.
 */
package infeed;

import java.util.List;

import model.Ad;
import model.AdFieldValue;

/**
 * Downloads the resources of newly listed creatives into the cache.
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
        // The list is raw, so this cast is unchecked; an element that is not an Ad throws
        // ClassCastException when the loop reaches it.
        for (Ad ad : (List<Ad>) ads) {
            for (AdFieldValue value : ad.fieldValues) {
                bus.download(value);
            }
        }
    }
}
