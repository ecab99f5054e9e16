/*
 * Eight click-area actions with NONE first; adding one anywhere but the end shifts the ordinals of
 * those after it.
 */
package render;

/**
 * The actions of click areas; the controllers switch on the ordinals, so the order is fixed.
 */
public enum RenderEventType {
    NONE,
    PAUSE_RESUME,
    REDIRECT,
    FULL_SCREEN,
    TOGGLE_SOUND,
    REPLAY,
    CLOSE,
    OPEN_URL
}
