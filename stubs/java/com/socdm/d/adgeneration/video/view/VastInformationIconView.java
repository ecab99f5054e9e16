// Stand-in for the outside ad SDK's VAST information icon (AdGeneration): a frame holding the
// animated icon and the view whose state is shown open or closed.
package com.socdm.d.adgeneration.video.view;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class VastInformationIconView extends FrameLayout {
    View animationView;
    View targetView;

    public VastInformationIconView(Context context) {
        super(context);
        animationView = new View(context);
        targetView = new View(context);
        targetView.setVisibility(GONE);
        addView(animationView);
        addView(targetView);
    }

    void updateViewState(View view, boolean opened) {
        view.setVisibility(opened ? VISIBLE : GONE);
    }
}
