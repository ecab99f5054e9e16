package app.glide;

import L0.k_2;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

/**
 * Every override only narrows the return type, so chained calls keep the AppRequestOptions type
 * without casts at the call site. Each cast throws ClassCastException if the superclass method
 * ever returns an object of another runtime class.
 */
public final class AppRequestOptions extends b1.f_2 implements Cloneable{

    @Override
    public AppRequestOptions i(int identifier) {
        return (AppRequestOptions) super.i(identifier);
    }

    @Override
    public AppRequestOptions V() {
        return (AppRequestOptions) super.V();
    }

    @Override
    public AppRequestOptions W() {
        return (AppRequestOptions) super.W();
    }

    @Override
    public AppRequestOptions X() {
        return (AppRequestOptions) super.X();
    }

    @Override
    public AppRequestOptions Y() {
        return (AppRequestOptions) super.Y();
    }

    @Override
    public AppRequestOptions override(int overrideWidth, int overrideHeight) {
        return (AppRequestOptions) super.override(overrideWidth, overrideHeight);
    }

    @Override
    public AppRequestOptions c0(int size) {
        return (AppRequestOptions) super.c0(size);
    }

    @Override
    public AppRequestOptions priority(Priority priority) {
        return (AppRequestOptions) super.priority(priority);
    }

    @Override
    public AppRequestOptions i0(L0.f_2 option, Object value) {
        return (AppRequestOptions) super.i0(option, value);
    }

    @Override
    public AppRequestOptions j0(L0.e_2 key) {
        return (AppRequestOptions) super.j0(key);
    }

    @Override
    public AppRequestOptions sizeMultiplier(float sizeMultiplier) {
        return (AppRequestOptions) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public AppRequestOptions l0(boolean skip) {
        return (AppRequestOptions) super.l0(skip);
    }

    @Override
    public AppRequestOptions m0(k_2 theme) {
        return (AppRequestOptions) super.m0(theme);
    }

    @Override
    public AppRequestOptions q0(boolean retain) {
        return (AppRequestOptions) super.q0(retain);
    }

    /**
     * AppRequestManager.u uses this on a fresh instance to convert options of any other type into
     * AppRequestOptions.
     */
    @Override
    public AppRequestOptions a(b1.a_2 options) {
        return (AppRequestOptions) super.a(options);
    }

    @Override
    public AppRequestOptions b() {
        return (AppRequestOptions) super.b();
    }

    /**
     * The cast holds only while the superclass clone keeps the runtime class of this object.
     */
    @Override
    public AppRequestOptions clone() {
        return (AppRequestOptions) super.clone();
    }

    @Override
    public AppRequestOptions decode(Class resourceClass) {
        return (AppRequestOptions) super.decode(resourceClass);
    }

    @Override
    public AppRequestOptions f(N0.a_2 strategy) {
        return (AppRequestOptions) super.f(strategy);
    }

    @Override
    public AppRequestOptions downsample(DownsampleStrategy strategy) {
        return (AppRequestOptions) super.downsample(strategy);
    }

}
