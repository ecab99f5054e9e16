package model;

/**
 * The poster view shown after the movie: the movie's last frame, as a SettingsAlt.
 */
public class SettingsSource extends SettingsAlt {
}
