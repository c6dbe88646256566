/*
 * Packs many small functions into one class, chosen by mode. With no argument it returns e_2.c.
 * With two arguments it reads a stream fully into a UTF-8 string (mode 11) or compares two
 * releases by version. With one argument it covers null tests, shell quoting, regex extraction,
 * component names, cause unwrapping and text tests on command output. Each invoke has its own
 * default branch, so a mode one overload does not know still yields a result there.
 */
package app.io;

import F.e_2;


import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlin.text.MatchResult;
import kotlin.text.StringsKt;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import update.ApkVerifier;
import update.ComponentUtil;
import update.GuardStep;
import update.ThemedActivity;
import update.TvRelease;
import update.UpdateChecker;
import update.UpdateFetcher;
import update.VerifyStatus;
import kotlin.Pair;
import kotlin.ranges.IntProgression;
import kotlin.ranges.IntProgressionIterator;
import kotlin.ranges.IntRange;
import kotlin.collections.CollectionsKt;
import text.MatcherMatchResult;
import text.GroupValues;

/**
 * The mode picks a single small function. Each invoke (no, one or two arguments) handles its own
 * modes and sends every other mode to its default branch.
 */
public final class ResultMapper implements Defaults, Function1, Function2, Function0 {
   /**
    * Fixed at construction; each invoke reads it to pick a branch.
    */
   public final int mode;

   public ResultMapper(int mode) {
      this.mode = mode;
   }

   @Override
   public Object invoke() {
      // Both branches return e_2.c, so the result does not depend on the mode.
      switch(this.mode) {
         case 15:
            int flag = ThemedActivity.EMPTY_FLAG;
            return e_2.c;
         default:
            return e_2.c;
      }
   }

