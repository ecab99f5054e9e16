// Stand-in for the outside ad SDK's wipe (a small floating ad, AdGeneration): it does no network
// or ad work. preload() reports a received ad on the main looper; show() puts a plain solid box in
// the activity's corner, and a tap on it closes the wipe as the user would.
package com.socdm.d.adgeneration.wipe;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.socdm.d.adgeneration.ADGConsts;

public class ADGWipe {
    private final Context context;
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
    private ADGConsts.ADGWipePosition position = ADGConsts.ADGWipePosition.BOTTOM_RIGHT;
    private int marginBottom;
    private ADGWipeListener listener;
    private View view;

    public ADGWipe(Context context) {
        this.context = context;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public void setPosition(ADGConsts.ADGWipePosition position) {
        this.position = position;
    }

    /** In pixels. */
    public void setMarginBottom(int marginBottom) {
        this.marginBottom = marginBottom;
    }

    public void setAdListener(ADGWipeListener listener) {
        this.listener = listener;
    }

    public void preload() {
        handler.removeCallbacks(deliver);
        handler.post(deliver);
    }

    public void show() {
        if (view != null || !(context instanceof Activity)) {
            return;
        }
        float density = context.getResources().getDisplayMetrics().density;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                (int) (128 * density), (int) (72 * density), position.gravity);
        params.bottomMargin = marginBottom;
        view = new View(context);
        view.setBackgroundColor(0xFFB0BEC5);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ADGWipeListener closed = listener;
                dismiss();
                if (closed != null) {
                    closed.onCloseWipe();
                }
            }
        });
        ((ViewGroup) ((Activity) context).findViewById(android.R.id.content)).addView(view, params);
    }

    public void dismiss() {
        handler.removeCallbacks(deliver);
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        view = null;
    }
}
