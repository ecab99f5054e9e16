/*
 * Holds a creative's HTML markup, its layout size and the resources its placeholders refer to.
 */
package html;

import model.AdFieldValue;

import java.util.List;

/**
 * HTML a creative shows, laid out at width by height; {{resource:name}} stands for the cached file
 * of each resource.
 */
public class HtmlContent {
    public int width;
    public int height;
    public String html;
    public List<AdFieldValue> resources;
}
