/*
 * Two screen orientations, portrait and landscape.
 */
package ad;

public enum Orientation {
    PORTRAIT,
    LANDSCAPE;
}
