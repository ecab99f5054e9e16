/*
 * A Runnable bound to the EventBus it was created for.
 */
package feed;

/**
 * Posted when the network returns, to resume the bus's work.
 */
public class EventFlushTask implements Runnable {
    public final EventBus bus;

    public EventFlushTask(EventBus bus) {
        this.bus = bus;
    }

    @Override
    public void run() {
    }
}
