package reactive;

import rx.functions.Action;
import rx.functions.Func1;

/**
 * Holder for marker interfaces: ProducerBase extends Action and SubscriberBase extends Func1.
 */
public abstract class Subscriptions {

    public interface ProducerBase extends Action {
    }

    public interface SubscriberBase extends Func1 {
    }
}
