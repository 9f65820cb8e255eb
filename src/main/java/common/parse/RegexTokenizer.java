package common.parse;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.mutable.MutableInt;

import tiny.Empty;

/**
 * Tokenizer built on top of an enum of tokens. How the tokens are matched is defined through annotations in the enum values.
 * Sometimes it is necessary to match a token that can't be handled by a regex. In that case a custom matching method is
 * defined.
 * 
 * The tokenizer returns instances of {@link Token}. Note that the underlying enum is important for this class to work as
 * it contains all coding about the actual tokens.
 *
 * @param <X> type of the enum
 */
public class RegexTokenizer<X extends Enum> {
    /**
     * Defines the regex to be used to match a token specified by an enum value
     */
    @Target(ElementType.FIELD)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface ParseAsRegEx {
        public String value();
    }
    
    /**
     * Specifies a string that is to be matched "as is". So the matcher may not interpret any string here as a regex.
     */
    @Target(ElementType.FIELD)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface ParseAsLiteral {
        public String value();
    }
    
    /**
     * Specifies that an enum represents a keyword. This has two consequences:
     * - The token is only matched when it is matched as a full word
     * - The match is independent from the case of the input text.
     * 
     * The values to match are implied by the name of the enum value for which this
     * annotation is applied.
     */
    @Target(ElementType.FIELD)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface ParseAsKeyword {
        
    }
    
    /**
     * Defines a token that should be ignored. In other words: 
     * a match for this type of token will be consumed and thus will not
     * reach any client requesting tokens. Only one
     * enum value may have this annotation.
     */
    @Target(ElementType.FIELD)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface IgnoredToken {
        
    }
    
    /**
     * Specifies the {@link CustomMatcher} class used to match this token.
     */
    @Target(ElementType.FIELD)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface ParseAsCustom {
        public Class<? extends CustomMatcher> value();
    }
    
    /**
     * Interface for implementing custom matchers. A custom matcher is needed when it is
     * not possible to define the matching process with regular expressions, for example
     * when it depends on balanced parenthesis.
     */
    public interface CustomMatcher {
        /**
         * Find the first parse token in the text.
         * 
         * @param original original text
         * @param startIndex index in text to start matching
         * @return {@link MatchResult} indicating the location of the match or {@code null}
         * if there is no match
         */
        public MatchResult find(String original, int startIndex);
    }
    
    /**
     * groupPos is the index, in fullPattern, of the group that wraps this token's own regex.
     */
    private class PatternInfo {
        final int groupPos;
        final X token;
        
        private PatternInfo (int groupPos, X token) {
            this.groupPos = groupPos;
            this.token = token;
        }
    }
    
    /**
     * Custom matchers add no group to fullPattern. groupPos holds the group position current at
     * the time, used only to rank them against regex tokens by enum order.
     */
    private class CustomMatcherInfo extends PatternInfo {
        final CustomMatcher customMatcher;
        
        private CustomMatcherInfo (CustomMatcher customMatcher, int groupPos, X token) {
            super(groupPos, token);
            this.customMatcher = customMatcher;
        }
    }
    
    private final List<PatternInfo> patterns = Empty.list();
    private List<CustomMatcherInfo> customMatchers = Empty.list();
    private Pattern fullPattern; // Combination of all patterns combined by OR's
    private X ignoreToken;
    
    /**
     * Constructor which analyzes the enum and makes all the needed preparations.
     * 
     * @param cl Class of the enum to consider
     */
    private RegexTokenizer (Class<X> cl) {
        final StringBuilder fullRegex = Empty.sb();
        final MutableInt curGroupPos = new MutableInt(1); // Group zero always indicates the complete match
        // Enum order sets priority: when several tokens can match at the same place, the earlier
        // constant wins.
        for (X x : cl.getEnumConstants()) {
            try {
                // The field is looked up by constant name so the annotations placed on that enum
                // constant can be read.
                Field f = cl.getField(x.name());
                ParseAsRegEx pa = f.getAnnotation(ParseAsRegEx.class);
                ParseAsLiteral paLiteral = f.getAnnotation(ParseAsLiteral.class);
                ParseAsKeyword paKeyword = f.getAnnotation(ParseAsKeyword.class);
                ParseAsCustom paCustom = f.getAnnotation(ParseAsCustom.class);
                // If a constant carries more than one ParseAs annotation, only the first in this
                // order is used.
                if (pa != null)
                    addRegEx(fullRegex, pa.value(), x, curGroupPos);
                else if (paLiteral != null)
                    addRegEx(fullRegex, Pattern.quote(paLiteral.value()), x, curGroupPos);
                else if (paKeyword != null)
                    addRegEx(fullRegex, "\\b(?i:" + f.getName() + ")\\b", x, curGroupPos);
                else if (paCustom != null) {
                    // newInstance needs an accessible no-argument constructor. No group is added,
                    // so curGroupPos is not advanced.
                    customMatchers.add(new CustomMatcherInfo(paCustom.value().newInstance(), curGroupPos.intValue(), x));
                } else 
                    throw new IllegalArgumentException("No ParseAs annotation for " + x);
                if (f.isAnnotationPresent(IgnoredToken.class)) {
                    if (ignoreToken != null) throw new IllegalArgumentException("Only one ignored token, please");
                    ignoreToken = x;
                }
            } catch (Exception e) {
                // This also wraps the IllegalArgumentExceptions thrown above, so callers always
                // see the message "Could not process annotations" with the cause attached.
                throw new IllegalArgumentException("Could not process annotations", e);
            }
        }
        // Add at least one character to make sure the fullPattern matches something
        fullRegex.append("(?s:.)");
        // The (?s:.) alternative comes last, so any single character, newline included, matches
        // when no token does. In that case no token group has a start.
        fullPattern = Pattern.compile(fullRegex.toString());
        // Sanity check
        assert fullPattern.matcher("").groupCount() == curGroupPos.intValue() - 1;
    }

