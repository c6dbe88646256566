package T;

import java.util.regex.Matcher;

/**
 * Stands for kotlin.text.MatcherMatchResult (not public in kotlin-stdlib): a match that a Matcher
 * has just found. The results of kotlin.text.Regex itself are kotlin.text.MatchResult.
 */
public final class f_2 {
    /** The matcher, left at this match. */
    public final Matcher a;

    /** The input is the one the matcher searched; the groups are read from the matcher. */
    public f_2(Matcher matcher, CharSequence input) {
        this.a = matcher;
    }

    /** groupValues */
    public final e_2 a() {
        return new e_2(this.a);
    }
}
