/*
 * Resolves reflective handles to ScrollingView's three no-argument vertical scroll methods:
 * extent, offset and range. If any lookup fails, the constructor throws NoSuchMethodException, so
 * no partly filled instance exists.
 */
package ad;

import androidx.core.view.ScrollingView;

import java.lang.reflect.Method;

public class ScrollMethodCache
{

    public final Class<ScrollingView> viewClass;
    public final Method computeExtentMethod;
    public final Method computeOffsetMethod;
    public final Method computeRangeMethod;

    public ScrollMethodCache()
            throws NoSuchMethodException
    {
        this.viewClass = ScrollingView.class;
        this.computeExtentMethod = ScrollingView.class.getMethod("computeVerticalScrollExtent", new Class[0]);
        this.computeOffsetMethod = ScrollingView.class.getMethod("computeVerticalScrollOffset", new Class[0]);
        this.computeRangeMethod = ScrollingView.class.getMethod("computeVerticalScrollRange", new Class[0]);
    }

}
