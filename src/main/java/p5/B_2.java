package p5;

public abstract class B_2 {

    /**
     * Both methods use the same charset field, kotlin.text.Charsets.UTF_8.
     */
    public static final byte[] a(String str) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(str, "<this>");
        byte[] bytes = str.getBytes(kotlin.text.Charsets.UTF_8);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(bytes, "(this as java.lang.String).getBytes(charset)");
        return bytes;
    }

    public static final String b(byte[] data) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(data, "<this>");
        return new String(data, kotlin.text.Charsets.UTF_8);
    }


}
