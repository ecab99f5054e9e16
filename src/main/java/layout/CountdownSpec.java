/*
 * Four colour strings, all null until set; nothing here parses or checks them.
 */
package layout;

/**
 * The colours of a count-down ring and its seconds.
 */
public class CountdownSpec {
    public String textColor;
    public String trackColor;
    public String progressColor;
    public String fillColor;
}
