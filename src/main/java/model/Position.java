/*
 * Ten placements; UNSPECIFIED has ordinal zero, and the corners, edges and centre follow it.
 */
package model;

/**
 * Where an overlay sits in its container; the order is fixed.
 */
public enum Position {
    UNSPECIFIED,
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_RIGHT,
    TOP_CENTER,
    CENTER_LEFT,
    CENTER,
    CENTER_RIGHT,
    BOTTOM_CENTER
}
