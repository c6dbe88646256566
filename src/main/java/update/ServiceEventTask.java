/*
 * Applies one discovery event on the main thread: kind 0 handles a lost service and any other kind
 * handles a found one. Both branches act only while the discoverer is running and its generation
 * matches the one captured when discovery started. Services are keyed by a (ServiceType, service
 * name) pair that the state store, the resolved map and the resolve tickets share.
 */
package update;

import android.net.nsd.NsdServiceInfo;

import state.ServiceStateStore;

import java.util.LinkedHashMap;
import java.util.Map;
import kotlin.Pair;

public final class ServiceEventTask implements Runnable {
    public final int kind;
    public final NsdDiscoverer owner;
    public final int generation;
    public final ServiceType serviceType;
    public final NsdServiceInfo serviceInfo;

    public ServiceEventTask(NsdDiscoverer owner, int generation, ServiceType serviceType, NsdServiceInfo serviceInfo, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.generation = generation;
        this.serviceType = serviceType;
        this.serviceInfo = serviceInfo;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0: {
                NsdDiscoverer discoverer = this.owner;
                if (discoverer.running && discoverer.generation == this.generation) {
                    ServiceType serviceType = this.serviceType;
                    NsdServiceInfo serviceInfo = this.serviceInfo;
                    Pair servicePairKey = new Pair(serviceType, serviceInfo.getServiceName());
                    ((LinkedHashMap) discoverer.serviceStates.map).remove(servicePairKey);
                    NearbyEndpoint old = (NearbyEndpoint) discoverer.resolved.remove(servicePairKey);
                    if (old != null) {
                        // The callback is notified only when an endpoint had been published for
                        // this service.
                        discoverer.publish();
                    }
                    ResolveJob job = discoverer.resolveJob;
                    if (job != null) {
                        // If the resolve in flight belongs to this service, it is completed as
                        // failed with z true. The platform resolution stops, no retry is scheduled
                        // because the ticket is gone, and the next request starts.
                        if (!((Pair) ((ServiceRequest) job.request).ticket.key).equals(servicePairKey)) {
                            job = null;
                        }
                        if (job != null) {
                            discoverer.handleResolved(job, null, true);
                        }
                    }
                }
                break;
            }

            default: {
                NsdDiscoverer discoverer = this.owner;
                if (discoverer.running && discoverer.generation == this.generation) {
                    ServiceType serviceType = this.serviceType;
                    NsdServiceInfo serviceInfo = this.serviceInfo;
                    ServiceStateStore store = discoverer.serviceStates;
                    Pair key = new Pair(serviceType, serviceInfo.getServiceName());
                    ResolveTicket removed = null;
                    Map map = (LinkedHashMap) store.map;
                    // A service that already holds a ticket is not queued again, so repeated found
                    // events add nothing until it is lost or discovery stops.
                    if (!map.containsKey(key)) {
                        removed = new ResolveTicket(key);
                        map.put(key, removed);
                    }
                    if (removed != null) {
                        discoverer.pendingQueue.add(new ServiceRequest(removed, serviceInfo));
                        discoverer.resolveNext();
                    }
                }
                break;
            }
        }
    }
}
