/*
 * Sorts Comparable values descending by swapping the operands of compareTo. It is a stateless
 * singleton whose reversed() returns the natural-order singleton, so flipping back and forth
 * allocates nothing.
 */
package comparators;

import kotlin.jvm.internal.Intrinsics;

import java.util.Comparator;
import java.util.function.Function;
import java.util.function.ToDoubleFunction;
import java.util.function.ToIntFunction;
import java.util.function.ToLongFunction;

final class ReverseOrderComparator implements Comparator {
    /**
     * The single shared instance; the private constructor below prevents any other.
     */
    public static final ReverseOrderComparator INSTANCE = new ReverseOrderComparator();

    private ReverseOrderComparator() {
    }

    /**
     * Both arguments pass through Intrinsics.checkNotNullParameter before comparing.
     */
    public int compareReverse(Comparable first, Comparable second) {
        Intrinsics.checkNotNullParameter(first, "a");
        Intrinsics.checkNotNullParameter(second, "b");
        // Swapped operands give the descending order. For example, compareReverse(3, 5) calls
        // 5.compareTo(3), which is positive, so 5 sorts before 3.
        return second.compareTo(first);
    }

    @Override
    public int compare(Object left, Object right) {
        // Raw casts: an argument that is not Comparable throws ClassCastException here, before the
        // null checks.
        return compareReverse((Comparable) left, (Comparable) right);
    }

    @Override
    public final Comparator reversed() {
        // Going back to ascending order reuses the natural-order singleton instead of wrapping
        // this comparator.
        return NaturalOrderComparator.INSTANCE;
    }

    @Override
    public Comparator thenComparing(Comparator comparator) {
        // These overloads only delegate to the interface defaults; the secondary ordering breaks
        // ties left by the descending comparison.
        return Comparator.super.thenComparing(comparator);
    }

    @Override
    public Comparator thenComparingDouble(ToDoubleFunction function) {
        return Comparator.super.thenComparingDouble(function);
    }

    @Override
    public Comparator thenComparingInt(ToIntFunction function) {
        return Comparator.super.thenComparingInt(function);
    }

    @Override
    public Comparator thenComparingLong(ToLongFunction function) {
        return Comparator.super.thenComparingLong(function);
    }

    @Override
    public Comparator thenComparing(Function function) {
        return Comparator.super.thenComparing(function);
    }

    @Override
    public Comparator thenComparing(Function function, Comparator comparator) {
        return Comparator.super.thenComparing(function, comparator);
    }
}
