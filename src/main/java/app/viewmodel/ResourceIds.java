/*
 * Holds a single layout resource id as a compile-time constant.
 */
package app.viewmodel;

/** `ResourceId` */
public abstract class ResourceIds {
    public static final int layoutResId = 2131231329;
}
