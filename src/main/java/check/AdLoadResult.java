/*
 * Carries an ad check's outcome in three final fields set once by the constructor; nothing here
 * checks that ad or key match the type, so either may be null.
 */
package check;

import model.Ad;
import model.AdKey;

/**
 * The ad server's choice for a checked slot: a fresh creative (ad), one of the cached candidates
 * (key), or no ad.
 */
public class AdLoadResult {
    public enum Type {
        FRESH_AD,
        CACHED_AD,
        NOT_TO_SHOW
    }

    public final Type type;
    public final Ad ad;
    public final AdKey key;

    public AdLoadResult(Type type, Ad ad, AdKey key) {
        this.type = type;
        this.ad = ad;
        this.key = key;
    }
}
