/*
 * Four static pass-throughs to apksig with no shared state. The two readers move the given
 * buffer's position past what they read, so calls on one buffer must follow the order of the
 * record's fields. Only the exception types change; results come back exactly as apksig returns
 * them.
 */
package verification;

import com.android.apksig.apk.ApkFormatException;
import com.android.apksig.internal.apk.ApkSigningBlockUtilsLite;
import com.android.apksig.internal.apk.ApkSupportedSignature;
import com.android.apksig.internal.apk.NoApkSupportedSignaturesException;

import errors.MalformedDataException;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * apksig's ApkSigningBlockUtilsLite, under the names SecurityUtils' source-stamp code uses; its
 * exceptions come back as the ones that code catches.
 */
public final class EmptySet {
    public static ByteBuffer readLengthPrefixedSlice(ByteBuffer source) throws MalformedDataException {
        try {
            return ApkSigningBlockUtilsLite.getLengthPrefixedSlice(source);
        } catch (ApkFormatException e) {
            // The apksig exception stays as the cause, so its type and stack trace are still
            // reachable.
            throw new MalformedDataException(e.getMessage(), e);
        }
    }

    public static byte[] readLengthPrefixedBytes(ByteBuffer source) throws MalformedDataException {
        try {
            return ApkSigningBlockUtilsLite.readLengthPrefixedByteArray(source);
        } catch (ApkFormatException e) {
            throw new MalformedDataException(e.getMessage(), e);
        }
    }

    /**
     * Keeps the signatures apksig would verify across minSdkVersion to maxSdkVersion; if none
     * qualifies, the failure arrives as ChainException.
     */
    public static <T extends ApkSupportedSignature> List<T> selectSignatures(
            List<T> signatures, int minSdkVersion, int maxSdkVersion, boolean onlyRequireJcaSupport)
            throws ChainException {
        try {
            return ApkSigningBlockUtilsLite.getSignaturesToVerify(
                    signatures, minSdkVersion, maxSdkVersion, onlyRequireJcaSupport);
        } catch (NoApkSupportedSignaturesException e) {
            throw new ChainException(e.getMessage(), e);
        }
    }

    /**
     * Two hex digits per byte, e.g. {0x0f, 0xa0} gives "0fa0".
     */
    public static String toHex(byte[] data) {
        return ApkSigningBlockUtilsLite.toHex(data);
    }
}
