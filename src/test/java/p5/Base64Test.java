/*
 * Compares Base64Kt.encodeBase64 with java.util.Base64 for the standard alphabet with padding and
 * for the URL-safe alphabet, and checks that PlatformKt's UTF-8 conversion round-trips.
 */
package p5;

import static org.junit.Assert.assertEquals;

import java.util.Base64;
import org.junit.Test;

public class Base64Test {
    private static final byte[] DATA = {(byte) 0xFB, (byte) 0xFF, 0x10, (byte) 0x80, 0x7F};

    @Test
    public void encodesWithStandardAlphabetAndPaddingForEveryRemainder() {
        // Prefixes of length 0 through 5 cover input lengths with remainders 0, 1 and 2 modulo 3,
        // so every padding case is compared.
        for (int n = 0; n <= DATA.length; n++) {
            byte[] data = java.util.Arrays.copyOf(DATA, n);
            assertEquals(Base64.getEncoder().encodeToString(data), Base64Kt.encodeBase64(data, new byte[0], 1, null));
        }
    }

    @Test
    public void encodesWithUrlSafeAlphabet() {
        byte[] urlSafe = PlatformKt.asUtf8ToByteArray("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_");
        assertEquals(Base64.getUrlEncoder().encodeToString(DATA), Base64Kt.encodeBase64(DATA, urlSafe));
    }

    @Test
    public void convertsUtf8BothWays() {
        assertEquals("募集", PlatformKt.toUtf8String(PlatformKt.asUtf8ToByteArray("募集")));
        assertEquals(6, PlatformKt.asUtf8ToByteArray("募集").length);
    }
}
