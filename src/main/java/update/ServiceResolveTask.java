/*
 * Reports a resolve job to its discoverer without a resolved service. Kind 1 passes true as the
 * third argument of handleResolved, and every other kind passes false.
 */
package update;

public final class ServiceResolveTask implements Runnable {
    public final NsdDiscoverer owner;
    public final ResolveJob target;
    public final int kind;

    public ServiceResolveTask(NsdDiscoverer owner, ResolveJob target, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                owner.handleResolved(target, null, false);
                break;
            case 1:
                owner.handleResolved(target, null, true);
                break;
            default:
                owner.handleResolved(target, null, false);
                break;
        }
    }
}
