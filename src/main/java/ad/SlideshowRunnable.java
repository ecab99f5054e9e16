/*
 * Cycles a slideshow's images inside one container. Each run shows the image at index, loading its
 * ImageView on first use and keeping it in images. It then reposts itself on the owner's main
 * handler after delayMs, until the last image or forever when looping.
 */
package ad;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import model.AdFieldValue;
import layout.ImageSequence;

/**
 * shows the images of a slideshow one after another.
 */
public class SlideshowRunnable extends RepeatingTask {
    public final ElementContainer owner;
    public final ImageSequence config;
    public final FrameLayout container;
    /**
     * One slot per configured image, filled the first time that image is shown.
     */
    public final ImageView[] images;
    public int index;

    public SlideshowRunnable(ElementContainer owner, ImageSequence config, FrameLayout container) {
        super();
        this.owner = owner;
        this.config = config;
        this.container = container;
        images = new ImageView[config.images.size()];
        index = 0;
    }

    @Override
    public void execute() {
        // get imageview; preload
        ImageView view = images[index];
        if (view == null && config.images.size() > index) {
            AdFieldValue image = config.images.get(index);
            view = owner.imageCache.load(owner.context, image);
            images[index] = view;
        }

        // replace view
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            AdViewUtils.removeFromParent(child);
        }
        container.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // prepare for next round of execution
        index += 1;
        // With 3 images, after showing index 2 the index becomes 3; looping resets it to 0,
        // otherwise no repost follows and the last image stays.
        if (index >= config.images.size() && config.loop) {
            index = 0;
        }
        if (index < config.images.size()) {
            owner.mainHandler.postDelayed(this, config.delayMs);
        }
    }
}
