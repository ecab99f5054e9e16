/*
 * Only the one-argument addView is overridden, so the other overloads keep their own params. Every
 * child added through it shares the one LayoutParams object, so assigning a new object affects
 * only children added later.
 */
package ui;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds an ad view's content. Each child gets layoutParams, the size and offset AdViewBase works
 * out for the crop.
 */
public class AdContainer extends FrameLayout {
    public FrameLayout.LayoutParams layoutParams;

    public AdContainer(Context context, FrameLayout.LayoutParams layoutParams) {
        super(context);
        this.layoutParams = layoutParams;
    }

    @Override
    public void addView(View child) {
        super.addView(child, layoutParams);
    }
}
