package p5;

public abstract class B_2 {

    /**
     * Both methods use the same charset field, P4.d_2.b.
     */
    public static final byte[] a(String str) {
        I4.l_2.f(str, "<this>");
        byte[] bytes = str.getBytes(P4.d_2.b);
        I4.l_2.e(bytes, "(this as java.lang.String).getBytes(charset)");
        return bytes;
    }

    public static final String b(byte[] data) {
        I4.l_2.f(data, "<this>");
        return new String(data, P4.d_2.b);
    }


}
