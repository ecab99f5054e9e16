/*
 * An immutable placed element: its content, a box of x, y, width and height in the frame's content
 * units, a zOrder and optional conditions, all fixed at construction.
 */
package render;

import layout.Conditions;

/**
 * One element of a frame, what it shows and when; conditions null always holds.
 */
public class RenderElement {
    public final MediaSource content;
    public final int x;
    public final int y;
    public final int zOrder;
    public final int width;
    public final int height;
    public final Conditions conditions;

    public RenderElement(MediaSource content, int x, int y, int zOrder, int width, int height, Conditions conditions) {
        this.content = content;
        this.x = x;
        this.y = y;
        this.zOrder = zOrder;
        this.width = width;
        this.height = height;
        this.conditions = conditions;
    }
}
