/*
 * Checks NaturalOrderComparator and ReverseOrderComparator as Comparator singletons: ascending and
 * reversed sorting, reversing back, tie-breaking and null handling.
 */
package comparators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class ComparatorsTest {
    @Test
    public void ordersAscendingAndReversedDescending() {
        List<Integer> list = new ArrayList<>(Arrays.asList(3, 1, 2));
        list.sort(NaturalOrderComparator.INSTANCE);
        assertEquals(Arrays.asList(1, 2, 3), list);
        list.sort(NaturalOrderComparator.INSTANCE.reversed());
        assertEquals(Arrays.asList(3, 2, 1), list);
        // Reversing the reverse comparator must return the natural singleton itself, not a new
        // wrapper.
        assertSame(NaturalOrderComparator.INSTANCE, ReverseOrderComparator.INSTANCE.reversed());
    }

    @Test
    public void thenComparingBreaksTies() {
        List<BigDecimal> list = new ArrayList<>(Arrays.asList(new BigDecimal("1.00"), new BigDecimal("1.0")));
        // 1.00 and 1.0 compare equal by value, so their scales, 2 and 1, decide the order and 1.0
        // comes first.
        list.sort(NaturalOrderComparator.INSTANCE.thenComparingInt(d -> ((BigDecimal) d).scale()));
        assertEquals("[1.0, 1.00]", list.toString());
    }

    @Test(expected = NullPointerException.class)
    public void rejectsNull() {
        NaturalOrderComparator.INSTANCE.compare(null, 1);
    }
}
