/*
 * A bounce-format ad view tied to a scrolling view: its controller loads an ad for the slot, and a
 * scroll listener reveals this view once the offset calculator reports no distance left. Loading
 * goes through BounceAdListener, which is given this view, and showAd lays the creative out at the
 * given width. Listener, state, creative type and sound calls pass straight to the controller.
 */
package com.five_corp.ad;

import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import ad.AdController;
import ad.AdEventDispatcher;
import ad.BounceAdListener;
import ad.ScrollOffsetCalculator;
import ad.SdkRegistry;
import ad.cache.ActiveCreative;

/**
 * A video ad shown at the end of a scrolling view: it stays hidden until the view is scrolled to
 * its end, then shows the loaded ad, as wide as given.
 */
public class FiveAdBounce extends FrameLayout implements FiveAdInterface {
    private final AdController controller;
    private final int width;
    private final View scrollingView;
    private final ScrollOffsetCalculator offsetCalculator;

    public FiveAdBounce(Context context, String slotId, int width, View scrollingView) {
        super(context);
        this.width = width;
        this.scrollingView = scrollingView;
        this.offsetCalculator = new ScrollOffsetCalculator(scrollingView, 1);
        this.controller = new AdController(context, slotId, FiveAdFormat.BOUNCE, this, SdkRegistry.getInstance().sdk);
        // Starts hidden; only the scroll listener makes it visible, and nothing here hides it
        // again, so scrolling back up leaves it shown.
        setVisibility(GONE);
        scrollingView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // 214748364 asks for the distance to the content's end, however long it is.
                if (offsetCalculator.calculator.computeOffset(FiveAdBounce.this.scrollingView.getScrollY(), 214748364) <= 0) {
                    setVisibility(VISIBLE);
                }
            }
        });
    }

    public void setListener(FiveAdListener listener) {
        // Wraps the host's listener so events carry this view as their source.
        controller.listenerRef.set(new AdEventDispatcher(this, listener));
    }

    public void loadAdAsync() {
        controller.loadAd(true, new BounceAdListener(this));
    }

    public FiveAdState getState() {
        return controller.getAdState();
    }

    public CreativeType getCreativeType() {
        return controller.getCreativeType();
    }

    public void enableSound(boolean enabled) {
        controller.setSoundEnabled(enabled);
    }

    public static void showAd(FiveAdBounce bounce, ActiveCreative creative) {
        // Passes 0 as the height for HTML below the movie, since this format has none.
        FiveAdW320H180.show(bounce, bounce.controller, creative, bounce.width, 0);
    }
}
