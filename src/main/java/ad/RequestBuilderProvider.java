package ad;

/**
 * Builds the ad server's URLs; AdUrlBuilder is the one implementation.
 */
public interface RequestBuilderProvider {
}
