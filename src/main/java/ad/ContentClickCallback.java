/*
 * One-method callback that receives the tapped view as its argument.
 */
package ad;

/**
 * Told when an ad view's content is tapped.
 */
public interface ContentClickCallback {
    void onContentClicked(AdViewBase adView);
}
