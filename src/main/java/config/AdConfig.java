/*
 * Plain holder for the media config parsed from the ad server, read by code that needs slot rules,
 * Moat settings or the WebView media ids.
 */
package config;

import java.util.List;
import java.util.Map;

/**
 * The media's settings from the ad server: its slots and third-party measurement. configMap is
 * the settings as they came, kept for the saved snapshot.
 */
public class AdConfig {
    public List<SlotConfig> slots;
    public ThirdPartyConfig thirdParty;
    public List<String> webViewMediaIds;
    public Map configMap;
    /** Ad views count only clipping by their parents as hidden, not views drawn over them. */
    public boolean ignoreOcclusion;
}
