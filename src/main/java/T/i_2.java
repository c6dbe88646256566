package T;

import app.collect.TaggedFunction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.ranges.IntRange;
import kotlin.sequences.Sequence;
import kotlin.text.StringsKt;
import text.MatchSequence;

/** Stands for kotlin.text.StringsKt: each member hands on to the real function. */
public final class i_2 {
    private i_2() {
    }

    /** trim */
    public static CharSequence U(CharSequence text) {
        return StringsKt.trim(text);
    }

    /** substringBefore(delimiter); the whole text when the delimiter is missing. */
    public static String S(String text, char delimiter) {
        return StringsKt.substringBefore(text, delimiter, text);
    }

    /** substringAfter(delimiter); the whole text when the delimiter is missing. */
    public static String R(String text, char delimiter) {
        return StringsKt.substringAfter(text, delimiter, text);
    }

    /** removePrefix */
    public static String N(String text, CharSequence prefix) {
        return StringsKt.removePrefix(text, prefix);
    }

    /** contains */
    public static boolean E(CharSequence text, CharSequence other, boolean ignoreCase) {
        return StringsKt.contains(text, other, ignoreCase);
    }

    /**
     * split(delimiters): the parts between the delimiters, found by the delimited-ranges sequence
     * with a delimiter-character finder (TaggedFunction kind 3), as split does with no limit.
     */
    public static List<String> Q(CharSequence text, char[] delimiters) {
        Iterator<IntRange> ranges = new MatchSequence(text, 0, new TaggedFunction(3, delimiters)).iterator();
        List<String> parts = new ArrayList<>();
        while (ranges.hasNext()) {
            parts.add(StringsKt.substring(text, ranges.next()));
        }
        return parts;
    }

    /**
     * indexOf(char) from the start, case-sensitive; the third argument is the compiler's
     * default-arguments mask, not a start index.
     */
    public static int I(CharSequence text, char c, int defaultsMask) {
        return StringsKt.indexOf(text, c, 0, false);
    }

    /** isBlank */
    public static boolean K(CharSequence text) {
        return StringsKt.isBlank(text);
    }

    /** lineSequence */
    public static Sequence<String> L(CharSequence text) {
        return StringsKt.lineSequence(text);
    }

    /** trimStart */
    public static CharSequence W(CharSequence text) {
        return StringsKt.trimStart(text);
    }
}
