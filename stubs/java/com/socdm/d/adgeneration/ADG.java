// Stand-in for the outside ad SDK's banner view (AdGeneration): it does no network or ad work.
// It is a plain solid box the size of its frame, and start() reports a received ad to its listener
// on the main looper without fetching anything.
package com.socdm.d.adgeneration;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.amazon.device.ads.DTBAdResponse;

public class ADG extends View {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable deliver = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onReceiveAd();
            }
        }
    };
    private String locationId;
    private AdFrameSize frameSize = AdFrameSize.RECT;
    private ADGListener listener;
    private DTBAdResponse bidResponse;

    public ADG(Context context) {
        super(context);
        setBackgroundColor(0xFFE0E0E0);
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public void setAdFrameSize(AdFrameSize frameSize) {
        this.frameSize = frameSize;
        requestLayout();
    }

    public void setAdListener(ADGListener listener) {
        this.listener = listener;
    }

    /** Kept only: the stand-in sends no bid anywhere. */
    public void addHeaderBiddingParamsWithAmznAdResponse(DTBAdResponse response) {
        this.bidResponse = response;
    }

    /** Reports the plain box as the received ad; a second start before delivery reports once. */
    public void start() {
        handler.removeCallbacks(deliver);
        handler.post(deliver);
    }

    public void stop() {
        handler.removeCallbacks(deliver);
    }

    public void pause() {
        handler.removeCallbacks(deliver);
    }

    /** The stand-in never refreshes, so there is no timer to resume. */
    public void resumeRefreshTimer() {
    }

    public void destroyAdView() {
        stop();
        listener = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (frameSize.width * density), widthMeasureSpec),
                resolveSize((int) (frameSize.height * density), heightMeasureSpec));
    }

    public enum AdFrameSize {
        RECT(300, 250);

        final int width;
        final int height;

        AdFrameSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
}
