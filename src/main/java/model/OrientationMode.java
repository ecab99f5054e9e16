/*
 * Three orientation choices; CURRENT comes first, with ordinal zero.
 */
package model;

/**
 * The orientation a fullscreen view locks; the order is fixed.
 */
public enum OrientationMode {
    CURRENT,
    LANDSCAPE,
    PORTRAIT
}
