/*
 * Wraps an AdSession over an ElementContainer that fills this view; load, state, listener and
 * sound calls go to the session's inner session. onMeasure keeps whatever width the parent gives
 * and forces the height to the ad's height for that width.
 */
package com.five_corp.ad;

import android.content.Context;
import android.widget.FrameLayout;

import ad.AdEventDispatcher;
import ad.AdSdk;
import ad.AdSession;
import ad.ElementContainer;
import ad.SdkRegistry;

/**
 * A custom-layout ad the host app puts in its layout: loadAdAsync loads an ad for the slot and lays
 * out its elements over the whole width this view is given, as high as the ad's frame needs.
 */
public class FiveAdCustomLayout extends FrameLayout implements FiveAdInterface {
    private final AdSession session;

    public FiveAdCustomLayout(Context context, String slotId) {
        super(context);
        AdSdk sdk = SdkRegistry.getInstance().sdk;
        ElementContainer container = new ElementContainer(context, sdk);
        this.session = new AdSession(context, slotId, container, sdk, false, true);
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setListener(FiveAdListener listener) {
        session.session.setListener(new AdEventDispatcher(this, listener));
    }

    public void loadAdAsync() {
        // The outer session is passed as the load callback, so it receives the result.
        session.session.loadAd(true, session);
    }

    public FiveAdState getState() {
        return session.session.getState();
    }

    public void enableSound(boolean enabled) {
        session.session.setSoundPreference(enabled);
    }

    /**
     * The ad's height for a width, 0 until it is loaded.
     */
    public int getAdHeight(int width) {
        return session.scaleToAspect(width);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // EXACTLY overrides whatever height the parent offered, so the view's height always
        // follows the ad's.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(getAdHeight(width), MeasureSpec.EXACTLY));
    }
}
