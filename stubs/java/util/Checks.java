// Stand-in for the embedded outside SDK's argument checks (app/sdk).
package util;

public class Checks {
    public static <T> T checkNotNull(T value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
        return value;
    }
}
