/*
 * Renders a "tooltip" block while the piece's condition holds. The caption comes from the piece,
 * and the image, text and comma-split alternatives come from presentation parameters. It also
 * raises a page-level flag so the page knows a tooltip is present.
 */
package wellavik.pub.spec;

import common.xml.tag.XConstructor;
import common.xml.tag.XType;

import org.apache.commons.lang.StringUtils;

import wellavik.pub.ctx.RenderContext;
import wellavik.pub.ctx.Template;

import tiny.Strings;

@XType("popup")
public class PopUp extends PieceNoInput
{
    @XConstructor
    PopUp()
    {
    }

    public PopUp(String caption)
    {
        this.caption = caption;
    }

    @Override
    public Object renderInstance(RenderContext ctx)
    {
        if (!getCondition().trueFor(ctx))
        {
            return ctx.nothing();
        }

        Template st = ctx.makeBlock("tooltip");
        // A blank or null caption sets no attribute at all, so the template sees it as absent
        // rather than empty.
        if (StringUtils.isNotBlank(caption))
        {
            st.setTextAttribute("tooltipCaption", caption, ctx);
        }
        st.setTextAttribute("imagePath", getPresentationParam("imagePath"), ctx);
        st.setTextAttribute("tooltipText", getPresentationParam("tooltipText"), ctx);
        st.setAttribute("alternatives", Strings.split(getPresentationParam("alternatives"), ",", true));
        // This is set on the top level, not on this block, so content outside the tooltip can
        // react to it.
        ctx.setTopLevel("tooltipPresent", true);
        return st;
    }
}
