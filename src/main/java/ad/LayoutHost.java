/*
 * Single-method callback with no arguments; the host decides what the tap does.
 */
package ad;

/**
 * Takes the taps on a custom layout that hit none of its click areas.
 */
public interface LayoutHost {
    void handleClick();
}
