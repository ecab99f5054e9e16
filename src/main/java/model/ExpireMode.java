/*
 * A cached creative's expiry rule, chosen from two constants.
 */
package model;

/**
 * UNTIL_IMPRESSION creatives leave the cache once shown.
 */
public enum ExpireMode {
    NONE,
    UNTIL_IMPRESSION
}
