/*
 * One class serves several small callbacks, each chosen by kind, with its state held in target.
 * The no-argument invoke returns a stored throwable or polls a discoverer's queue. The
 * two-argument invoke finds the next delimiter in a char sequence. The one-argument invoke formats
 * collection elements, reads a marked reply from an ADB stream, extracts a name from a zip entry,
 * tests set membership or posts progress. applyInsets pads a view by the system insets. The kind
 * must suit the method being called, since each method casts target to the type its kind expects.
 */
package app.collect;

import adb.AdbStream;
import android.view.View;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import graphics.Insets;
import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;
import kotlin.text.Regex;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.MatchResult;
import kotlin.text.StringsKt;
import update.ProgressTask;
import update.ConnectionConfig;
import update.NsdDiscoverer;
import update.Reply;
import update.ServiceRequest;
import update.ThemedActivity;
import update.UpdateManager;
import update.UpdateManager2;
import viewcompat.Callback;
import viewcompat.WindowInsetsCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

/** Function object whose behaviour is selected by {@code kind}, acting on {@code target}. */
public final class TaggedFunction implements Function1, Function0, Function2, Callback {
    /**
     * Selects the branch taken in each invoke method. Kinds without a case of their own fall to
     * the default branch of whichever method is called.
     */
    public final int kind;
    /**
     * State for the chosen kind, cast on each call: a Throwable, discoverer, char array, string
     * list, prefix string, manager, set or activity.
     */
    public final Object target;

