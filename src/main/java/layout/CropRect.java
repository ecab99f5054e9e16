/*
 * Four int fields, the offsets and the size of the shown part, all zero until set.
 */
package layout;

/**
 * The part of a movie that is shown, in the creative's pixels.
 */
public class CropRect {
    public int offsetX;
    public int offsetY;
    public int width;
    public int height;
}
