package app.security;

import blocks.Block;

import com.android.apksig.internal.apk.stamp.SourceStampCertificateLineage;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.x500.style.IETFUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Shell-output helpers of the app (their own issue fills them in) and three library helpers that
 * the BouncyCastle and apksig copies in SecurityKt and SecurityUtils call. Not final: ArraysKt
 * extends it.
 */
public abstract class AppOpsUtil {
    /** BouncyCastle's IETFUtils.canonicalString: the form in which X.500 values are compared. */
    public static String normalize(Object value) {
        return IETFUtils.canonicalString((ASN1Encodable) value);
    }

    /** BouncyCastle's IETFUtils.convertHex (private there): any other letter counts from 'A'. */
    public static int hexValue(char digit) {
        if ('0' <= digit && digit <= '9') {
            return digit - '0';
        }
        return 'a' <= digit && digit <= 'f' ? digit - 'a' + 10 : digit - 'A' + 10;
    }

    /** apksig's SourceStampCertificateLineage.readSigningCertificateLineage, certificates only. */
    public static List<Block> parseBlocks(ByteBuffer lineage) throws IOException {
        List<Block> blocks = new ArrayList<>();
        for (SourceStampCertificateLineage.SigningCertificateNode node
                : SourceStampCertificateLineage.readSigningCertificateLineage(lineage)) {
            blocks.add(new Block(node.signingCert));
        }
        return blocks;
    }
}
