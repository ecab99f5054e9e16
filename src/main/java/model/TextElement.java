/*
 * Three plain strings; nothing here checks the colour format.
 */
package model;

/**
 * A text with its colours, as "#RRGGBB" or "RRGGBB".
 */
public class TextElement {
    public String text;
    public String textColor;
    public String backgroundColor;
}
