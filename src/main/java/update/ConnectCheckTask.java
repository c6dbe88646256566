package update;

import app.security2.SecurityUtils;

/**
 * Looks for another endpoint after a failed connection and completes the ResultHolder.
 */
public final class ConnectCheckTask implements Runnable {
    public final Endpoint previousService;
    public final Endpoint failedService;
    public final NsdDiscoverer owner;
    public final ResultHolder result;

    public ConnectCheckTask(Endpoint previous, Endpoint failed, NsdDiscoverer owner, ResultHolder result) {
        this.previousService = previous;
        this.failedService = failed;
        this.owner = owner;
        this.result = result;
    }

    @Override
    public final void run() {
        Endpoint fallback = SecurityUtils.selectWirelessFallback(previousService, failedService, owner.services);
        // With discovery stopped the result may be null; either way the waiter is released at
        // once.
        if (!owner.running || fallback != null) {
            result.result = fallback;
            result.latch.countDown();
            return;
        }
        // No fallback yet: restart discovery and give up after a timeout
        NsdDiscoverer discoverer = owner;
        ResultHolder holder = result;
        discoverer.stop();
        discoverer.start();
        discoverer.pendingResult = holder;
        // After 4 seconds the holder is completed with null, unless pendingResult has changed by
        // then.
        discoverer.handler.postDelayed(new DispatchTask(discoverer, holder, 1), 4000L);
    }
}
