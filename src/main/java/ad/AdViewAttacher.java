/*
 * Moves a single ad view into an element container under a private lock. Passing the same
 * container again does nothing.
 */
package ad;

import render.FrameSize;

public class AdViewAttacher {
    public final AdViewBase view;
    public final Object lock = new Object();
    public ElementContainer container;

    public AdViewAttacher(AdViewBase view2) {
        this.view = view2;
    }

    public void attachToContainer(ElementContainer ad) {
        synchronized (this.lock) {
            // The identity check skips re-attaching to the container that is already current.
            if (this.container != ad) {
                this.container = ad;
                // Detaches the view from its old parent first, because a view can have only one
                // parent.
                AdViewUtils.removeFromParent(this.view);
                AdViewBase adViewBase = this.view;
                ElementContainer elementContainer = (ElementContainer) ad;
                elementContainer.addView(adViewBase);
                adViewBase.addOccludingView(elementContainer);
                FrameSize frameSize = elementContainer.content;
                // Cropping and layout run only once the container has a content size; otherwise
                // the view is only added.
                if (frameSize != null) {
                    adViewBase.setCropRect(elementContainer.findMovieSource(frameSize));
                    elementContainer.layoutElements(adViewBase.getPlayerPosition(), elementContainer.getWidth(), elementContainer.getHeight());
                }
            }
        }
    }
}
