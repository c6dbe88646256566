package text;

import java.util.AbstractList;
import java.util.regex.Matcher;

/**
 * Stands for the groupValues list of kotlin.text.MatcherMatchResult (not public in kotlin-stdlib):
 * group 0 is the whole match, and a group that took no part gives "".
 */
public final class GroupValues extends AbstractList<String> {
    private final Matcher matcher;

    GroupValues(Matcher matcher) {
        this.matcher = matcher;
    }

    @Override
    public int size() {
        return this.matcher.groupCount() + 1;
    }

    @Override
    public String get(int index) {
        String group = this.matcher.group(index);
        return group != null ? group : "";
    }
}
