/*
 * Two display triggers for overlays; ALWAYS has ordinal zero.
 */
package model;

/**
 * When an overlay is shown: from the start, or when the ad is tapped.
 */
public enum ViewMode {
    ALWAYS,
    ON_TAP
}
