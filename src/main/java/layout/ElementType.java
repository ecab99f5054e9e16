package layout;

/**
 * The kinds of element content; the order is fixed.
 */
public enum ElementType {
    TEXT,
    ICON,
    MOVIE,
    HTML
}
