package ad.cache;

/**
 * Decides which creatives may be shown; AdConditionEvaluator is the one implementation.
 */
public interface AdConditionSource {
}
