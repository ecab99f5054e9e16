/*
 * Converts between Strings and byte arrays as UTF-8; Base64Kt uses the byte-to-String half to turn
 * its output into text.
 */
package p5;

public abstract class PlatformKt {

    /**
     * Both methods use the same charset field, kotlin.text.Charsets.UTF_8.
     */
    public static final byte[] asUtf8ToByteArray(String str) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(str, "<this>");
        byte[] bytes = str.getBytes(kotlin.text.Charsets.UTF_8);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(bytes, "(this as java.lang.String).getBytes(charset)");
        return bytes;
    }

    public static final String toUtf8String(byte[] data) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(data, "<this>");
        // This String constructor replaces malformed byte sequences instead of throwing.
        return new String(data, kotlin.text.Charsets.UTF_8);
    }


}
