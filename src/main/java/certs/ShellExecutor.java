package certs;

import com.android.apksig.internal.util.GuaranteedEncodedFormX509Certificate;

import java.security.cert.X509Certificate;

/**
 * apksig's GuaranteedEncodedFormX509Certificate: a certificate that keeps the exact bytes it was
 * read from, and equals another certificate with the same encoding. certificate is the one wrapped.
 */
public final class ShellExecutor extends GuaranteedEncodedFormX509Certificate {
    public final X509Certificate certificate;

    public ShellExecutor(X509Certificate certificate, byte[] encoded) {
        super(certificate, encoded);
        this.certificate = certificate;
    }
}
