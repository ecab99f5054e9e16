/*
 * Four plain fractions, two per orientation; the class sets no range, and each starts at zero.
 */
package model;

/**
 * An overlay's width as a share of the screen width, and its height as a share of its width, for
 * each orientation.
 */
public class LayoutSizes {
    public double portraitWidth;
    public double portraitHeightRatio;
    public double landscapeWidth;
    public double landscapeHeightRatio;
}
