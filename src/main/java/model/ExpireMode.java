package model;

/**
 * How long a creative stays in the cache.
 */
public enum ExpireMode {
    UNTIL_END_TIME,
    UNTIL_IMPRESSION
}
