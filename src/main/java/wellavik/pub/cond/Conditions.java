/*
 * Builds Condition trees through static factory methods, with or, and and not simplifying as they
 * go. The simplifications compare by reference against the Condition.TRUE and Condition.FALSE
 * constants. The derived helpers implies, ifNotBlank, present and surveyIsFinished are composed
 * from the basic ones.
 */
package wellavik.pub.cond;

import java.util.Collection;
import java.util.List;

import wellavik.pub.ctx.Context;
import wellavik.pub.spec.Field;
import wellavik.pub.spec.StringField;

public class Conditions {

    public static <X> Condition oneOf(Field<X> af, Collection<X> alt) {
        return new InSetCondition<>(af, alt);
    }

    public static <X> Condition equal(Field<X> f, X rhs) {
        return new EqCondition<>(f, rhs);
    }

    public static <X extends Comparable<? super X>> Condition compareMore(Field<X> f, X rhs) {
        return new CompareCondition<>(f, rhs, ConditionOp.MORE);
    }

    public static Condition atLeast(int i, List<Condition> conditions) {
        return new CountCondition(ConditionOp.MOREEQUAL, i, conditions.toArray(new Condition[conditions.size()]));
    }

    /**
     * Checks run in order: the same object twice returns it, FALSE is dropped and TRUE absorbs.
     * For example, or(FALSE, TRUE) returns TRUE through the first FALSE check.
     */
    public static Condition or(Condition a, Condition b) {
        if (a == b)
            return a;
        if (a == Condition.FALSE)
            return b;
        if (b == Condition.FALSE)
            return a;
        if (a == Condition.TRUE)
            return Condition.TRUE;
        if (b == Condition.TRUE)
            return Condition.TRUE;
        return new Condition.SurveyOR(a, b);
    }

    /**
     * TRUE is dropped and FALSE absorbs, so and(x, TRUE) returns x.
     */
    public static Condition and(Condition a, Condition b) {
        if (a == b)
            return a;
        if (a == Condition.TRUE)
            return b;
        if (b == Condition.TRUE)
            return a;
        if (a == Condition.FALSE)
            return Condition.FALSE;
        if (b == Condition.FALSE)
            return Condition.FALSE;
        return new Condition.SurveyAND(a, b);
    }

    public static Condition surveyIsFinished() {
        return equal(Context.FINISHED_FIELD, 1);
    }

    /**
     * Negating a SurveyNOT delegates to its invert() instead of nesting a second NOT.
     */
    public static Condition not(Condition conditional) {
        if (conditional instanceof Condition.SurveyNOT)
            return ((Condition.SurveyNOT) conditional).invert();
        return new Condition.SurveyNOT(conditional);
    }

    /**
     * not(TRUE) yields a new SurveyNOT rather than Condition.FALSE, so implies(TRUE, c) still
     * builds an OR node.
     */
    public static Condition implies(Condition left, Condition right) {
        return or(not(left), right);
    }

    public static Condition ifNotBlank(StringField sf, Condition condition) {
        return implies(notBlank(sf), condition);
    }

    public static Condition notBlank(StringField sf) {
        // The pattern matches one character that is not a space, tab, newline or carriage return.
        return MatchesCondition.on(sf, "[^ \\t\\n\\r]");
    }

    public static Condition present(Field<?> field) {
        return Conditions.not(equal(field, null));
    }
}
