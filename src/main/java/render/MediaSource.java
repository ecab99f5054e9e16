/*
 * Written as plain fields: type names the kind of content and one matching field carries it.
 * Nothing here keeps type and the fields in step, since all of them are public and mutable.
 */
package render;

import html.HtmlContent;
import layout.CountdownSpec;
import layout.ElementType;
import layout.IconStrip;
import layout.ImageSequence;
import layout.MovieElement;
import layout.TextDetails;
import model.AdFieldValue;
import spec.SplitImageSpec;

/**
 * What an element shows: the field that type names is set.
 */
public class MediaSource {
    public ElementType type;
    public TextDetails text;
    public AdFieldValue icon;
    public MovieElement movie;
    public HtmlContent html;
    public ImageSequence imageSequence;
    public SplitImageSpec splitScreen;
    public CountdownSpec countdown;
    public IconStrip iconStrip;

    /**
     * The player's movie as an element's content.
     */
    public static MediaSource of(MovieElement movie) {
        // Sets only type and movie, so every other field stays null.
        MediaSource source = new MediaSource();
        source.type = ElementType.MOVIE;
        source.movie = movie;
        return source;
    }
}
