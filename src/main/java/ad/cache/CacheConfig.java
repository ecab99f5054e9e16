/*
 * Groups creatives, slot weights, media config and slots in untyped public fields.
 */
package ad.cache;

import java.util.List;
import java.util.Map;

import config.AdConfig;

public class CacheConfig {
    public List creatives;
    public Map weights;
    public AdConfig mediaConfig;
    public List slots;
}
