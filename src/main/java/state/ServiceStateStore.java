package state;

import java.util.LinkedHashMap;

import update.ResolveTicket;

/** The live resolve ticket of each found service, by its (ServiceType, service name) key. */
public final class ServiceStateStore {
    public LinkedHashMap map;

    /** True while the ticket is still its service's live ticket (not lost, not replaced). */
    public final boolean containsState(ResolveTicket ticket) {
        return this.map.get(ticket.key) == ticket;
    }
}
