/*
 * alignment starts as CENTER; padding and textSize are boxed and may be null when absent, while
 * textStyle and maxLines start at zero.
 */
package layout;

/**
 * A text element: colours as "#RRGGBB", textStyle a Typeface style, padding and textSize in content
 * units.
 */
public class TextDetails {
    public enum Alignment {
        CENTER,
        START,
        END
    }

    public String text;
    public Alignment alignment = Alignment.CENTER;
    public String textColor;
    public String backgroundColor;
    public int textStyle;
    public int maxLines;
    public Integer padding;
    public Integer textSize;
}
