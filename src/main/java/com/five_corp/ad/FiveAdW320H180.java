/*
 * Video ad view for the host layout: its AdController, built with the shared SDK, loads an ad for
 * the slot, and showAd lays the creative's movie out in this frame at the width given to the
 * constructor. The listener is wrapped so callbacks name this view, and state, creative type and
 * sound go straight to the controller.
 */
package com.five_corp.ad;

import android.content.Context;
import android.widget.FrameLayout;

import ad.AdController;
import ad.AdEventDispatcher;
import ad.AdLayout;
import ad.AdLoadListener;
import ad.AdSdk;
import ad.SdkRegistry;
import ad.VideoOverlayView;
import ad.cache.ActiveCreative;

/**
 * A 320:180 video ad the host app puts in its layout. loadAdAsync loads an ad for the slot and
 * shows it in this view, as wide as given; the listener hears its events.
 */
public class FiveAdW320H180 extends FrameLayout implements FiveAdInterface {
    private final AdController controller;
    private final int width;

    public FiveAdW320H180(Context context, String slotId, int width) {
        super(context);
        this.width = width;
        this.controller = new AdController(context, slotId, FiveAdFormat.W320_H180, this, SdkRegistry.getInstance().sdk);
    }

    public void setListener(FiveAdListener listener) {
        // Set straight on the controller's listener reference, wrapped so each event names this
        // view as the ad.
        controller.listenerRef.set(new AdEventDispatcher(this, listener));
    }

    public void loadAdAsync() {
        controller.loadAd(true, new AdLoadListener(this));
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

    public static void showAd(FiveAdW320H180 ad, ActiveCreative creative) {
        show(ad, ad.controller, creative, ad.width, 0);
    }

    /**
     * Puts the creative's movie, scaled to width, at the top of the container with room for
     * extraHeight below it, and hands it to the controller.
     */
    static VideoOverlayView show(FrameLayout container, AdController controller, ActiveCreative creative, int width, int extraHeight) {
        AdSdk sdk = SdkRegistry.getInstance().sdk;
        // Keeps the movie's aspect ratio with integer division, e.g. width 640 on a 1280x720 movie
        // gives 640*720/1280 = 360.
        int height = width * creative.creative.movieSize.height / creative.creative.movieSize.width;
        // The whole view is the movie's height plus extraHeight, while the movie and its frame
        // both fill the top width by height; showAd passes 0, so nothing is added below.
        AdLayout layout = new AdLayout(new AdLayout.Size(width, height + extraHeight), new AdLayout.Rect(0, 0, width, height), new AdLayout.Size(width, height), new AdLayout.Rect(0, 0, width, height));
        VideoOverlayView view = new VideoOverlayView(container.getContext(), sdk.logDelegate, sdk.eventTracker, sdk.adCache, creative, sdk.beaconBus, layout, null, container, controller, sdk.tickScheduler, sdk.imageLoader, sdk.adCacheManager.config, sdk.looperPool);
        controller.attachView(view, layout);
        return view;
    }
}
