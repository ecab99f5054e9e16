/*
 * Base64-encodes byte arrays into Strings, using alphabets held as byte arrays that are built once
 * when the class loads. encodeBase64 fills an output array of fixed size with four symbols per
 * full three-byte group, then encodes and pads the one or two leftover bytes, and passes the bytes
 * to PlatformKt to become text. The four-argument form swaps in the standard alphabet when bit 0
 * of its mask is set.
 */
package p5;

public abstract class Base64Kt {
    /**
     * The two alphabets differ only in their last two symbols: '+' and '/' against '-' and '_'.
     */
    private static final byte[] BASE64;
    private static final byte[] BASE64_URL_SAFE;

    static {
        okio.ByteString.Companion companion = okio.ByteString.Companion;
        BASE64 = companion.encodeUtf8("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/").getData$okio();
        BASE64_URL_SAFE = companion.encodeUtf8("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_").getData$okio();
    }

    /**
     * Base64-encodes data with the 64-symbol alphabet map. Output size is ((n + 2) / 3) * 4; for n
     * = 4 that is 8 bytes: four from one full group, then two symbols and two pad bytes.
     */
    public static final String encodeBase64(byte[] data, byte[] map) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(data, "<this>");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(map, "map");
        // Every three input bytes, or a final partial group, become four output bytes; n = 0 gives
        // an empty array and an empty String.
        byte[] out = new byte[((data.length + 2) / 3) * 4];
        // Rounds down to a multiple of three so that the loop reads only full groups; for n = 7
        // this is 6, leaving one byte for the tail.
        int length = data.length - (data.length % 3);
        int outIndex = 0;
        for (int index = 0; index < length; index += 3) {
            byte first = data[index];
            int thirdIndex = index + 2;
            byte second = data[index + 1];
            byte third = data[thirdIndex];
            // Masking with 255 stops a negative byte from sign-extending into a negative index.
            out[outIndex] = map[(first & 255) >> 2];
            // Low 2 bits of the first byte join the high 4 bits of the second.
            out[outIndex + 1] = map[((first & 3) << 4) | ((second & 255) >> 4)];
            int lastIndex = outIndex + 3;
            // The low 4 bits of the second byte join the high 2 bits of the third.
            out[outIndex + 2] = map[((second & 15) << 2) | ((third & 255) >> 6)];
            outIndex += 4;
            // The low 6 bits of the third byte make the fourth symbol; & 0x3f already gives 0 to
            // 63, so no 255 mask is needed.
            out[lastIndex] = map[third & 0x3f];
        }
        int remainder = data.length - length;
        if (remainder == 1) {
            byte first = data[length];
            out[outIndex] = map[(first & 255) >> 2];
            int padIndex = outIndex + 2;
            out[outIndex + 1] = map[(first & 3) << 4];
            // 61 is '='; one leftover byte needs two pad bytes.
            out[padIndex + 1] = out[padIndex] = 61;
        } else if (remainder == 2) {
            byte first = data[length];
            byte second = data[length + 1];
            out[outIndex] = map[(first & 255) >> 2];
            int lastIndex = outIndex + 2;
            out[outIndex + 1] = map[((first & 3) << 4) | ((second & 255) >> 4)];
            out[lastIndex] = map[(second & 15) << 2];
            // Two leftover bytes need one pad byte.
            out[lastIndex + 1] = (byte)61;
        }
        return PlatformKt.toUtf8String(out);
    }

    // Default-argument variant: bit 0 of the mask selects the standard alphabet.
    public static String encodeBase64(byte[] data, byte[] map, int mask, Object unused) {
        // For example, mask 1 uses the standard alphabet whatever map was passed; any even mask
        // keeps the caller's map, which must then hold 64 symbols. The last argument is never
        // read.
        if ((mask & 1) != 0) {
            map = BASE64;
        }
        return encodeBase64(data, map);
    }
}
