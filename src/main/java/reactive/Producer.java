/*
 * Backpressure source: request(count) asks it for up to count more items.
 */
package reactive;

public interface Producer {
    void request(long count);
}
