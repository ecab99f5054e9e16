/*
 * Offers two ways to get a cached image: load decodes synchronously into a new ImageView, while
 * ImageStore.get makes an ImageFetch that decodes on an executor and reports to listeners on the
 * main thread. A fetch records its result once, under its own lock; a listener added before then
 * waits in a list, and one added after is posted at once.
 */
package resource;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import ad.LogDelegate;
import ad.cache.AdErrorCode;
import ad.cache.DetailedError;
import model.AdFieldValue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Loads creatives' images from the resource cache.
 */
public class ImageLoader {
    public final LogDelegate logDelegate;
    public final CacheManager cache;
    /**
     * A single thread, so decodes queued here run one after another; fetch uses whichever executor
     * it is given.
     */
    public final Executor executor = Executors.newSingleThreadExecutor();
    public final ImageStore store = new ImageStore();
    /**
     * Bound to the main looper, so listener callbacks run on the main thread whichever thread
     * finishes the fetch.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ImageLoader(LogDelegate logDelegate, CacheManager cache) {
        this.logDelegate = logDelegate;
        this.cache = cache;
    }

    /**
     * A view of the cached image.
     */
    public ImageView load(Context context, AdFieldValue image) {
        ImageView view = new ImageView(context);
        // Decodes on the calling thread and reports no error; a missing or undecodable file leaves
        // the view empty.
        view.setImageBitmap(BitmapFactory.decodeFile(cache.getFile(image).getLocalPath()));
        return view;
    }

    /**
     * Told on the main thread.
     */
    public interface ImageLoadListener {
        void onLoaded(Bitmap bitmap);

        void onError(DetailedError error);
    }

    public class ImageStore {
        public ImageFetch get(AdFieldValue image) {
            // Each call makes a new ImageFetch, so fetching the same image twice decodes it twice.
            return new ImageFetch(cache.getFile(image));
        }
    }

    /**
     * Decodes a cached image on the executor; listeners added before or after get the result.
     */
    public class ImageFetch {
        public final ResourceFile event;
        public final List<ImageLoadListener> listeners = new ArrayList<>();
        public boolean done;
        public Bitmap bitmap;
        public DetailedError error;

        public ImageFetch(ResourceFile event) {
            this.event = event;
        }

        public ImageFetch fetch(final String url, Executor executor) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // decodeFile returns null rather than throwing for a missing or undecodable
                    // file, so null is the only failure signal.
                    Bitmap decoded = BitmapFactory.decodeFile(event.getLocalPath());
                    finish(decoded, decoded != null ? null : new DetailedError(AdErrorCode.FIVE_DIRECTORY_LOAD_DATA_IO_EXCEPTION,
                            "Image: " + url + ", file path: " + event.getLocalPath()));
                }
            });
            return this;
        }

        public void addListener(ImageLoadListener listener) {
            synchronized (this) {
                // Checking done and queueing under the lock that finish uses means a listener is
                // either in the copied list or sees done, never both and never neither.
                if (!done) {
                    listeners.add(listener);
                    return;
                }
            }
            post(listener);
        }

        public void finish(Bitmap bitmap, DetailedError error) {
            List<ImageLoadListener> waiting;
            synchronized (this) {
                this.bitmap = bitmap;
                this.error = error;
                done = true;
                // Copying and clearing inside the lock lets posting run outside it and ensures no
                // listener is notified twice.
                waiting = new ArrayList<>(listeners);
                listeners.clear();
            }
            for (ImageLoadListener listener : waiting) {
                post(listener);
            }
        }

        public void post(final ImageLoadListener listener) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A null bitmap goes to onError; if finish received null for both, onError
                    // gets null.
                    if (bitmap != null) {
                        listener.onLoaded(bitmap);
                    } else {
                        listener.onError(error);
                    }
                }
            });
        }
    }
}
