/*
 * Third-party measurement settings of the media config, Moat only.
 */
package config;

public class ThirdPartyConfig {
    public MoatConfig moat;
}
