package ad;

import androidx.core.widget.NestedScrollView;

/**
 * Holds NestedScrollView.class, so androidx.core must be present when this is constructed.
 */
public class ScrollViewClassHolder {
    public final Class scrollViewClass;

    public ScrollViewClassHolder() {
        // reads a NestedScrollView member and keeps a reference to the class
        final int scrollFlag = NestedScrollView.G;
        scrollViewClass = NestedScrollView.class;
    }
}
