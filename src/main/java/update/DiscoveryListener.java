/*
 * Receives network service discovery callbacks for one service type and passes found and lost
 * services to the discoverer's main-thread handler as ServiceEventTask runs, with kind 1 for found
 * and kind 0 for lost. The generation captured at creation lets those tasks drop events from a
 * discovery session that has since been stopped or restarted. The start, stop and failure
 * callbacks do nothing.
 */
package update;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

public final class DiscoveryListener implements NsdManager.DiscoveryListener {
    public final NsdDiscoverer owner;
    public final int generation;
    public final ServiceType serviceType;

    public DiscoveryListener(NsdDiscoverer discoverer, int generation, ServiceType serviceType) {
        this.owner = discoverer;
        this.generation = generation;
        this.serviceType = serviceType;
    }

    @Override
    public void onDiscoveryStarted(String regType) {
    }

    @Override
    public void onServiceFound(NsdServiceInfo serviceInfo) {
        NsdDiscoverer discoverer = this.owner;
        discoverer.handler.post(new ServiceEventTask(discoverer, this.generation, this.serviceType, serviceInfo, 1));
    }

    @Override
    public void onServiceLost(NsdServiceInfo serviceInfo) {
        NsdDiscoverer discoverer = this.owner;
        discoverer.handler.post(new ServiceEventTask(discoverer, this.generation, this.serviceType, serviceInfo, 0));
    }

    @Override
    public void onDiscoveryStopped(String serviceType) {
    }

    @Override
    public void onStartDiscoveryFailed(String serviceType, int errorCode) {
    }

    @Override
    public void onStopDiscoveryFailed(String serviceType, int errorCode) {
    }
}
