/*
 * Reads the wall clock in epoch milliseconds, which can jump when the system time changes.
 */
package util;

/**
 * The SDK's clock.
 */
public class TimeSource {
    public long now() {
        return System.currentTimeMillis();
    }
}
