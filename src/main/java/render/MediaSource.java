package render;

import layout.ElementType;

/**
 * What an element shows.
 */
public class MediaSource {
    public ElementType type;
}
