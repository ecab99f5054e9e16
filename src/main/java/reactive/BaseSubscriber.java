package reactive;

import rx.internal.util.SubscriptionList;

/**
 * Unsubscription state lives in a private SubscriptionList. add registers into that same group,
 * which unsubscribe acts on.
 */
public abstract class BaseSubscriber implements Subscription {
    private final SubscriptionList disposables = new SubscriptionList();

    @Override
    public final boolean isUnsubscribed() {
        return this.disposables.isUnsubscribed();
    }

    @Override
    public final void unsubscribe() {
        this.disposables.unsubscribe();
    }

    public final void add(Subscription subscription) {
        this.disposables.add(subscription);
    }

    public abstract void onError(Throwable throwable);

    public abstract void onNext(Object value);
}
