package text;

import java.util.regex.Matcher;

/**
 * Stands for kotlin.text.MatcherMatchResult (not public in kotlin-stdlib): a match that a Matcher
 * has just found. The results of kotlin.text.Regex itself are kotlin.text.MatchResult.
 */
public final class MatcherMatchResult {
    /** The matcher, left at this match. */
    public final Matcher matcher;

    /** The input is the one the matcher searched; the groups are read from the matcher. */
    public MatcherMatchResult(Matcher matcher, CharSequence input) {
        this.matcher = matcher;
    }

    /** groupValues */
    public final GroupValues getGroupValues() {
        return new GroupValues(this.matcher);
    }
}
