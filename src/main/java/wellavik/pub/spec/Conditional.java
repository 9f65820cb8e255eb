/*
 * Pieces expose a Condition; ConditionalPredicate.on(ctx) filters them to those whose condition
 * holds in that context.
 */
package wellavik.pub.spec;

import tiny.Predicate;

import wellavik.pub.cond.Condition;
import wellavik.pub.ctx.Context;

public interface Conditional {

    public Condition getCondition();

    public void setCondition(Condition c);

    public static abstract class ConditionalPredicate implements Predicate<Conditional> {
        /**
         * Instances come only from on.
         */
        private ConditionalPredicate() {}

        public static ConditionalPredicate on(final Context ctx) {
            return new ConditionalPredicate() {
                public boolean accept(Conditional e) {
                    // The condition is evaluated at each accept call, not when the predicate is
                    // created.
                    return e.getCondition().trueFor(ctx);
                }
            };
        }
    }
}
