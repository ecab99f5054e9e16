/*
 * Immutable value key whose equals and hashCode use all three fields, so it works as a HashMap or
 * HashSet key; getValue gives its text form.
 */
package model;

/**
 * Identifies a creative; equal keys name the same creative.
 */
public class AdKey {
    public final String adId;
    public final int adVersion;
    public final int creativeId;

    public AdKey(String adId, int adVersion, int creativeId) {
        this.adId = adId;
        this.adVersion = adVersion;
        this.creativeId = creativeId;
    }

    /**
     * The key as text, "adId:adVersion:creativeId".
     */
    public String getValue() {
        // For adId "a1", version 3 and creative 17 the value is "a1:3:17".
        return adId + ":" + adVersion + ":" + creativeId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AdKey)) {
            return false;
        }
        AdKey other = (AdKey) o;
        // adId must be non-null, or this comparison throws.
        return adId.equals(other.adId) && adVersion == other.adVersion && creativeId == other.creativeId;
    }

    @Override
    public int hashCode() {
        // Built from the same three fields as equals, so equal keys always hash alike: (adId hash
        // × 31 + adVersion) × 31 + creativeId.
        return (adId.hashCode() * 31 + adVersion) * 31 + creativeId;
    }
}
