package ad.cache;

import config.AdConfig;

/**
 * Bundles the request, media config and candidate builder that WeightedAdSelector.selectAd reads.
 */
public class SelectionInput {
    public final AdRequest request;
    public final AdConfig mediaConfig;
    public final CandidateBuilder builder;

    public SelectionInput(AdRequest adRequest, AdConfig mediaConfig, CandidateBuilder builder) {
        this.request = adRequest;
        this.mediaConfig = mediaConfig;
        this.builder = builder;
    }
}
