/*
 * A checked exception that carries only the underlying cause.
 */
package ads.moat;

/**
 * Wraps any failure of a reflective call into the measurement SDK.
 */
public class MoatException extends Exception {
    public MoatException(Throwable cause) {
        super(cause);
    }
}