    /**
     * Adds the regex of a specific token to the overall regex
     * <br>
     * NOTE: Try to make regex as tight as possible to avoid weird associations with following regex's 
     * 
     * @param fullPattern - resulting regex so far (so fullPattern is added to)
     * @param re - regex for token 'token'
     * @param token - the token to be added
     * @param curGroupPos - the current group position to be used -- will be updated
     */
    private void addRegEx(StringBuilder fullPattern, String re, X token, MutableInt curGroupPos) {
        // For example, a first token "a(b)" takes group 1 and its inner group is 2, so the next
        // token starts at group 3.
        patterns.add(new PatternInfo(curGroupPos.intValue(), token));
        // The trailing "|" is closed by the final (?s:.) alternative.
        fullPattern.append("(" + re + ")|");
        // Skip to the next free group
        curGroupPos.add(Pattern.compile(re).matcher("").groupCount() + 1);
    }

    /**
     * Creates a tokenizer that knows how to tokenize enums of type {@code X}
     * @param cl - the enum type
     * @return a tokenizer for that enum type
     */
    public static <X extends Enum> RegexTokenizer<X> withEnum(Class<X> cl) {
        // Throws IllegalArgumentException if a constant has no ParseAs annotation or more than one
        // constant is marked IgnoredToken.
        return new RegexTokenizer<>(cl);
    }
    
    /**
     * Tokenize an input string
     * 
     * @param s input string to be tokenized
     * @return a {@link Stream} on which tokenized values can be pulled
     */
    private Stream<Token<X>> makeStream(final String s) {
        // The matcher and idx are state of this one stream, so each parse gets its own.
        final Matcher m = fullPattern.matcher(s);
        return new Stream.Base<Token<X>>() {
            private int idx = 0;
            
            @Override
            public Token<X> get() {
                // idx is the position after the last consumed token. The loop runs again after
                // each ignored token.
                while (idx < s.length()) {
                    PatternInfo patternMatch = null;
                    // Because of the trailing (?s:.), find always matches at idx itself.
                    if (m.find(idx)) {
                        // There is a match using the standard regexes; find the first token whose group matched
                        for (PatternInfo patInfo : patterns) {
                            // start returns -1 for a group that did not take part in the match.
                            if (m.start(patInfo.groupPos) >= 0) {
                                patternMatch = patInfo;
                                break;
                            }
                        }
                    }
                    
                    // Check for match using the custom matchers
                    boolean ignoreCustomMatch = false;
                    for (CustomMatcherInfo cmInfo : customMatchers) {
                        // Custom matchers that come after the matched regex token in the enum are
                        // skipped. Earlier ones are tried even when a regex matched.
                        if (patternMatch != null && cmInfo.groupPos > patternMatch.groupPos)
                            // Custom matcher has lower priority than the regex match
                            continue;
                        final MatchResult r = cmInfo.customMatcher.find(s, idx);
                        if (r == null) 
                            // No match
                            continue;
                        // idx moves past the custom match even when it is the ignored token.
                        idx = r.end();
                        ignoreCustomMatch = cmInfo.token == ignoreToken;
                        if (!ignoreCustomMatch)
                            return new Token<X>(r, cmInfo.token, 0);
                        else
                            // No need to check the other custom matchers
                            break;
                    }
                    
                    if (!ignoreCustomMatch) {
                        // With no token at idx the stream ends, even if text remains. For example,
                        // an unmatched character stops tokenization.
                        if (patternMatch != null) {
                            idx = m.end();
                            // Ignored regex tokens are consumed and the search goes on from the
                            // new idx.
                            if (patternMatch.token == ignoreToken)
                                // Just continue to the next match
                                continue;
                            else
                                return new Token<X>(m.toMatchResult(), patternMatch.token, patternMatch.groupPos);
                        } else
                            // No match found.
                            break;
                    }
                }
                // No more tokens
                return null;
            }
        };
    }
    
    /**
     * Creates a parser that uses this tokenizer as its input source
     * 
     * @param s input string to be parsed
     * @return a StreamParser based on the input string
     */
    public StreamParser<X> parser(String s) {
        return new StreamParser<X>(makeStream(s));
    }
}
