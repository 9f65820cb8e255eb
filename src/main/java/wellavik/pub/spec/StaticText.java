/*
 * Shows a caption as a text block while the condition holds, with any validation markers for this
 * piece. The ignorable flag makes hasContent false, so hasActiveContent reports the piece as
 * inactive. The HTML subclass skips templates and returns the interpolated caption as text.
 * QuestionText changes only the template name.
 */
package wellavik.pub.spec;

import common.xml.tag.XAttr;
import common.xml.tag.XConstructor;
import common.xml.tag.XOptional;
import common.xml.tag.XType;

import wellavik.pub.ctx.Context;
import wellavik.pub.ctx.RenderContext;
import wellavik.pub.ctx.StringTools;
import wellavik.pub.ctx.Template;

import tiny.Utils;

@XType("text")
public class StaticText extends PieceNoInput
{
    /**
     * Comes from the XML 'ignorable' attribute and is false when absent.
     */
    @XOptional
    @XAttr("ignorable")
    boolean ignorable;

    @XType("html-text")
    public static class HTML extends StaticText
    {
        HTML()
        {
        }

        public HTML(String html)
        {
            super(html);
        }

        @Override
        public Object renderInstance(RenderContext ctx)
        {
            if (!getCondition().trueFor(ctx))
            {
                return ctx.nothing();
            }

            final String st = StringTools.interpolate(caption, ctx);
            // The result's toString is the interpolated caption, or "" when it is null. With no
            // template involved, no validation markers are shown.
            return new Object()
            {
                @Override
                public String toString()
                {
                    return Utils.coalesce(st, "");
                }
            };
        }
    }

    @XType("question-text")
    public static class QuestionText extends StaticText
    {
        @XConstructor
        QuestionText()
        {
        }

        public QuestionText(String caption)
        {
            super(caption);
        }

        @Override
        protected String getTemplateName()
        {
            // The base renderInstance asks for this name, so only the block used changes.
            return "questionText";
        }
    }

    StaticText()
    {
    }

    public StaticText(String caption)
    {
        this.caption = caption;
    }

    public StaticText(String mainText, boolean ignorable)
    {
        this(mainText);
        this.ignorable = ignorable;
    }

    protected String getTemplateName()
    {
        return "text";
    }

    @Override
    public Object renderInstance(RenderContext ctx)
    {
        if (!getCondition().trueFor(ctx))
        {
            return ctx.nothing();
        }

        Template st = ctx.makeBlock(getTemplateName());
        // There is no field, so a failure sets only the failed flag and any custom message, never
        // the empty-field attributes.
        showValidation(ctx, st, null);
        st.setTextAttribute("caption", caption, ctx);
        return st;
    }

    @Override
    public boolean hasContent(Context ctx)
    {
        // For example, ignorable=true makes hasActiveContent false even when the condition holds.
        return !ignorable;
    }

}
