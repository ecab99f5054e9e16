package layout;

/**
 * A part of the movie, in the movie's pixels.
 */
public class CropRect {
    public final int offsetX;
    public final int offsetY;
    public final int width;
    public final int height;

    public CropRect(int offsetX, int offsetY, int width, int height) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.width = width;
        this.height = height;
    }
}
