/*
 * An immutable click area with the same box, zOrder and conditions as RenderElement, but carrying
 * an action type and a url instead of content.
 */
package render;

import layout.Conditions;

/**
 * A click area of a frame and the action a tap on it asks for; url is for OPEN_URL.
 */
public class RenderEvent {
    public final RenderEventType type;
    public final int x;
    public final int y;
    public final int zOrder;
    public final int width;
    public final int height;
    public final Conditions conditions;
    /**
     * url may be null; nothing here ties it to type.
     */
    public final String url;

    public RenderEvent(RenderEventType type, int x, int y, int zOrder, int width, int height, Conditions conditions, String url) {
        this.type = type;
        this.x = x;
        this.y = y;
        this.zOrder = zOrder;
        this.width = width;
        this.height = height;
        this.conditions = conditions;
        this.url = url;
    }
}
