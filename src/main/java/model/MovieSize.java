/*
 * An immutable movie size: a preset plus explicit width and height, which the constructor stores
 * without checking that they match.
 */
package model;

public class MovieSize {
    public enum Preset {
        W320_H180,
        W640_H360,
        W300_H250,
        W600_H500,
        FREE_SIZE
    }

    public final Preset preset;
    public final int width;
    public final int height;

    public MovieSize(Preset preset, int width, int height) {
        this.preset = preset;
        this.width = width;
        this.height = height;
    }
}
