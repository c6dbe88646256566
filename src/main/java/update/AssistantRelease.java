/*
 * Describes one published mobile assistant release and turns it into a ReleaseApk download entry.
 * The release name is inserted into two download URLs. Equality covers name, version code, minimum
 * SDK, digest and notes.
 */
package update;

import java.util.List;
import kotlin.collections.CollectionsKt;

public final class AssistantRelease {
    public final String name;
    public final long code;
    public final int minSdk;
    public final String sha256;
    public final String notes;

    public AssistantRelease(
            String name,
            long code,
            int minSdk,
            String sha256,
            String notes
    ) {
        this.name = name;
        this.code = code;
        this.minSdk = minSdk;
        this.sha256 = sha256;
        this.notes = notes;
    }

    /**
     * Builds two candidate URLs from the name, with the direct release path first and the tagged
     * download path second. It passes them along with the digest, code and minimum SDK, and the
     * notes are not carried over. For name 2.0, both URLs end in CyteBex-Mobile-Assistant-2.0.apk.
     */
    public final ReleaseApk toPackage() {
        String[] urls = new String[2];
        String name = this.name;
        urls[0] = "https://releases.example/assistant/CyteBex-Mobile-Assistant-" + name + ".apk";
        urls[1] = "https://downloads.example/releases/download/assistant-v" + name + "/"
                + "CyteBex-Mobile-Assistant-" + name + ".apk";
        // The list keeps array order, so the first host stays first in the package's URL list.
        List list = CollectionsKt.listOf(urls);

        return new ReleaseApk(sha256, list, code, minSdk);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AssistantRelease)) {
            return false;
        }
        AssistantRelease other = (AssistantRelease) o;
        return P.f_2.a(name, other.name)
                && code == other.code
                && minSdk == other.minSdk
                && P.f_2.a(sha256, other.sha256)
                && P.f_2.a(notes, other.notes);
    }

    @Override
    public final int hashCode() {
        // Hashes the fields in the order equals checks them. name, sha256 and notes are
        // dereferenced directly, so each must be non-null.
        int result = name.hashCode() * 31;
        result = (Long.hashCode(code) + result) * 31;
        result = (Integer.hashCode(minSdk) + result) * 31;
        result = (sha256.hashCode() + result) * 31;
        return notes.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "AssistantRelease(name=" + name + ", code=" + code + ", minSdk=" + minSdk + ", sha256=" + sha256 + ", notes=" + notes + ")";
    }
}
