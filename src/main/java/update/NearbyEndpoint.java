/*
 * Immutable record of a discovered nearby service: its name, host, port and kind. Equality and
 * hashing cover all four fields, so equal endpoints collapse into one entry in sets and maps.
 */
package update;

public final class NearbyEndpoint {
    public final String name;
    public final String host;
    public final int port;
    /**
     * Must be non-null: hashCode calls kind.hashCode() directly, while name and host may be null.
     */
    public final ServiceType kind;

    public NearbyEndpoint(String name, String host, int port, ServiceType kind) {
        P.f_2.e(kind, "kind");
        this.name = name;
        this.host = host;
        this.port = port;
        this.kind = kind;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NearbyEndpoint)) {
            return false;
        }
        NearbyEndpoint other = (NearbyEndpoint) o;
        if (!P.f_2.a(this.name, other.name)) {
            return false;
        }
        if (!P.f_2.a(this.host, other.host)) {
            return false;
        }
        if (this.port != other.port) {
            return false;
        }
        // Enum kinds compare by identity.
        return this.kind == other.kind;
    }

    @Override
    public final int hashCode() {
        // Combines the four fields as ((name*31 + host)*31 + port)*31 + kind. With hashes 1, 2, 3
        // and 4 this gives ((31+2)*31+3)*31+4 = 31810. A missing name or host counts as 0, as
        // equals lets both be null.
        int result = (name == null ? 0 : name.hashCode()) * 31;
        int hostResult = ((host == null ? 0 : host.hashCode()) + result) * 31;
        int portResult = (Integer.hashCode(port) + hostResult) * 31;
        return kind.hashCode() + portResult;
    }

    @Override
    public final String toString() {
        // Labels the text "Nearby" rather than the class name; a null name or host prints as
        // "null".
        return "Nearby(name=" + this.name + ", host=" + this.host + ", port=" + this.port + ", kind=" + this.kind + ")";
    }
}
