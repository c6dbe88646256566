package update;

import java.util.Objects;

/**
 * An edition's package found on the TV: its APK path and, when the pulled APK was recognised and
 * its signature checked, its identity and SHA-256; otherwise those are null. Equal by value, so a
 * changed APK on the TV compares unequal.
 */
public final class InstalledPackage {
    public final String pkg;
    public final ApkIdentity identity;
    public final String path;
    public final String sha256;

    public InstalledPackage(String pkg, ApkIdentity identity, String path, String sha256) {
        this.pkg = pkg;
        this.identity = identity;
        this.path = path;
        this.sha256 = sha256;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof InstalledPackage)) {
            return false;
        }
        InstalledPackage o = (InstalledPackage) other;
        return this.pkg.equals(o.pkg) && Objects.equals(this.identity, o.identity) && Objects.equals(this.path, o.path) && Objects.equals(this.sha256, o.sha256);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.pkg, this.identity, this.path, this.sha256);
    }

    @Override
    public String toString() {
        return "InstalledPackage(pkg=" + this.pkg + ", identity=" + this.identity + ", path=" + this.path + ", sha256=" + this.sha256 + ")";
    }
}
