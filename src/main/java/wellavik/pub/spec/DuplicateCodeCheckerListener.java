/*
 * Guards ballot completion against reused codes. The code comes either from codeField or from
 * running calculation as a script, and the check is skipped when no code is found or condition is
 * false. onFinishing records the code through a checker built by the injected factory and rejects
 * the ballot on a duplicate or on a TemporaryFailure. When enabled, onValidating only looks the
 * code up and keeps the result in the DUPLICATE_CODE box for onFinishing to read. The listener is
 * inactive during integrity validation.
 */
package wellavik.pub.spec;

import com.google.inject.Inject;

import common.Common;
import common.xml.tag.XAttr;
import common.xml.tag.XConstructor;
import common.xml.tag.XOptional;
import common.xml.tag.XType;

import org.apache.commons.logging.Log;

import wellavik.pub.cond.Condition;
import wellavik.pub.ctx.BallotListenerBase;
import wellavik.pub.ctx.Box;
import wellavik.pub.ctx.Context;
import wellavik.pub.ctx.InputContext;
import wellavik.result.BallotIntegrityValidator;

import tiny.Strings;
import tiny.Utils;
import tiny.exception.TemporaryFailure;

/**
 * Checks the entered code against the codes already used in the given domain
 * and rejects ballot submission if the code was already used.
 *
 * If checkOnEveryPage is activated, the code is inspected in onValidating of every page
 * and the duplicate code flag is kept for the ballot; onFinishing then rejects the ballot
 * without another store lookup when the flag is set.
 * This costs a duplicate code store hit on every page.
 **/

@XType("duplicateCodeChecker")
public class DuplicateCodeCheckerListener extends BallotListenerBase {
    private static final Log LOG = Common.getLog();

    /**
     * The only DUPLICATE_CODE value that counts as a duplicate; clearing the flag stores null.
     */
    private static final String FLAG_SET = "1";

    @XAttr
    private String domain;

    @XAttr
    private StringField codeField;

    @XOptional
    @XAttr
    private Boolean checkOnEveryPage = false;

    @XOptional
    @XAttr
    private Boolean caseInsensitive = false;

    @XOptional
    @XAttr
    private Condition condition = Condition.TRUE;

    @XOptional
    @XAttr
    private String calculation;

    @Inject
    private DuplicateCodeCheckerImpl.DuplicateCodeCheckerFactory codeCheckerFactory;

    @XConstructor
    DuplicateCodeCheckerListener() {
    }

    public DuplicateCodeCheckerListener(String domain, StringField codeField,
                                        boolean checkOnEveryPage,
                                        boolean caseInsensitive,
                                        Condition activeCondition,
                                        Condition condition,
                                        String calculation) {
        super(activeCondition);
        this.domain = domain;
        this.codeField = codeField;
        this.checkOnEveryPage = checkOnEveryPage;
        this.caseInsensitive = caseInsensitive;
        this.condition = Utils.coalesce(condition, Condition.TRUE);
        this.calculation = calculation;
    }

    @Override
    public boolean onFinishing(InputContext ctx) {
        String ballotId = ctx.getBox(Context.BALLOT_ID).getOr("");
        try {
            String code = getCode(ctx);
            if (code == null || !condition.trueFor(ctx)) {
                return true;
            }
            // The flag comes from an earlier page lookup or an earlier duplicate store; rejecting
            // here skips the store write.
            if (isDuplicateFlagSet(ctx)) {
                return false;
            }

            // Storing is the check: false means another ballot already recorded this code, and the
            // flag is then set so a repeated finish rejects at once.
            boolean codeNotUsed = codeCheckerFactory.create(domain, caseInsensitive).storeCode(code, ballotId);
            if (!codeNotUsed) {
                setDuplicateFlag(ctx, true);
            }
            return codeNotUsed;
        }
        catch (TemporaryFailure e) {
            LOG.error("Something went wrong while checking duplicate code for ballot " + ballotId, e);
            // A storage error rejects the ballot, since the code could not be recorded.
            return false;
        }
    }

    private boolean isDuplicateFlagSet(InputContext ctx) {
        Box<String> box = ctx.getBox(Context.DUPLICATE_CODE);
        String value = box.getOr(null);
        if (Strings.hasContent(value) && value.equals(FLAG_SET)) return true;
        return false;
    }

    private void setDuplicateFlag(InputContext ctx, boolean set) {
        ctx.getBox(Context.DUPLICATE_CODE).set(set ? FLAG_SET : null);
    }

    private String getCode(InputContext ctx) {
        // With a calculation, the script result's toString is the code, e.g. a result of 42 gives
        // the code 42; a null result means no code.
        if (calculation == null) {
            return ctx.getBox(codeField).getOr(null);
        }
        else {
            Object v = ctx.runScript(calculation);
            return v == null ? null : v.toString();
        }
    }

    @Override
    public boolean onValidating(InputContext ctx) {
        if (checkOnEveryPage) {
            String code = getCode(ctx);
            if (code != null && condition.trueFor(ctx)) {
                try {
                    // Only looks the code up; nothing is recorded until onFinishing.
                    boolean used = codeCheckerFactory.create(domain, caseInsensitive).isCodeUsed(code);
                    setDuplicateFlag(ctx, used);
                }
                catch (TemporaryFailure e) {
                    // On failure the flag keeps whatever value it had before.
                    String ballotId = ctx.getBox(Context.BALLOT_ID).getOr("");
                    LOG.error("Something went wrong while checking duplicate code for ballot " + ballotId, e);
                }
            }
            else {
                // No code or a false condition clears any earlier flag, so onFinishing will not
                // reject on its account.
                setDuplicateFlag(ctx, false);
            }
        }
        // Never blocks a page; the lookup result matters only at finishing.
        return true;
    }

    @Override
    public boolean isActive(InputContext ic) {
        // During integrity validation the listener is off entirely, so neither lookups nor stores
        // happen.
        if (BallotIntegrityValidator.isIntegrityValidation(ic)) {
            return false;
        }

        return super.isActive(ic);
    }
}
