package update;

/**
 * The one resolve in flight: its request, the 2.5 s timeout (ServiceResolveTask kind 1, which also
 * cancels the resolution) and the listener handed to NsdManager.
 */
public final class ResolveJob {
    public final ServiceRequest request;
    public final ServiceResolveTask timeoutTask;
    public final ResolveListener listener;

    public ResolveJob(NsdDiscoverer discoverer, ServiceRequest request) {
        this.request = request;
        this.timeoutTask = new ServiceResolveTask(discoverer, this, 1);
        this.listener = new ResolveListener(discoverer, this);
    }
}
