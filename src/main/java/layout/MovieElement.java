/*
 * Immutable wrapper whose cropRect is fixed at construction and may be null.
 */
package layout;

/**
 * The movie as an element; cropRect is the part of the movie it shows, or null for all of it.
 */
public class MovieElement {
    public final CropRect cropRect;

    public MovieElement(CropRect cropRect) {
        this.cropRect = cropRect;
    }
}
