package app.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

/**
 * Same pattern as AppRequestOptions: overrides only narrow return types so chains stay typed. A
 * cast fails with ClassCastException if the superclass returns a builder of another runtime class.
 */
public class AppRequestBuilder extends RequestBuilder implements Cloneable {

    /**
     * Package-private, so outside this package instances come only from AppRequestManager.as.
     */
    AppRequestBuilder(Glide glide, RequestManager requestManager, Class transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public AppRequestBuilder r0(b1.e_2 transitionOptions) {
        return (AppRequestBuilder) super.r0(transitionOptions);
    }

    @Override
    public AppRequestBuilder a(b1.a_2 requestOptions) {
        return (AppRequestBuilder) super.a(requestOptions);
    }

    /**
     * Not an override: a separately named typed wrapper, so callers get AppRequestBuilder back
     * from c().
     */
    public AppRequestBuilder typedC() {
        return (AppRequestBuilder) super.c();
    }

    /**
     * The cast holds only while the superclass clone keeps the runtime class.
     */
    @Override
    public AppRequestBuilder clone() {
        return (AppRequestBuilder) super.clone();
    }

    @Override
    public AppRequestBuilder decode(Class resourceClass) {
        return (AppRequestBuilder) super.decode(resourceClass);
    }

    @Override
    public AppRequestBuilder f(N0.a_2 strategy) {
        return (AppRequestBuilder) super.f(strategy);
    }

    @Override
    public AppRequestBuilder downsample(DownsampleStrategy strategy) {
        return (AppRequestBuilder) super.downsample(strategy);
    }

    @Override
    public AppRequestBuilder i(int identifier) {
        return (AppRequestBuilder) super.i(identifier);
    }

    /**
     * Not an override: a typed wrapper around j(), named apart like typedC.
     */
    public AppRequestBuilder typedJ() {
        return (AppRequestBuilder) super.j();
    }

    @Override
    public AppRequestBuilder load(Object model) {
        return (AppRequestBuilder) super.load(model);
    }

    /**
     * Because of super, this never reaches the load(Object) override above; the superclass
     * overload chosen for a String argument runs instead.
     */
    public AppRequestBuilder loadString(String path) {
        return (AppRequestBuilder) super.load(path);
    }

    @Override
    public AppRequestBuilder V() {
        return (AppRequestBuilder) super.V();
    }

    @Override
    public AppRequestBuilder W() {
        return (AppRequestBuilder) super.W();
    }

    @Override
    public AppRequestBuilder X() {
        return (AppRequestBuilder) super.X();
    }

    @Override
    public AppRequestBuilder Y() {
        return (AppRequestBuilder) super.Y();
    }

    @Override
    public AppRequestBuilder override(int overrideWidth, int overrideHeight) {
        return (AppRequestBuilder) super.override(overrideWidth, overrideHeight);
    }

    @Override
    public AppRequestBuilder c0(int size) {
        return (AppRequestBuilder) super.c0(size);
    }

    @Override
    public AppRequestBuilder priority(Priority priority) {
        return (AppRequestBuilder) super.priority(priority);
    }

    @Override
    public AppRequestBuilder i0(L0.f_2 option, Object value) {
        return (AppRequestBuilder) super.i0(option, value);
    }

    @Override
    public AppRequestBuilder j0(L0.e_2 key) {
        return (AppRequestBuilder) super.j0(key);
    }

    @Override
    public AppRequestBuilder sizeMultiplier(float sizeMultiplier) {
        return (AppRequestBuilder) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public AppRequestBuilder l0(boolean skip) {
        return (AppRequestBuilder) super.l0(skip);
    }

    @Override
    public AppRequestBuilder m0(L0.k_2 theme) {
        return (AppRequestBuilder) super.m0(theme);
    }

    @Override
    public AppRequestBuilder q0(boolean retain) {
        return (AppRequestBuilder) super.q0(retain);
    }

}
