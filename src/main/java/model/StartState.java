/*
 * Defaults: showControls starts false and soundMode starts as UNSPECIFIED until a caller sets
 * them.
 */
package model;

/**
 * How the fullscreen dialog opens: with its controls or not, and the sound forced on, off or kept.
 */
public class StartState {
    public boolean showControls;
    public Ad.SoundMode soundMode = Ad.SoundMode.UNSPECIFIED;
}
