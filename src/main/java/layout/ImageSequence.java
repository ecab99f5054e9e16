/*
 * images holds the slides as AdFieldValue resources; loop starts false and delayMs zero until set.
 */
package layout;

import java.util.List;

import model.AdFieldValue;

/**
 * A slideshow: one image each delayMs, from the first again if loop.
 */
public class ImageSequence {
    public List<AdFieldValue> images;
    public boolean loop;
    public long delayMs;
}
