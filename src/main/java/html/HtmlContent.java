package html;

import java.util.List;

import model.AdFieldValue;

/**
 * HTML shown in a web view whose viewport is width pixels wide; resources are the cached files its
 * {{resource:name}} macros name, or null.
 */
public class HtmlContent {
    public int width;
    public int height;
    public String html;
    public List<AdFieldValue> resources;
}
