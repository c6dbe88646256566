package app.security;

import blocks.Block;

import com.android.apksig.internal.apk.stamp.SourceStampCertificateLineage;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.x500.style.IETFUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.text.MatchResult;

import update.ConnectionConfig;
import update.Reply;

/**
 * Shell-output helpers of the app and three library helpers that the BouncyCastle and apksig
 * copies in SecurityKt and SecurityUtils call. Not final: ArraysKt extends it.
 */
public abstract class AppOpsUtil {
    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    /** Exit code 0 and no error line; commands such as settings put print nothing on success. */
    public static boolean isSuccess(Reply reply) {
        return reply.code == 0 && !hasErrorOutput(reply.text);
    }

    public static boolean hasErrorOutput(String text) {
        return Reply.ERROR_PATTERN.containsMatchIn(text);
    }

    /**
     * The mode appops prints for op ("OP: allow; time=..." or "Uid mode: OP: ignore"); an op the
     * package never used prints "No operations." and, on newer systems, "Default mode: MODE". Null
     * when neither form is there (an unknown op prints an error instead).
     */
    public static String parseOpMode(String text, String op) {
        Matcher mode = Pattern.compile("\\b" + Pattern.quote(op) + ":\\s*([a-z]+)").matcher(text);
        if (mode.find()) {
            return mode.group(1);
        }
        Matcher fallback = Pattern.compile("(?m)^Default mode:\\s*([a-z]+)").matcher(text);
        return fallback.find() ? fallback.group(1) : text.contains("No operations.") ? "default" : null;
    }

    /** settings get secure for user: the trimmed value ("null" when unset), or null on failure. */
    public static String readSecureSetting(ConnectionConfig shell, String user, String key) {
        Reply reply = shell.exec("settings", "--user", user, "get", "secure", key);
        return reply.code != 0 || isBlank(reply.text) || hasErrorOutput(reply.text) ? null : reply.text.trim();
    }

    /** The TV's error line (or its whole output) as a suffix for a message. */
    public static String errorDetail(String text) {
        MatchResult line = Reply.ERROR_PATTERN.find(text, 0);
        if (line == null) {
            return formatOutput(text);
        }
        // The match may begin on blank lines before the error line; its last character is on it.
        int at = line.getRange().getLast();
        int end = text.indexOf('\n', at);
        return formatOutput(text.substring(text.lastIndexOf('\n', at) + 1, end < 0 ? text.length() : end));
    }

    /** "：" and the trimmed output cut to 160 characters, or "。" when there is none. */
    public static String formatOutput(String text) {
        String trimmed = text.trim();
        if (trimmed.isEmpty()) {
            return "。";
        }
        return "：" + (trimmed.length() > 160 ? trimmed.substring(0, 160) + "…" : trimmed);
    }

    /** Kotlin's copyOfRange bounds check: toIndex may not pass the array's size. */
    public static void checkOffsetAndCount(int toIndex, int size) {
        if (toIndex > size) {
            throw new IndexOutOfBoundsException("toIndex (" + toIndex + ") is greater than size (" + size + ").");
        }
    }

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
