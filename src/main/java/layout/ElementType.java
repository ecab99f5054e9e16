/*
 * Eight constants whose ordinals run from TEXT at 0 to ICON_STRIP at 7.
 */
package layout;

/**
 * The kinds of element content; the order is fixed.
 */
public enum ElementType {
    TEXT,
    ICON,
    MOVIE,
    HTML,
    IMAGE_SEQUENCE,
    SPLIT_SCREEN,
    COUNTDOWN,
    ICON_STRIP
}
