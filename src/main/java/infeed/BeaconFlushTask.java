/*
 * A Runnable bound to the InFeedBus it was created for.
 */
package infeed;

/**
 * Posted when the network returns, to resume the bus's work.
 */
public class BeaconFlushTask implements Runnable {
    public final InFeedBus bus;

    public BeaconFlushTask(InFeedBus bus) {
        this.bus = bus;
    }

    @Override
    public void run() {
    }
}
