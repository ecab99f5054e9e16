/*
 * Four tap behaviours; NONE comes first, so it has ordinal zero.
 */
package model;

/**
 * What a tap on a movie-only view does; the order is fixed.
 */
public enum MovieTapAction {
    NONE,
    PAUSE_RESUME,
    REDIRECT,
    DISPLAY_ELEMENTS
}
