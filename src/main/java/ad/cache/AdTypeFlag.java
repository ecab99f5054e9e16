/*
 * Names four ad features, each with a distinct power-of-two bit for bitmasks.
 */
package ad.cache;

public enum AdTypeFlag {
    MEDIA_USER_ATTRIBUTE(1), NATIVE_API(2), INTERSTITIAL_CLOSE_API(4), NATIVE_API_PLUS(8);

public final int bit;

    AdTypeFlag( int bit) {
        this.bit = bit;
    }
}
