package update;

/**
 * Tracks one found service while it waits for resolution. Equality is identity: a service lost and
 * found again gets a new ticket, so retries queued under the old one are dropped.
 */
public final class ResolveTicket {
    /** The (ServiceType, service name) pair. */
    public final Object key;
    /** Failed resolves so far; the fourth failure drops the request. */
    public int attempts;

    public ResolveTicket(Object key) {
        this.key = key;
    }
}
