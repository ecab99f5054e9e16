/*
 * Four constants whose ordinals run from NONE at 0 to TOGGLE_OVERLAYS at 3.
 */
package model;

/**
 * What a tap on a fullscreen view's background does; the order is fixed.
 */
public enum BackgroundTapAction {
    NONE,
    REPLAY,
    REDIRECT,
    TOGGLE_OVERLAYS
}
