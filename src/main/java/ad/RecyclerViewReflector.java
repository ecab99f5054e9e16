/*
 * Resolves reflective Method handles once at construction: RecyclerView child access, child count,
 * adapter, height and child position, plus the adapter's getItemCount through a nested holder.
 * Callers can then invoke them without repeated lookups. Construction throws NoSuchMethodException
 * if any of these methods is absent from the linked RecyclerView classes.
 */
package ad;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Method;

public class RecyclerViewReflector
{
    public final Class recyclerViewClass;
    public final Method getChildAtMethod;
    public final Method getChildCountMethod;
    public final Method getAdapterMethod;
    public final Method getHeightMethod;
    public final Method getChildPositionMethod;
    public final AdapterItemCountReflector itemCountReflector;

    static class AdapterItemCountReflector
    {
        public final Class adapterClass = RecyclerView.Adapter.class;
        /**
         * Resolved in a field initializer, which is why the holder's empty constructor must
         * declare NoSuchMethodException.
         */
        public final Method getItemCountMethod = adapterClass.getMethod("getItemCount");

        public AdapterItemCountReflector() throws NoSuchMethodException {
        }
    }

    public RecyclerViewReflector(AdapterItemCountReflector itemCountReflector) throws NoSuchMethodException {
        recyclerViewClass = RecyclerView.class;
        getChildAtMethod = recyclerViewClass.getMethod("getChildAt", int.class);
        getChildCountMethod = recyclerViewClass.getMethod("getChildCount");
        getAdapterMethod = recyclerViewClass.getMethod("getAdapter");
        getHeightMethod = recyclerViewClass.getMethod("getHeight");
        getChildPositionMethod = recyclerViewClass.getMethod("getChildPosition", View.class);
        this.itemCountReflector = itemCountReflector;
    }
}
