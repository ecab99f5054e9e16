package ad;

/**
 * Told when an ad view's content is tapped.
 */
public interface ProgressCallback {
    void onProgress(AdViewBase adView);
}
