/*
 * Four behaviours in type; config and settings are independent public fields, so nothing here
 * stops both, or neither, from being set.
 */
package model;

/**
 * What the fullscreen dialog does after the movie: show the poster (config), close, replay, or show
 * a layout of frames (settings).
 */
public class SecondarySection {
    public enum Type {
        POSTER,
        CLOSE,
        REPLAY,
        LAYOUT
    }

    public Type type;
    public PosterViewSettings config;
    public LayoutViewSettings settings;
}
