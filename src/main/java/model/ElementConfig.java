/*
 * Mutable holder; type, text and image all start null.
 */
package model;

/**
 * An overlay element: a text or an image.
 */
public class ElementConfig {
    public enum Type {
        TEXT,
        IMAGE
    }

    public Type type;
    public TextElement text;
    public AdFieldValue image;
}
