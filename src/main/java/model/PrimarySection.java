/*
 * type selects between config and settings, but both are public fields set independently, so
 * nothing here keeps them consistent.
 */
package model;

/**
 * The view the fullscreen dialog shows while the movie plays: the movie alone (config) or a layout
 * of frames (settings).
 */
public class PrimarySection {
    public enum Type {
        SIMPLE,
        LAYOUT
    }

    public Type type;
    public FullscreenViewSettings config;
    public PrimaryLayoutViewSettings settings;
}
