package wellavik.pub.spec;

import common.Common;
import common.xml.tag.XAttr;
import common.xml.tag.XChild;
import common.xml.tag.XOptional;

import tiny.Empty;

import java.util.List;

import org.apache.commons.lang.StringUtils;

import wellavik.i18n.WellavikI18N;
import wellavik.pub.cond.Condition;
import wellavik.pub.ctx.Context;
import wellavik.pub.ctx.ContextWithArgs;
import wellavik.pub.ctx.InputContext;
import wellavik.pub.ctx.RenderContext;
import wellavik.pub.ctx.Renderable;
import wellavik.pub.ctx.Template;

import tiny.Utils;

/**
 * Base for survey pieces. A piece whose condition is false renders nothing and always passes
 * validation.
 */
public abstract class Piece implements Conditional, Renderable, Shuffler.Shufflable
{
    public enum Flag { TERMINAL }

    public static interface PieceVisitor
    {
        public void visitChild(Piece child);
    }

    public static final String VALIDATION_MESSAGE_ATTR = "validationMessage";
    public static final String VALIDATION_FAILED_ATTR = "validationFailed";
    public static final String VALIDATION_EMPTY_FAILED_ATTR = "validationEmpty";
    public static final String EMPTY_FIELD_ATTR = "emptyField";

    @XAttr("caption")
    @XOptional
    public String caption;

    @XAttr("condition")
    @XOptional
    protected Condition condition;

    @XAttr("validation")
    @XOptional
    protected Condition validation;
    
    @XAttr(value = "flag")
    @XOptional
    private Flag flag;

    @XOptional
    @XChild
    public SurveyPresentation presentation = null;

    /* useful debugging hook */
    void dump()
    {
        System.out.println(this);
    }

    public abstract void handleInput(InputContext ic);

    public void preRender(InputContext ic)
    {
        /* NOP */
    }

    public void initRequest(Context ctx)
    {
        /* NO-OP */
    }

    public void finishRequest(Context ctx)
    {
        /* NO-OP */
    }

    @Override
    public Condition getCondition()
    {
        return Utils.coalesce(condition, Condition.TRUE);
    }

    @Override
    public void setCondition(Condition c)
    {
        condition = c;
    }

    public Condition getValidation()
    {
        return Utils.coalesce(validation, Condition.TRUE);
    }

    public void setValidation(Condition v)
    {
        validation = v;
    }

    public void setFlag(Flag flag)
    {
        this.flag = flag;
    }

