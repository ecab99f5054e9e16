package model;

/**
 * The poster view shown after the movie: the movie's last frame, as a FullscreenViewSettings.
 */
public class PosterViewSettings extends FullscreenViewSettings {
}
