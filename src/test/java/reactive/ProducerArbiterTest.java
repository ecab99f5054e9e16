/*
 * Exercises ProducerArbiter's request accounting and its shared unsubscription through a minimal
 * Arbiter subclass whose callbacks do nothing. A fake Producer records every request amount it
 * receives, so each test can assert the exact amounts forwarded once setProducer is called. The
 * last two tests check that unsubscribing a child reaches subscriptions added to its parent, and
 * that BaseSubscriber unsubscribes what it holds.
 */
package reactive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class ProducerArbiterTest {
    /**
     * Exposes request through ask and gives the three callbacks empty bodies, so an arbiter can be
     * built directly in a test.
     */
    static class Arbiter extends ProducerArbiter {
        Arbiter() {
        }

        Arbiter(ProducerArbiter parent) {
            super(parent);
        }

        void ask(long count) {
            request(count);
        }

        @Override
        public void onCompleted() {
        }

        @Override
        public void onNext(Object value) {
        }

        @Override
        public void onError(Throwable throwable) {
        }
    }

    private final List<Long> requests = new ArrayList<>();
    private final Producer producer = requests::add;

    @Test
    public void sumsRequestsUntilProducerThenForwards() {
        Arbiter arbiter = new Arbiter();
        arbiter.ask(3);
        arbiter.ask(4);
        // Requests of 3 and 4 made before any producer is set are summed, so the producer first
        // receives 7; the later request of 2 goes straight through.
        arbiter.setProducer(producer);
        arbiter.ask(2);
        assertEquals(Arrays.asList(7L, 2L), requests);
    }

    @Test
    public void saturatesAndSendsMaxWhenNothingRequested() {
        Arbiter arbiter = new Arbiter();
        // Long.MAX_VALUE - 1 plus 5 would overflow, so the total is held at Long.MAX_VALUE. An
        // arbiter that has had no request at all also sends Long.MAX_VALUE.
        arbiter.ask(Long.MAX_VALUE - 1);
        arbiter.ask(5);
        arbiter.setProducer(producer);
        new Arbiter().setProducer(producer);
        assertEquals(Arrays.asList(Long.MAX_VALUE, Long.MAX_VALUE), requests);
    }

    @Test
    public void childWithNoRequestHandsProducerToParent() {
        Arbiter parent = new Arbiter();
        parent.ask(5);
        new Arbiter(parent).setProducer(producer);
        assertEquals(Arrays.asList(5L), requests);
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsNegativeRequest() {
        new Arbiter().ask(-1);
    }

    @Test
    public void unsubscribeReachesGroupSharedWithParent() {
        Arbiter parent = new Arbiter();
        Arbiter child = new Arbiter(parent);
        boolean[] done = new boolean[1];
        parent.add(new Subscription() {
            @Override
            public boolean isUnsubscribed() {
                return done[0];
            }

            @Override
            public void unsubscribe() {
                done[0] = true;
            }
        });
        child.unsubscribe();
        assertTrue(done[0]);
        assertTrue(parent.isUnsubscribed());
    }

    @Test
    public void baseSubscriberUnsubscribesWhatItHolds() {
        BaseSubscriber subscriber = new BaseSubscriber() {
            @Override
            public void onError(Throwable throwable) {
            }

            @Override
            public void onNext(Object value) {
            }
        };
        Arbiter held = new Arbiter();
        subscriber.add(held);
        subscriber.unsubscribe();
        assertTrue(held.isUnsubscribed() && subscriber.isUnsubscribed());
    }
}
