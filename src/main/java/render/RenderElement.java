package render;

/**
 * One element of a frame and what it shows.
 */
public class RenderElement {
    public MediaSource content;
}
