/*
 * Whether Moat measurement is on in the media config.
 */
package config;

public class MoatConfig {
    public boolean enabled;
}
