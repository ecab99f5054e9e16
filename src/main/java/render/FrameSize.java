package render;

import java.util.List;

/**
 * A custom layout's frame and the elements placed in it.
 */
public class FrameSize {
    public List<RenderElement> elements;
}
