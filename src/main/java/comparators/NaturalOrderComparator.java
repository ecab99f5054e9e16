package comparators;

import checks.NullChecks;

import j$.util.Comparator$_CC;

import java.util.Comparator;
import java.util.function.Function;
import java.util.function.ToDoubleFunction;
import java.util.function.ToIntFunction;
import java.util.function.ToLongFunction;

/**
 * Stateless singleton that orders Comparable values by their own compareTo. It implements both
 * java.util.Comparator and j$.util.Comparator, so the default chaining methods are routed through
 * Comparator$_CC.
 */
final class NaturalOrderComparator implements Comparator, j$.util.Comparator {
    public static final NaturalOrderComparator INSTANCE = new NaturalOrderComparator();

    private NaturalOrderComparator() {
    }

    /**
     * Both arguments pass through NullChecks.checkNotNull before compareTo is called.
     */
    public int compareNatural(Comparable first, Comparable second) {
        NullChecks.checkNotNull(first, "a");
        NullChecks.checkNotNull(second, "b");
        return first.compareTo(second);
    }

    @Override
    public int compare(Object left, Object right) {
        // A non-Comparable argument fails this cast with ClassCastException.
        return compareNatural((Comparable) left, (Comparable) right);
    }

    @Override
    public final Comparator reversed() {
        // Returns the shared reverse singleton, so reversing twice yields INSTANCE again.
        return ReverseOrderComparator.INSTANCE;
    }

    @Override
    public Comparator thenComparing(Comparator comparator) {
        return Comparator$_CC.$default$thenComparing(this, comparator);
    }

    @Override
    public Comparator thenComparingDouble(ToDoubleFunction function) {
        return Comparator$_CC.$default$thenComparingDouble(this, function);
    }

    @Override
    public Comparator thenComparingInt(ToIntFunction function) {
        return Comparator$_CC.$default$thenComparingInt(this, function);
    }

    @Override
    public Comparator thenComparingLong(ToLongFunction function) {
        return Comparator$_CC.$default$thenComparingLong(this, function);
    }

    @Override
    public Comparator thenComparing(Function function) {
        return Comparator$_CC.$default$thenComparing(this, function);
    }

    @Override
    public Comparator thenComparing(Function function, Comparator comparator) {
        return Comparator$_CC.$default$thenComparing(this, function, comparator);
    }
}
