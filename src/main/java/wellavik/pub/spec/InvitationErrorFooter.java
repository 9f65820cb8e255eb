/*
 * Shows a footer for an invitation error and notes on input whether the request carried an
 * invitation-error parameter. handleInput sets the context's invitation error field to 1 only when
 * that parameter is present. renderInstance fills an invitationErrorFooter block with translated
 * caption and link text, then nests it inside a text block.
 */
package wellavik.pub.spec;

import common.xml.tag.XConstructor;
import common.xml.tag.XType;

import wellavik.pub.ctx.Context;
import wellavik.pub.ctx.InputContext;
import wellavik.pub.ctx.RenderContext;
import wellavik.pub.ctx.StringTools;
import wellavik.pub.ctx.Template;

@XType("invitation-error-footer")
public class InvitationErrorFooter extends Piece
{
    @XConstructor
    public InvitationErrorFooter() { }

    @Override
    public void handleInput(InputContext s) {
        if (s.getString("invitation-error") != null) {
            s.getBox(Context.INVITATION_ERROR_FIELD).set(1);
        }
    }

    /**
     * Takes the context's override text for the key and then resolves placeholders in it against
     * the same context.
     */
    private static String translateAndInterpolate(WellavikText text, RenderContext ctx) {
        return StringTools.interpolate(ctx.getStaticOverride(text), ctx);
    }


    @Override
    public Object renderInstance(RenderContext ctx) {
        Template textSt = ctx.makeBlock("text");
        Template footerSt = ctx.makeBlock("invitationErrorFooter");
        super.showValidation(ctx, footerSt, null);
        footerSt.setAttribute("caption", translateAndInterpolate(WellavikText.LANDING_PAGE_INVITATION_ERROR, ctx));
        footerSt.setAttribute("linktext", translateAndInterpolate(WellavikText.LANDING_PAGE_INVITATION_ERROR_LINK, ctx));
        // The footer block becomes the caption attribute of the generic text block, so the
        // returned object is the text block, not the footer.
        textSt.setAttribute("caption", footerSt);
        return textSt;
    }
}
