/*
 * Same constants as ControlButton, used for the right-side list.
 */
package model;

/**
 * A seek-bar button on the right; the order is fixed.
 */
public enum ControlType {
    PAUSE_RESUME,
    TOGGLE_SOUND
}
