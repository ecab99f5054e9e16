/*
 * Owns one TextureView and turns its texture callbacks into a Surface for listeners. texture,
 * surface and requested change only under the instance lock, while listeners are called outside it
 * from a copy-on-write list. A surface is handed out only after requestSurface, and a listener
 * added after that misses a surface delivered before it joined; invalidateSurface and stop
 * withdraw the request.
 */
package surface;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

import ad.LogDelegate;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Gives a movie player the surface of the TextureView that its ad view shows. After
 * requestSurface the listeners get onSurfaceCreated whenever the view's texture is ready, and
 * onSurfaceDestroyed when it goes or the surface is given up.
 */
public class SurfaceProvider implements TextureView.SurfaceTextureListener {
    public final TextureView view;
    public final LogDelegate log;
    public final List<SurfaceListener> listeners = new CopyOnWriteArrayList<>();
    public SurfaceTexture texture;
    public Surface surface;
    public boolean requested;

    public interface SurfaceListener {
        void onSurfaceCreated(Surface surface);

        void onSurfaceDestroyed();
    }

    public SurfaceProvider(Context context, LogDelegate log) {
        this.log = log;
        view = new TextureView(context);
        view.setSurfaceTextureListener(this);
    }

    public void addListener(SurfaceListener listener) {
        listeners.add(listener);
    }

    public void requestSurface() {
        Surface current;
        synchronized (this) {
            requested = true;
            current = surface;
        }
        // With no surface yet, delivery waits for onSurfaceTextureAvailable, which checks
        // requested.
        if (current != null) {
            for (SurfaceListener listener : listeners) {
                listener.onSurfaceCreated(current);
            }
        }
    }

    /**
     * The listeners drop the current surface; the next request gets a fresh one on the same
     * texture.
     */
    public void invalidateSurface() {
        Surface old;
        synchronized (this) {
            requested = false;
            old = surface;
            // The replacement is made now but is delivered only by a later requestSurface.
            surface = texture == null ? null : new Surface(texture);
        }
        if (old != null) {
            for (SurfaceListener listener : listeners) {
                listener.onSurfaceDestroyed();
            }
            // Released only after every listener has been told, so none is still drawing into it.
            old.release();
        }
    }

    public synchronized void stop() {
        // Only clears the request: the current surface stays alive and no listener is told.
        requested = false;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        Surface created;
        synchronized (this) {
            texture = surfaceTexture;
            // A surface is created whether requested or not, so a later requestSurface can deliver
            // it at once.
            surface = new Surface(surfaceTexture);
            created = requested ? surface : null;
        }
        if (created != null) {
            for (SurfaceListener listener : listeners) {
                listener.onSurfaceCreated(created);
            }
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        Surface old;
        synchronized (this) {
            old = surface;
            texture = null;
            surface = null;
        }
        // Unlike invalidateSurface, this tells listeners even when none was ever given a surface.
        for (SurfaceListener listener : listeners) {
            listener.onSurfaceDestroyed();
        }
        if (old != null) {
            old.release();
        }
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    /**
     * A size change keeps the same surface, so listeners are not told.
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
