package verification;

import com.android.apksig.internal.apk.ApkSupportedSignature;
import com.android.apksig.internal.apk.SignatureAlgorithm;

/** apksig's ApkSupportedSignature: a signature algorithm and the signature bytes. */
public final class CollectionCapacity extends ApkSupportedSignature {
    public CollectionCapacity(SignatureAlgorithm algorithm, byte[] signature) {
        super(algorithm, signature);
    }
}
