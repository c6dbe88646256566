/*
 * Connects one platform resolve request back to the discoverer's main-thread handler. Success
 * posts a ResolvedServiceTask with the resolved info, and failure posts a ServiceResolveTask of
 * kind 2 for the same job. Carrying the ResolveJob lets handleResolved ignore callbacks from a job
 * that is no longer current.
 */
package update;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

public final class ResolveListener implements NsdManager.ResolveListener {
    public final NsdDiscoverer owner;
    public final ResolveJob resolveJob;

    public ResolveListener(NsdDiscoverer discoverer, ResolveJob resolveJob) {
        this.owner = discoverer;
        this.resolveJob = resolveJob;
    }

    @Override
    public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
        NsdDiscoverer discoverer = this.owner;
        discoverer.handler.post(new ServiceResolveTask(discoverer, this.resolveJob, 2));
    }

    @Override
    public void onServiceResolved(NsdServiceInfo serviceInfo) {
        NsdDiscoverer discoverer = this.owner;
        discoverer.handler.post(new ResolvedServiceTask(discoverer, this.resolveJob, serviceInfo));
    }
}
