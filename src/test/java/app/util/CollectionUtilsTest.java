/*
 * Checks that CollectionUtils.isNullOrEmpty is true for null and for CollectionUtils.EMPTY, and
 * false for a one-element list.
 */
package app.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import org.junit.Test;

public class CollectionUtilsTest {
    @Test
    public void nullAndEmptyCountAsEmpty() {
        assertTrue(CollectionUtils.isNullOrEmpty(null));
        assertTrue(CollectionUtils.isNullOrEmpty(CollectionUtils.EMPTY));
        assertFalse(CollectionUtils.isNullOrEmpty(Collections.singletonList("a")));
    }
}
