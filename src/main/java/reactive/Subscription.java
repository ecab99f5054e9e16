/*
 * Redeclares rx.Subscription's two methods for this package's subscriber types.
 */
package reactive;

public interface Subscription extends rx.Subscription {
    boolean isUnsubscribed();

    void unsubscribe();
}
