/*
 * Delivers a resolved NsdServiceInfo for a resolve job to the discoverer's handleResolved with the
 * flag false; ServiceResolveTask covers the cases that have no service.
 */
package update;

import android.net.nsd.NsdServiceInfo;

public final class ResolvedServiceTask implements Runnable {
    public final NsdDiscoverer owner;
    public final ResolveJob target;
    public final NsdServiceInfo serviceInfo;

    public ResolvedServiceTask(NsdDiscoverer owner, ResolveJob target, NsdServiceInfo serviceInfo) {
        this.owner = owner;
        this.target = target;
        this.serviceInfo = serviceInfo;
    }

    @Override
    public final void run() {
        owner.handleResolved(target, serviceInfo, false);
    }
}
