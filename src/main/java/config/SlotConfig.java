/*
 * One slot's settings from the media config: its id, the ad formats it allows, and suppression
 * rules.
 */
package config;

import com.five_corp.ad.FiveAdFormat;

import java.util.Collection;

public class SlotConfig {
    public String slotId;
    public Collection<FiveAdFormat> formats;
    /** Chance that an ad for the slot is suppressed, 0 to 1. */
    public double probability;
    /** The ad server chooses the ad for this slot. */
    public boolean requiresCheck;
}