    public boolean isTerminal()
    {
        if (flag == Flag.TERMINAL)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public SurveyPresentation getPresentation()
    {
        return presentation;
    }

    public SurveyPresentation getOrCreatePrez()
    {
        // Creates the presentation on first use and stores it, so later calls return that same
        // instance.
        return presentation != null ? presentation : (presentation = new SurveyPresentation());
    }

    public String getPresentationParam(String attribute)
    {
        // Null when no presentation is attached.
        return presentation != null ? presentation.getParam(attribute) : null;
    }

    /**
     * @return the vertical size of the piece, in normalized units
     */
    public int verticalSize()
    {
        return 1;
    }

    /**
     * Checks if the validation conditions are met.
     *
     * Normal condition always takes precedence over validation.
     *
     * This method returns true if either:<br/>
     *     a) The normal `condition' is false (regardless of validation)<br/>
     *     b) Custom validation succeeds (implemented by subclasses) and the validation condition is true<br/>
     *
     * A piece that fails validation is recorded in the context arguments so it can be flagged when rendered.
     *
     * @param ctx the input context
     * @return true if the piece is valid or its condition is not matched, false otherwise
     */
    public boolean validate(ContextWithArgs ctx)
    {
        // The condition is checked first. A piece that is conditioned off passes even if its own
        // checks would fail, and it is never recorded as failing.
        if (!getCondition().trueFor(ctx)) {
            return true;
        }

        boolean valid = customValidate(ctx);

        // Also validate using regular 'validation=' attribute
        if (validation != null)
        {
            // Uses &=, so a false from customValidate is never overturned; the validation
            // condition only narrows the result.
            valid &= validation.trueFor(ctx);
        }
        return notifyValidation(ctx, valid);
    }

    /**
     * @param ctx the input context
     * @return
     *    True if the question seems valid. False if it is invalid.  A message may be rendered using getValidationMessage
     */
    protected boolean customValidate(ContextWithArgs ctx)
    {
        // True means "not invalid"
        // If you want to validate a specific type of question, override this method
        return true;
    }

    /**
     * Failing pieces are collected under Pager.VALIDATION_FAILED_FOR so shouldComplain can find
     * them at render time. The input result is returned unchanged.
     */
    protected boolean notifyValidation(ContextWithArgs ctx, boolean validates)
    {
        if (!validates)
        {
            // Record this piece as failing validation
            List<Piece> pieces = ctx.getArguments().get(Pager.VALIDATION_FAILED_FOR);
            if (pieces == null)
            {
                // The list is created on the first failure in this context and reused after that.
                // Validating the same piece twice adds it twice.
                pieces = Empty.list();
                ctx.getArguments().put(Pager.VALIDATION_FAILED_FOR, pieces);
            }
            pieces.add(this);
        }
        return validates;
    }

    protected boolean showValidation(RenderContext renderCtx, Template t, Context.Stored<?> field)
    {
        boolean thisPieceFailed = shouldComplain(renderCtx);
        if (thisPieceFailed)
        {
            t.setAttribute(VALIDATION_FAILED_ATTR, VALIDATION_FAILED_ATTR);
            WellavikText customMessage = getValidationMessage(renderCtx);

            // Empty-field flags are set only when there is no custom message and a field is given.
            // A null value or a blank string counts as empty.
            if (customMessage == null && field != null)
            {
                Object o = field.valueIn(renderCtx);
                if (o == null || (o instanceof String && StringUtils.isBlank((String) o)))
                {
                    t.setAttribute(VALIDATION_EMPTY_FAILED_ATTR, VALIDATION_EMPTY_FAILED_ATTR);
                    t.setAttribute(EMPTY_FIELD_ATTR, field.getKey());
                }
            }
            if (customMessage != null)
            {
                t.setAttribute(VALIDATION_MESSAGE_ATTR, WellavikI18N.translation(customMessage, renderCtx));
            }

            Common.getLog().debug("Validation failed for piece " + this);
        }
        return thisPieceFailed;

    }

    protected boolean shouldComplain(RenderContext renderCtx)
    {
        List<Piece> failingPieces = renderCtx.getArguments().get(Pager.VALIDATION_FAILED_FOR);
        // Matching goes through the list's contains, so it depends on the piece's equals.
        return failingPieces != null && failingPieces.contains(this);
    }

    protected WellavikText getValidationMessage(ContextWithArgs renderCtx)
    {
        return null;
    }

    /**
     * @param ctx current context
     * @return if this piece is "active" (wrt the pager conditional logic)
     */
    public final boolean hasActiveContent(Context ctx)
    {
        Condition c = getCondition();
        if (c != null && !c.trueFor(ctx))
        {
            return false;
        }
        else
        {
            return hasContent(ctx);
        }

    }

    /**
     * Override this, to return whether (when not conditioned off) this content is actually "active".  (eg: not merely static text)
     *
     *
     * @param ctx the current input context
     * @return true if there is actually something (typically a question input) being
     * rendered for the handler to check for input.
     */
    public boolean hasContent(Context ctx)
    {
        return true;
    }

    public void accept(PieceVisitor pv)
    {
        /* child piece should implement if necessary */
    }

    @Override
    public String toString()
    {
        // The caption is cut to 30 characters, and a null caption prints as "null".
        return String.format("%s[%.30s] C(%s) V(%s)", super.toString(), caption, condition, validation);
    }

    @XAttr("doNotShuffle")
    @XOptional
    private Boolean doNotShuffle;

    @Override
    public boolean isShuffleEnabled()
    {
        // Shuffling stays enabled unless doNotShuffle has been set true.
        return !Common.isTrue(doNotShuffle);
    }

    public void doNotShuffle()
    {
        this.doNotShuffle = true;
    }
};
