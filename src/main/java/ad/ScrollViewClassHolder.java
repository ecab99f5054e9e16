package ad;

import androidx.core.widget.NestedScrollView;

/**
 * Holds NestedScrollView.class, so androidx.core must be present when this is constructed.
 */
public class ScrollViewClassHolder {
    public final Class scrollViewClass;

    public ScrollViewClassHolder() {
        // keeps a reference to the class, which loads it
        scrollViewClass = NestedScrollView.class;
    }
}
