package verification;

import com.android.apksig.internal.apk.ApkSignerInfo;

import java.util.List;

/**
 * apksig's ApkSignerInfo for the source stamp: certificateChain is its certificateLineage,
 * signingCertificates its certs, warnings its info messages (which fail nothing). hasErrors() and
 * isFailed() are containsWarnings() and containsErrors(); the code always asks both.
 */
public final class VerificationResult extends ApkSignerInfo {
    public final List certificateChain = this.certificateLineage;
    public final List signingCertificates = this.certs;
    public final List warnings = getInfoMessages();

    public boolean hasErrors() {
        return containsWarnings();
    }

    public boolean isFailed() {
        return containsErrors();
    }
}
