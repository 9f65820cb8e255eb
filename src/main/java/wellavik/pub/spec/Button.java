package wellavik.pub.spec;

import common.TypedMap;
import common.xml.tag.XAttr;
import common.xml.tag.XChild;
import common.xml.tag.XConstructor;
import common.xml.tag.XType;

import wellavik.db.filelogger.SurveyLogEntry;
import wellavik.pub.ctx.Context;
import wellavik.pub.ctx.InputContext;
import wellavik.pub.ctx.LogContext;
import wellavik.pub.ctx.RenderContext;
import wellavik.pub.ctx.Template;
import wellavik.result.BallotIntegrityValidator;
import wellavik.web.Survlet;

import tiny.Clock;

/**
 * A Button. You define one or more buttons to allow a user to indicate that
 * they are finished (or for more exotic purposes).
 * 
 * <p>
 * What a button does depends on its {@link Action}. A button with a
 * 'finish-action' marks the response as finished. A button with a
 * 'redirect-to-url' action tells the system to redirect to another URL.
 */
@XType("button")
public class Button extends Piece
{
    /**
     * Actions record redirect targets in the input arguments under these tags. The redirect itself
     * happens elsewhere.
     */
    public static final TypedMap.TypeTag<String> REDIRECT_PATH = TypedMap.tag();
    public static final TypedMap.TypeTag<String> REDIRECT_SURVEY = TypedMap.tag();

    /**
     * Unique identifier of the button.
     */
    @XAttr("id")
    String id;

    /**
     * When a button is pressed, it performs an "Action". If none is defined a
     * {@link DummyAction DummyAction} is executed.
     */
    public interface Action
    {
        void performAction(InputContext ctx);
        
        /**
         * Shared instances; interface fields are static.
         */
        Action DUMMY = new DummyAction();
        Action FINISH = new FinishAction();
    }

    /**
     * The Action to execute if this button is pressed.
     */
    @XChild
    Action action = Action.DUMMY;

    @XConstructor
    Button()
    {
    }

    /**
     * Constructs a Button.
     * 
     * @param id
     *            Identifier of the button. If more than one button is present
     *            in a feed, every button should have a different identifier.
     * @param caption
     *            The caption of the button, for display in the UI.
     * @param action
     *            The action to perform when the button is clicked.
     */
    public Button(final String id, final String caption, final Action action)
    {
        this.id = id;
        this.caption = caption;
        this.action = action;
    }

    public void handleInput(final InputContext s)
    {
        // The action runs only when the input carries a value under this button's id. This is why
        // buttons in one feed need distinct ids.
        if (s.getString(id) != null)
        {
            action.performAction(s);
        }
    }

    public Object renderInstance(final RenderContext ctx)
    {
        // Both blocks get the same caption and name. The escape variant goes to the top level, and
        // the plain one is returned.
        ctx.setTopLevel("buttonEscape", make(ctx, "buttonEscape"));
        return make(ctx, "button");
    }

    private Object make(final RenderContext ctx, final String type)
    {
        Template st = ctx.makeBlock(type);
        st.setTextAttribute("caption", caption, ctx);
        st.setAttribute("name", id);
        return st;
    }

    @XType("finish-action")
    public static class FinishAction implements Action
    {
        public void performAction(final InputContext ctx)
        {
            // If the life-cycle handler refuses, nothing is marked finished or logged.
            if (ctx.getLifeCycleHandler().onFinishRequested())
            {
                // Marks the response finished before any logging.
                ctx.getBox(Context.FINISHED_FIELD).set(1);
                // Do not write into the logs if we're doing integrity validation
                if (!BallotIntegrityValidator.isIntegrityValidation(ctx)) {
                    Survlet.addLogInfo("finished");
                    Survlet.SURVEY_LOG.add(new SurveyLogEntry(Context.BALLOT_ID.valueIn(ctx), Context.START_DATE.valueIn(ctx), Clock.now(), Context.IP.valueIn(ctx), LogContext.HOST.valueIn(ctx), LogContext.AGENT.valueIn(ctx), Context.IS_OPEN_PROXY.valueIn(ctx)));
                }
            }
        }
    }

    @XType("redirect-to-url")
    public static class RedirectAction implements Action
    {
        @XAttr("template")
        String template;

        public void performAction(final InputContext s)
        {
            // Only records the template as given; no redirect is performed here.
            s.getArguments().put(REDIRECT_PATH, template);
        }
    }

    @XType("redirect-to-survey")
    public static class GotoSurveyAction implements Action
    {
        @XAttr("template")
        public String template;
        @XConstructor
        GotoSurveyAction()
        {
        }

        public GotoSurveyAction(final String string)
        {
            template=string;
        }
        
        public void performAction(final InputContext s)
        {
            s.getArguments().put(REDIRECT_SURVEY, template);
        }
    }

    @XType("dummy-action")
    public static class DummyAction implements Action
    {
        /**
         * Does nothing; used when a button has no action.
         */
        public void performAction(InputContext s)
        {
        }
    }
}
