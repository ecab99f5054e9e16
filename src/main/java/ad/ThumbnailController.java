/*
 * A still-image ad view. Every playback query answers false or 0, and the playback controls do
 * nothing. On show, the creative's primary image is fetched through the ImageLoader. When it
 * arrives, an ImageView is added and the view registers with the tick scheduler, which starts the
 * updatePlayback calls that report the current time and visibility ratio to the callback. A failed
 * fetch is passed to the callback as a command at position 0.
 */
package ad;

import ad.cache.ActiveCreative;
import ad.cache.DetailedError;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;
import config.AdConfig;
import model.AdFieldValue;
import resource.ImageLoader;
import util.TimeSource;

public class ThumbnailController
        extends AdViewBase
{

    public final Context context2;
    public final PlayerCallback callback;
    public ImageView imageView;
    public ImageLoader.ImageLoadListener listener;
    public final ImageLoader bitmapLoader;
    public final ActiveCreative ad;

    public ThumbnailController(final Context context, final ActiveCreative ad, PlayerCallback callback, TimeSource layoutFactory,
                        final TickScheduler iconFactory, ImageLoader bitmapLoader, AdConfig resourceLoader)
    {
        // Only the creative's movie size, tick scheduler and config reach the base class. The
        // TimeSource argument is not stored.
        super(context, ad.creative.movieSize, null, iconFactory, resourceLoader, false);
        this.context2 = context;
        this.ad = ad;
        this.callback = callback;
        this.bitmapLoader = bitmapLoader;
    }

    @Override
    public boolean isStarted()
    {
        return false;
    }

    @Override
    public boolean isSoundEnabled()
    {
        return false;
    }

    @Override
    public boolean isReplayPending()
    {
        return false;
    }

    @Override
    public boolean isCompleted()
    {
        return false;
    }

    @Override
    public boolean isPlaying()
    {
        return false;
    }

    @Override
    public int getSkipOffset()
    {
        return 0;
    }

    @Override
    public void suspend()
    {

    }

    @Override
    public void prepareOnShow()
    {
        // The load listener is built once and reused by later calls, and each call starts a new
        // fetch.
        if (this.listener == null) {
            this.listener = new ImageLoader.ImageLoadListener()
            {
                @Override
                public void onLoaded(Bitmap bitmap)
                {
                    ThumbnailController.this.imageView = new ImageView(ThumbnailController.this.context2);
                    ThumbnailController.this.imageView.setImageBitmap(bitmap);
                    ThumbnailController.this.addAdView(ThumbnailController.this.imageView);
                    // Registration with the tick scheduler waits until the image is shown, so no
                    // visibility updates are sent before that.
                    ThumbnailController.this.tickScheduler.addListener(ThumbnailController.this);
                }

                @Override
                public void onError(DetailedError error)
                {
                    ThumbnailController.this.callback.onCommand(error, 0);
                }
            };
        }
        ImageLoader loader = this.bitmapLoader;
        AdFieldValue image = this.ad.creative.primaryValue;
        // The store entry is keyed by the image value, and the fetch runs on the loader's
        // executor.
        loader.store.get(image).fetch(image.url, loader.executor).addListener(this.listener);
    }

    @Override
    public void onSeek(int seconds)
    {

    }

    @Override
    public void onRelease()
    {

    }

    @Override
    public void toggleHidden()
    {

    }

    @Override
    public void showAd()
    {

    }

    @Override
    public int getPlayerPosition()
    {
        return 0;
    }

    @Override
    public int getPlayerDuration()
    {
        return 0;
    }

    @Override
    public void replay(final boolean enabled)
    {

    }

    @Override
    public void setSoundEnabled(final boolean soundEnabled)
    {

    }

    @Override
    public void updatePlayback()
    {
        final double visibilityRatio;
        // The ratio is read under the base class lock, and the callback is invoked after the lock
        // is released, with the wall-clock time.
        synchronized (lock) {
            visibilityRatio = getVisibilityRatio();
        }
        this.callback.onTimeUpdate(System.currentTimeMillis(), visibilityRatio);
    }
}
