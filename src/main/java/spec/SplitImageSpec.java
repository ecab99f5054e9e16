/*
 * A plain holder of the two images; either field may be null.
 */
package spec;

import model.AdFieldValue;

/**
 * Two images; the secondary wipes in over the primary as playback goes on.
 */
public class SplitImageSpec {
    public AdFieldValue primary;
    public AdFieldValue secondary;
}
