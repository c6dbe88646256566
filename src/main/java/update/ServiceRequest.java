/*
 * Value object that pairs a resolve ticket with a discovered service and compares by both fields;
 * DispatchTask queues it for the discoverer's resolution.
 */
package update;

import android.net.nsd.NsdServiceInfo;

import kotlin.jvm.internal.Intrinsics;

public final class ServiceRequest {
    public final ResolveTicket ticket;
    public final NsdServiceInfo service;

    public ServiceRequest(ResolveTicket ticket, NsdServiceInfo service) {
        this.ticket = ticket;
        this.service = service;
    }

    @Override
    public final boolean equals(Object another) {
        if (this == another) {
            return true;
        }
        if (!(another instanceof ServiceRequest)) {
            return false;
        }
        ServiceRequest serviceRequest = (ServiceRequest) another;
        if (!Intrinsics.areEqual(this.ticket, serviceRequest.ticket)) {
            return false;
        }
        return Intrinsics.areEqual(this.service, serviceRequest.service);
    }

    @Override
    public final int hashCode() {
        // Computed as 31 times the ticket hash plus the service hash, consistent with equals using
        // the same two fields. A null field makes this throw.
        return this.service.hashCode() + (this.ticket.hashCode() * 31);
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("Request(ticket=");
        builder.append(this.ticket);
        builder.append(", service=");
        builder.append(this.service);
        builder.append(')');
        return builder.toString();
    }
}
