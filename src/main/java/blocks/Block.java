package blocks;

import java.security.cert.X509Certificate;

/** apksig's SourceStampCertificateLineage.SigningCertificateNode, of which only the certificate is read. */
public final class Block {
    public final X509Certificate certificate;

    public Block(X509Certificate certificate) {
        this.certificate = certificate;
    }
}
