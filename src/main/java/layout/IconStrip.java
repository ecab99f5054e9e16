/*
 * A background colour string plus the icons as AdFieldValue resources, each with name and url.
 */
package layout;

import java.util.List;

import model.AdFieldValue;

/**
 * A row of icons that scrolls sideways.
 */
public class IconStrip {
    public String backgroundColor;
    public List<AdFieldValue> icons;
}
