/*
 * Receives items through onNext and termination through onCompleted or onError.
 */
package reactive;

public interface Subscriber {
    void onCompleted();

    void onNext(Object value);

    void onError(Throwable throwable);
}
