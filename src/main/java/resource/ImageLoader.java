package resource;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import ad.LogDelegate;
import model.AdFieldValue;

/**
 * Loads creatives' images from the resource cache.
 */
public class ImageLoader {
    public final LogDelegate logDelegate;
    public final CacheManager cache;

    public ImageLoader(LogDelegate logDelegate, CacheManager cache) {
        this.logDelegate = logDelegate;
        this.cache = cache;
    }

    /**
     * A view of the cached image.
     */
    public ImageView load(Context context, AdFieldValue image) {
        ImageView view = new ImageView(context);
        view.setImageBitmap(BitmapFactory.decodeFile(cache.getEvent(image).getLocalPath()));
        return view;
    }
}
