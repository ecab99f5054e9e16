/*
 * Checks that Version treats "1.2", "1.2.0" and "01.2" as equal with matching hash codes, so a
 * HashSet keeps only one of them.
 */
package app.glide;

import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class VersionTest {
    @Test
    public void equalVersionsAreOneEntryInAHashSet() {
        assertEquals(1, new HashSet<>(List.of(new Version("1.2"), new Version("1.2.0"), new Version("01.2"))).size());
    }
}