   @Override
   public Object invoke(Object first, Object second) {
      // Anything thrown, including checked exceptions from the copy, leaves unwrapped through
      // sneakyThrow.
      try {
         switch(this.mode) {
            case 11:
               InputStream stream = (InputStream) first;
               long totalLength = (Long) second;
               ByteArrayOutputStream output = new ByteArrayOutputStream();
               // The callback is a mode-7 mapper, which accepts a Long and returns e_2.c.
               UpdateChecker.copyAndHash(stream, output, 1048576L, totalLength, new ResultMapper(7));
               return output.toString("UTF-8");
            default:
               // Compares two releases by their version numbers, part by part.
               TvRelease firstRelease = (TvRelease) first;
               TvRelease secondRelease = (TvRelease) second;
               List firstParts = UpdateFetcher.versionParts(firstRelease.version);
               List secondParts = UpdateFetcher.versionParts(secondRelease.version);
               int fallback = 0;
               // Indices follow the first version's part count; an empty first list gives the
               // empty range 0..-1.
               IntProgression indices = new IntRange(0, firstParts.size() - 1);
               ArrayList comparisons = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(indices, 10));
               Iterator iterator = indices.iterator();
               while (true) {
                  IntProgressionIterator cursor = (IntProgressionIterator) iterator;
                  if (!cursor.hasNext()) {
                     break;
                  }
                  int index = cursor.nextInt();
                  int firstPart = ((Number) firstParts.get(index)).intValue();
                  int secondPart = ((Number) secondParts.get(index)).intValue();
                  // For parts [1, 2, 3] against [1, 3, 0] the list becomes [0, -1, 1].
                  comparisons.add(Integer.valueOf(firstPart < secondPart ? -1 : firstPart == secondPart ? 0 : 1));
               }
               int count = comparisons.size();
               int position = 0;
               Object result;
               // Finds the first nonzero comparison, -1 in that example; if all are zero or there
               // are none, result ends as null.
               do {
                  if (position >= count) {
                     result = null;
                     break;
                  }
                  result = comparisons.get(position);
                  position++;
               } while (((Number) result).intValue() == 0);
               Integer difference = (Integer) result;
               // A null result becomes 0, meaning the versions compare equal.
               return difference != null ? difference.intValue() : fallback;
         }
      } catch (Throwable error) {
         throw sneakyThrow(error);
      }
   }

   @Override
   public Object invoke(Object arg) {
      switch(this.mode) {
         case 1:
            return arg == null;
         case 2:
            // Mode 2 wraps the text in single quotes for a POSIX shell, turning each ' into '\''
            // so that it's becomes 'it'\''s'.
            String quoted = StringsKt.replace((String) arg, "'", "'\\''", false);
            StringBuilder builder = new StringBuilder();
            builder.append("'");
            builder.append(quoted);
            builder.append("'");
            return builder.toString();
         case 3:
            // Returns group 1 when the whole ZIP entry name matches libPattern, otherwise null.
            MatchResult entryMatch = ApkVerifier.libPattern.matchEntire(((ZipEntry) arg).getName());
            arg = null;
            if (entryMatch != null) {
               arg = entryMatch.getGroupValues().get(1);
            }

            return arg;
         case 4:
            // Modes 4, 18 and 19 each unwrap one level of cause, which may be null.
            return ((Throwable) arg).getCause();
         case 5:
            Pair entry = (Pair) arg;
            String title = (String) entry.getFirst();
            GuardStep step = (GuardStep) entry.getSecond();
            String status;
            // The battery-optimization step and verified steps show their detail; other steps show
            // their state label.
            if ("电池优化".equals(title) || step.state == VerifyStatus.VERIFIED) {
               status = step.detail;
            } else {
               status = step.state.label;
            }

            // Joined with a full-width colon, as in title：status.
            title = title + "：" + status;
            return title;
         case 6:
            return ((MatchResult) arg).getGroupValues().get(1);
         // Mode 7 unboxes the argument as a Long, throwing ClassCastException for other types, and
         // returns e_2.c.
         case 7:
            ((Long) arg).longValue();
            return e_2.c;
         case 13:
            return ((TvRelease) arg).source;
         case 14:
            // A checksum line: 64 hex digits, whitespace, an optional '*' and a file name.
            Pattern checksumPattern = Pattern.compile("^([0-9a-fA-F]{64})\\s+\\*?([^/\\s]+)$");
            // The pattern is compiled on each call; a trimmed line of 64 hex digits, spaces and
            // *app.apk matches with the name in group 2, while a name with '/' or whitespace gives
            // null.
            String line = StringsKt.trim((String) arg).toString();
            Matcher checksumMatcher = checksumPattern.matcher(line);
            return !checksumMatcher.matches() ? null : new MatcherMatchResult(checksumMatcher, line);
         case 17:
            // Expands a short class name such as ".Main" to a full one after the package.
            MatchResult componentMatch = (MatchResult) arg;
            // For a.b/.Main the package is a.b and the result is a.b/a.b.Main; text with no '/'
            // repeats itself, so a.b gives a.b/a.b.
            String componentText = componentMatch.getValue();
            String packageName = StringsKt.substringBefore(componentText, '/', componentText);
            StringBuilder component = new StringBuilder();
            component.append(packageName);
            component.append('/');
            String className = componentMatch.getValue();
            className = StringsKt.substringAfter(className, '/', className);
            if (className.startsWith(".")) {
               className = packageName.concat(className);
            }

            component.append(className);
            return component.toString();
         case 18:
            return ((Throwable) arg).getCause();
         case 19:
            return ((Throwable) arg).getCause();
         case 20:
            return ((String) arg).startsWith("package:/");
         case 21:
            // Example: "package: a.b " gives "a.b".
            return StringsKt.trim(StringsKt.removePrefix((String) arg, "package:")).toString();
         case 22:
            // The match is case-sensitive.
            return StringsKt.contains((String) arg, "* ServiceRecord{", false);
         case 23:
            // Compiled per call; true if any of the three keys is followed by optional whitespace
            // and ':' or '='.
            Pattern resumedPattern = Pattern.compile("\\b(?:topResumedActivity|mResumedActivity|ResumedActivity)\\s*[:=]");
            arg = resumedPattern.matcher((CharSequence) arg);
            return ((Matcher) arg).find();
         case 24:
            // Mode 24 and the default branch both return the first extracted name, or null when
            // there is none.
            return (String) CollectionsKt.firstOrNull(ComponentUtil.extractNames((String) arg));
         case 25:
            return StringsKt.contains((String) arg, "mCurrentFocus=", false);
         default:
            return (String) CollectionsKt.firstOrNull(ComponentUtil.extractNames((String) arg));
      }
   }

   // Rethrows any throwable, checked or not, without wrapping it.
   @SuppressWarnings("unchecked")
   private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
      // The cast to E is unchecked and erased, so the original object is thrown; the return type
      // only lets callers write throw sneakyThrow(e), and nothing is ever returned.
      throw (E) thrown;
   }
}
