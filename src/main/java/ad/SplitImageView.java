/*
 * Stacks two images from a SplitImageSpec in one frame. The primary fills the frame, and the
 * secondary starts at zero width. onDimensionsChanged widens it to this view's width scaled by the
 * given width-to-height ratio.
 */
package ad;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import resource.ImageLoader;
import spec.SplitImageSpec;

public class SplitImageView extends FrameLayout implements DimensionListener {
    public final ImageView primaryImage;
    public final ImageView secondaryImage;

    public SplitImageView(Context context, ImageLoader loader, SplitImageSpec config) {
        super(context);

        primaryImage = loader.load(context, config.primary);
        secondaryImage = loader.load(context, config.secondary);
        // If either image fails to load, no child is added and the view stays empty.
        if (primaryImage == null || secondaryImage == null) {
            return;
        }

        primaryImage.setScaleType(ImageView.ScaleType.FIT_XY);
        secondaryImage.setScaleType(ImageView.ScaleType.FIT_XY);

        this.addView(primaryImage, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        this.addView(secondaryImage, new FrameLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onDimensionsChanged(int width, int height) {
        ViewGroup.LayoutParams p = secondaryImage.getLayoutParams();
        // Integer math, multiplied first: a view 300 wide with dimensions 16 by 9 gives 300*16/9 =
        // 533.
        p.width = (getWidth() * width / height);
        secondaryImage.setLayoutParams(p);
    }
}
