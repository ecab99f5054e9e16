/*
 * The constructor keeps the two lists it is given by reference, so later changes to those lists
 * show through this frame.
 */
package render;

import java.util.List;

/**
 * A custom layout's frame: its content size, the elements placed in it and the click areas over
 * them, all in content units.
 */
public class FrameSize {
    public final int width;
    public final int height;
    public final List<RenderElement> elements;
    public final List<RenderEvent> clickAreas;

    public FrameSize(int width, int height, List<RenderElement> elements, List<RenderEvent> clickAreas) {
        this.width = width;
        this.height = height;
        this.elements = elements;
        this.clickAreas = clickAreas;
    }
}
