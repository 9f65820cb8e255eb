package wellavik.result;

import wellavik.pub.ctx.Context;

/** Integrity checks replay a ballot's input with {@link Context#IS_INTEGRITY_VALIDATION} set. */
public final class BallotIntegrityValidator {
	public static boolean isIntegrityValidation(Context ctx) {
		return Context.IS_INTEGRITY_VALIDATION.valueIn(ctx);
	}
}
