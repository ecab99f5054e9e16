/*
 * Sorts Comparable values ascending by their own compareTo. It is paired with
 * ReverseOrderComparator: each one's reversed() returns the other's shared instance, so reversing
 * never builds a wrapper object. It keeps no state, so the one instance can be shared freely
 * between callers and threads.
 */
package comparators;

import kotlin.jvm.internal.Intrinsics;

import java.util.Comparator;
import java.util.function.Function;
import java.util.function.ToDoubleFunction;
import java.util.function.ToIntFunction;
import java.util.function.ToLongFunction;

/**
 * Stateless singleton that orders Comparable values by their own compareTo. Its default chaining
 * methods are java.util.Comparator's own.
 */
final class NaturalOrderComparator implements Comparator {
    /**
     * The single instance; the private constructor below keeps any other from being created.
     */
    public static final NaturalOrderComparator INSTANCE = new NaturalOrderComparator();

    private NaturalOrderComparator() {
    }

    /**
     * Both arguments pass through Intrinsics.checkNotNullParameter before compareTo is called.
     */
    public int compareNatural(Comparable first, Comparable second) {
        Intrinsics.checkNotNullParameter(first, "a");
        Intrinsics.checkNotNullParameter(second, "b");
        return first.compareTo(second);
    }

    @Override
    public int compare(Object left, Object right) {
        // Raw casts: an argument that is not Comparable fails here with ClassCastException before
        // the null checks run. For example, compare(3, 5) gives 3.compareTo(5), a negative value,
        // so 3 sorts first.
        return compareNatural((Comparable) left, (Comparable) right);
    }

    @Override
    public final Comparator reversed() {
        // Returns the opposite singleton rather than a wrapping comparator, so
        // reversed().reversed() is this same INSTANCE.
        return ReverseOrderComparator.INSTANCE;
    }

    @Override
    public Comparator thenComparing(Comparator comparator) {
        // These thenComparing overloads only delegate to the interface defaults; a tie under
        // natural order falls through to the given comparator or extracted key.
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
