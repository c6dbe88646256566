/*
 * Value object for one TV app release: a version string, a ReleaseApk per Edition and a source
 * string. Equality and hashing cover all three fields.
 */
package update;

import java.util.Map;

public final class TvRelease {
    public final String version;
    public final Map<Edition, ReleaseApk> packages;
    public final String source;

    /**
     * packages is stored as given and must be non-null, because equals and hashCode call methods
     * on it.
     */
    public TvRelease(String version, Map packages, String source) {
        P.f_2.e(version, "version");
        P.f_2.e(source, "source");
        this.version = version;
        this.packages = packages;
        this.source = source;
    }

    @Override
    public final boolean equals(Object o) {
        if (this != o) {
            if (o instanceof TvRelease) {
                TvRelease other = (TvRelease) o;
                if (P.f_2.a(version, other.version) && packages.equals(other.packages) && P.f_2.a(source, other.source)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Combines version, packages and source in the same order that equals compares them.
        int result = version.hashCode() * 31;
        result = (packages.hashCode() + result) * 31;
        return source.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "TvRelease(version=" + version + ", packages=" + packages + ", source=" + source + ")";
    }
}
