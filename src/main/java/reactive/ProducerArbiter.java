/*
 * Buffers backpressure requests until a Producer is attached, then forwards them; it can also
 * share its unsubscription group with a parent. Before setProducer, request accumulates counts in
 * requested. setProducer then asks the producer for that total, or for Long.MAX_VALUE if nothing
 * was ever requested. If a parent exists and nothing was requested here, the producer is handed to
 * the parent instead, so the parent's pending demand applies.
 */
package reactive;

import rx.internal.util.SubscriptionList;

public abstract class ProducerArbiter implements Subscriber, Subscription {
    private final SubscriptionList subscriptions;
    private final ProducerArbiter parent;
    private Producer producer;
    // Long.MIN_VALUE marks that nothing has been requested yet
    private long requested = Long.MIN_VALUE;

    protected ProducerArbiter() {
        this(null, false);
    }

    /**
     * Called only under the lock in request. For example, requests of 5 then 3 give 8.
     * Long.MAX_VALUE plus 1 wraps negative and is clamped back to Long.MAX_VALUE. A first request
     * of 0 stores 0, which still counts as requested.
     */
    private void addRequested(long count) {
        long current = this.requested;
        if (current == Long.MIN_VALUE) {
            this.requested = count;
            return;
        }
        long sum = current + count;
        // saturate on overflow
        if (sum < 0) {
            this.requested = Long.MAX_VALUE;
        } else {
            this.requested = sum;
        }
    }

    @Override
    public final boolean isUnsubscribed() {
        return this.subscriptions.isUnsubscribed();
    }

    @Override
    public final void unsubscribe() {
        this.subscriptions.unsubscribe();
    }

    public final void add(Subscription subscription) {
        this.subscriptions.add(subscription);
    }

    public void onStart() {
    }

    /**
     * The lock only guards reading the producer and updating the count; producer.request runs
     * outside it.
     */
    protected final void request(long count) {
        if (count < 0) {
            throw new IllegalArgumentException("number requested cannot be negative: " + count);
        }
        Producer producer;
        synchronized (this) {
            producer = this.producer;
            if (producer == null) {
                addRequested(count);
                return;
            }
        }
        producer.request(count);
    }

    public void setProducer(Producer producer) {
        long current;
        ProducerArbiter producerArbiter;
        boolean passToParent;
        synchronized (this) {
            current = this.requested;
            this.producer = producer;
            producerArbiter = this.parent;
            // The producer field and the count are read together under the lock, so a concurrent
            // request either lands in requested before this snapshot or goes straight to the new
            // producer.
            passToParent = producerArbiter != null && current == Long.MIN_VALUE;
        }
        if (passToParent) {
            producerArbiter.setProducer(producer);
        } else if (current == Long.MIN_VALUE) {
            // No demand was ever recorded, so the request is unbounded.
            producer.request(Long.MAX_VALUE);
        } else {
            producer.request(current);
        }
    }

    protected ProducerArbiter(ProducerArbiter producerArbiter) {
        this(producerArbiter, true);
    }

    protected ProducerArbiter(ProducerArbiter producerArbiter, boolean shareSubscriptions) {
        this.parent = producerArbiter;
        // The default constructor passes false. The one-argument parent constructor shares the
        // parent's SubscriptionList, so unsubscribing either one unsubscribes both.
        this.subscriptions = (!shareSubscriptions || producerArbiter == null) ? new SubscriptionList() : producerArbiter.subscriptions;
    }
}
