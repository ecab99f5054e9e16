package ad;

import android.net.ConnectivityManager;
import android.net.Network;

/**
 * Forwards each network-available event to the owning SDK, after the base implementation runs.
 */
public class NetworkAvailabilityCallback extends ConnectivityManager.NetworkCallback {
    public final AdSdk owner;

    public NetworkAvailabilityCallback(AdSdk owner) {
        this.owner = owner;
    }

    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);
        this.owner.resumeQueues();
    }
}