    public TaggedFunction(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    /**
     * This fixes kind 5, so invoke(source) reads a reply that ends in "\n" + prefix + code. The
     * ConnectionConfig argument is not kept.
     */
    public TaggedFunction(ConnectionConfig connectionConfig, String str) {
        this.kind = 5;
        this.target = str;
    }

    @Override
    public final Object invoke() {
        // Kind 2 hands back the stored Throwable. Any other kind treats target as an NsdDiscoverer
        // and takes the first entry of its pendingQueue with pollFirst.
        int i = this.kind;
        Object obj = this.target;
        switch (i) {
            case 2:
                return (Throwable) obj;
            default:
                return (ServiceRequest) ((NsdDiscoverer) obj).pendingQueue.pollFirst();
        }
    }

    /**
     * Returns a Pair of the index of the next delimiter at or after the start index in obj2 and
     * that delimiter's length, or null when none is found.
     */
    @Override
    public final Object invoke(Object obj, Object obj2) {
        int i;
        Pair pair;
        switch (this.kind) {
            case 3:
                char[] chars = (char[]) this.target;
                CharSequence charSequence = (CharSequence) obj;
                i = (Integer) obj2;
                Intrinsics.checkNotNullParameter(charSequence, "$this$DelimitedRangesSequence");
                // Kind 3 matches any single char from target case-sensitively, so the length is
                // always 1. For chars {',', ';'} in "a;b,c" from 0, the result is (1, 1).
                int indexOfAny = StringsKt.indexOfAny(charSequence, chars, i, false);
                pair = indexOfAny < 0 ? null : new Pair(Integer.valueOf(indexOfAny), 1);
                break;
            default:
                List list = (List) this.target;
                CharSequence charSequence2 = (CharSequence) obj;
                int intValue = (Integer) obj2;
                Intrinsics.checkNotNullParameter(charSequence2, "$this$DelimitedRangesSequence");
                Pair pair2 = null;
                // A single delimiter uses a plain indexOf. Several delimiters are tried at each
                // position in list order, so the earliest position wins. At one position, the
                // first listed delimiter that matches is taken, not the longest.
                if (list.size() == 1) {
                    String str = (String) kotlin.collections.CollectionsKt.single(list);
                    int i2 = StringsKt.indexOf(charSequence2, str, intValue, false);
                    if (i2 >= 0) {
                        pair2 = new Pair(Integer.valueOf(i2), str);
                    }
                } else {
                    if (intValue < 0) {
                        intValue = 0;
                    }
                    // The range runs up to and including the text length, so the last position
                    // tried is just past the final char.
                    IntProgression intRange = new IntRange(intValue, charSequence2.length());
                    boolean z = charSequence2 instanceof String;
                    int i3 = intRange.getLast();
                    String str;
                    if (z) {
                        if (intValue <= i3) {
                            while (true) {
                                Iterator it = list.iterator();
                                while (true) {
                                    if (!it.hasNext()) {
                                        str = null;
                                        break;
                                    } else {
                                        String str2 = (String) it.next();
                                        // For delimiters ["ab", "a"] in "xab" from 0, position 0
                                        // has no match and position 1 matches "ab" first, giving
                                        // (1, 2). An empty list matches nowhere and gives null.
                                        if (StringsKt.regionMatches(str2, 0, (String) charSequence2, intValue, str2.length(), false)) {
                                            str = (String) str2;
                                            break;
                                        }
                                    }
                                }
                                if (str == null) {
                                    if (intValue == i3) {
                                        break;
                                    }
                                    intValue++;
                                } else {
                                    pair2 = new Pair(Integer.valueOf(intValue), str);
                                    break;
                                }
                            }
                        }
                    } else if (intValue <= i3) {
                        while (true) {
                            Iterator it2 = list.iterator();
                            while (true) {
                                if (!it2.hasNext()) {
                                    str = null;
                                    break;
                                } else {
                                    String str3 = (String) it2.next();
                                    if (StringsKt.regionMatches(str3, 0, charSequence2, intValue, str3.length(), false)) {
                                        str = (String) str3;
                                        break;
                                    }
                                }
                            }
                            if (str == null) {
                                if (intValue == i3) {
                                    break;
                                }
                                intValue++;
                            } else {
                                pair2 = new Pair(Integer.valueOf(intValue), str);
                                break;
                            }
                        }
                    }
                }
                // Only the position and the matched string's length are passed on, not the string
                // itself.
                pair = pair2 != null ? new Pair(pair2.getFirst(), Integer.valueOf(((String) pair2.getSecond()).length())) : null;
                break;
        }
        return pair;
    }

    @Override
    public final Object invoke(Object obj) {
        try {
            int i = this.kind;
            Object obj2 = this.target;
            switch (i) {
                case 0:
                    // When an element is the collection itself, a fixed label is returned, so
                    // formatting a collection that contains itself does not recurse.
                    return obj == ((IndexedCollection) obj2) ? "(this Collection)" : String.valueOf(obj);
                case 1:
                    Intrinsics.checkNotNullParameter(obj, "it");
                    // The argument is only null-checked. The result comes from the target's invoke().
                    return ((TaggedFunction) obj2).invoke();
                case 5: {
                    String prefix = (String) obj2;
                    AdbStream source = (AdbStream) obj;
                    Intrinsics.checkNotNullParameter(source, "s");
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // Reads the stream in 32768-byte chunks until the terminator pattern shows up,
                    // the stream ends or it is closed.
                    byte[] buffer = new byte[32768];
                    // prefix goes into the pattern as is, so any regex metacharacters in it act as
                    // regex syntax. The pattern wants a newline, the prefix, one to three digits,
                    // an optional CR and a newline.
                    String regex = "\\n" + prefix + "[0-9]{1,3}\\r?\\n";
                    Intrinsics.checkNotNullParameter(regex, "pattern");
                    Pattern pattern = Pattern.compile(regex);
                    Intrinsics.checkNotNullExpressionValue(pattern, "compile(...)");
                    // Tail of the previous chunk, so a terminator split across reads is still found
                    String tail = "";
                    int total = 0;
                    while (true) {
                        int read;
                        try {
                            read = source.read(buffer, 0, 32768);
                        } catch (IOException e) {
                            // A close carrying exactly the message "Stream closed." ends reading
                            // normally, and the bytes gathered so far are parsed. Any other
                            // IOException propagates.
                            if (!Intrinsics.areEqual(e.getMessage(), "Stream closed.")) {
                                throw e;
                            }
                            break;
                        }
                        if (read < 0) {
                            break;
                        }
                        total += read;
                        // More than 8388608 bytes in total aborts with an IOException carrying a
                        // fixed message.
                        if (total > 8388608) {
                            throw new IOException("\u7535\u89c6\u8fd4\u56de\u7684\u6570\u636e\u8d85\u51fa\u8303\u56f4");
                        }
                        stream.write(buffer, 0, read);
                        Charset charset = Charsets.UTF_8;
                        // Each chunk is decoded on its own only to detect the terminator. The
                        // reply text is decoded later from all buffered bytes at once.
                        String input = tail.concat(new String(buffer, 0, read, charset));
                        Intrinsics.checkNotNullParameter(input, "input");
                        if (pattern.matcher(input).find()) {
                            break;
                        }
                        // The longest terminator is 1 + prefix length + 3 digits + CR + LF, so
                        // keeping prefix length + 8 chars covers a terminator split across reads.
                        // For a 3-char prefix, the last 11 chars are kept.
                        int keep = prefix.length() + 8;
                        if (keep < 0) {
                            String message = "Requested character count " + keep + " is less than zero.";
                            throw new IllegalArgumentException(message);
                        }
                        int length = input.length();
                        if (keep > length) {
                            keep = length;
                        }
                        tail = input.substring(length - keep);
                        Intrinsics.checkNotNullExpressionValue(tail, "substring(...)");
                    }
                    String text = stream.toString("UTF-8");
                    Intrinsics.checkNotNullExpressionValue(text, "toString(...)");
                    // CRs are removed and the end trimmed first, so a trailing newline after the
                    // code does not hide the marker. The start stays: a command that prints
                    // nothing leaves only the newline before the marker.
                    String trimmed = StringsKt.trimEnd(StringsKt.replace(text, "\r", "", false)).toString();
                    String marker = "\n" + prefix;
                    int lastIndex = StringsKt.getLastIndex(trimmed);
                    Intrinsics.checkNotNullParameter(trimmed, "<this>");
                    Intrinsics.checkNotNullParameter(marker, "string");
                    // The last marker is used, so earlier lines that also start with the prefix
                    // stay in the body.
                    int markerIndex = trimmed.lastIndexOf(marker, lastIndex);
                    if (markerIndex < 0) {
                        // With no marker in the text, an IOException with a fixed message is
                        // thrown.
                        throw new IOException("\u7535\u89c6\u8fde\u63a5\u4e2d\u65ad\uff0c\u64cd\u4f5c\u7ed3\u679c\u9700\u91cd\u65b0\u68c0\u67e5");
                    }
                    // For "hello\nRC=0" with prefix "RC=", markerIndex is 5 and the code starts at
                    // 5 + 1 + 3 = 9, giving "0", status 0 and body "hello". Text after the code
                    // that came in the same chunk makes the parse fail, giving status -1.
                    String codeText = trimmed.substring(prefix.length() + markerIndex + 1);
                    Intrinsics.checkNotNullExpressionValue(codeText, "substring(...)");
                    Integer code = StringsKt.toIntOrNull(codeText);
                    int status = code != null ? code.intValue() : -1;
                    String body = trimmed.substring(0, markerIndex);
                    Intrinsics.checkNotNullExpressionValue(body, "substring(...)");
                    String message = StringsKt.trimEnd(body).toString();
                    return new Reply(message, status);
                }
                case 6: {
                    UpdateManager2 manager = (UpdateManager2) obj2;
                    ZipEntry entry = (ZipEntry) obj;
                    // The whole entry name must match libPattern. The result is its first capture
                    // group, or null when the name does not match.
                    Regex matcher = (Regex) manager.libPattern;
                    String name = entry.getName();
                    Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
                    MatchResult result = matcher.matchEntire(name);
                    return result != null ? result.getGroupValues().get(1) : null;
                }
                case 8: {
                    Set addressSet = (Set) obj2;
                    InetAddress address = (InetAddress) obj;
                    Intrinsics.checkNotNullParameter(address, "it");
                    // Returns a Boolean telling whether the address is in the target set.
                    return addressSet.contains(address);
                }
                default: {
                    UpdateManager manager = (UpdateManager) obj2;
                    String progress = (String) obj;
                    Intrinsics.checkNotNullParameter(progress, "progress");
                    // The progress text is wrapped in a ProgressTask and handed to postToMain, and
                    // the branch returns Unit.
                    manager.postToMain(new ProgressTask(manager, progress, 15));
                    return Unit.INSTANCE;
                }
            }
        } catch (Throwable thrown) {
            // Checked exceptions, such as the IOException from kind 5, leave invoke unwrapped
            // even though invoke does not declare them.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final WindowInsetsCompat applyInsets(View view, WindowInsetsCompat windowInsetsCompat) {
        // Pads the view by a base amount from dp plus the system inset on each side. The base is
        // 12, 13, 12 and 11 on compact screens and 14, 16, 14 and 14 otherwise, for left, top,
        // right and bottom. With a non-compact screen and a 24 px top inset, the top padding is
        // dp(16) + 24.
        ThemedActivity themedActivity = (ThemedActivity) this.target;
        Intrinsics.checkNotNullParameter(view, "view");
        Insets insets = windowInsetsCompat.platform.getInsets(655);
        Intrinsics.checkNotNullExpressionValue(insets, "getInsets(...)");
        view.setPadding(themedActivity.dp(themedActivity.isCompactScreen() ? 12 : 14) + insets.left, themedActivity.dp(themedActivity.isCompactScreen() ? 13 : 16) + insets.top, themedActivity.dp(!themedActivity.isCompactScreen() ? 14 : 12) + insets.right, themedActivity.dp(themedActivity.isCompactScreen() ? 11 : 14) + insets.bottom);
        // The insets are returned as given rather than consumed.
        return windowInsetsCompat;
    }

    /** Rethrows any throwable, including checked exceptions, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so no runtime check happens and checked
        // exceptions pass through. The declared RuntimeException return type lets callers write
        // throw sneakyThrow(...).
        throw (T) thrown;
    }
}
