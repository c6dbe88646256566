/*
 * Immutable value holding one package's edition, version name, version code, minimum SDK and guard
 * item set. Equality and hashing cover all five fields, so two identities match only when every
 * field matches.
 */
package update;

import java.util.LinkedHashSet;

public final class ApkIdentity {
    public final Edition edition;
    public final int minSdk;
    public final LinkedHashSet guardItems;
    public final long code;
    public final String version;

    /**
     * The set is assigned by reference, so later changes to it alter equals and hashCode results.
     */
    public ApkIdentity(Edition edition, String version, long code, int minSdk, LinkedHashSet guardItems) {
        this.edition = edition;
        this.version = version;
        this.code = code;
        this.minSdk = minSdk;
        this.guardItems = guardItems;
    }

    @Override
    public final boolean equals(Object object) {
        if (this != object) {
            if (object instanceof ApkIdentity) {
                ApkIdentity o = (ApkIdentity) object;
                // A mismatch in any one field makes the identities unequal. version and guardItems
                // must be non-null here or the equals call throws.
                if (this.edition != o.edition || !this.version.equals(o.version) || this.code != o.code || this.minSdk != o.minSdk || !this.guardItems.equals(o.guardItems)) {
                    return false;
                }
            } else return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Combines the five field hashes in the same order equals compares them, using multiplier
        // 31.
        return (((((((this.edition.hashCode() * 31) + this.version.hashCode()) * 31) + Long.hashCode(this.code)) * 31) + this.minSdk) * 31) + this.guardItems.hashCode();
    }

    @Override
    public final String toString() {
        return "ApkIdentity(edition=" + this.edition + ", version=" + this.version + ", code=" + this.code + ", minSdk=" + this.minSdk + ", guardItems=" + this.guardItems + ")";
    }
}
