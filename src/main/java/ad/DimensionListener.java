/*
 * Single-method callback receiving a width and height when dimensions change.
 */
package ad;

public interface DimensionListener {
    void onDimensionsChanged(int width, int height);
}
