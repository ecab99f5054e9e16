/*
 * Two constants with the same names as ControlType, yet a separate type.
 */
package model;

/**
 * A seek-bar button on the left; the order is fixed.
 */
public enum ControlButton {
    PAUSE_RESUME,
    TOGGLE_SOUND
}
