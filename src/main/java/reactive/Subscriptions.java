package reactive;

import functions.Action;
import functions.Func;

/**
 * Holder for marker interfaces: ProducerBase extends Action and SubscriberBase extends Func.
 */
public abstract class Subscriptions {

    public interface ProducerBase extends Action {
    }

    public interface SubscriberBase extends Func {
    }
}
