/*
 * Exposes a fixed span of a string as a MatchResult whose whole match and single group are the
 * same span.
 */
package common.parse;

import common.Immutable;

import java.util.regex.MatchResult;

/**
 * Small class to easily combine a String and two indices defining a substring of that String as a {@link MatchResult}
 */
@Immutable
public class SimpleMatchResult implements MatchResult {
    private final int start;
    private final int end;
    private final String str;

    public SimpleMatchResult(String str, int start, int end) {
        this.str = str;
        this.start = start;
        this.end = end;
    }

    @Override
    public int start(int group) {
        checkGroup(group);
        return start;
    }

    @Override
    public int start() {
        return start;
    }

    @Override
    public int groupCount() {
        return 1;
    }

    @Override
    public String group(int group) {
        checkGroup(group);
        return group();
    }

    @Override
    public String group() {
        // Requires 0 <= start <= end <= str.length(), otherwise substring throws. For example,
        // "hello world" with 6 and 11 gives "world" for group(), group(0) and group(1).
        return str.substring(start, end);
    }

    @Override
    public int end(int group) {
        checkGroup(group);
        return end;
    }

    @Override
    public int end() {
        return end;
    }

    private void checkGroup(int group) {
        // Only groups 0 and 1 exist, matching a groupCount of 1.
        if (group < 0 || group > 1)
            throw new IndexOutOfBoundsException("Group should be 0 or 1");

    }
}
