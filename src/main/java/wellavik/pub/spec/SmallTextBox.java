/*
 * Text box that renders with the "textfield" block instead of the block its parent's makeBlock
 * would choose; everything else comes from TextBox.
 */
package wellavik.pub.spec;

import common.xml.tag.XConstructor;
import common.xml.tag.XType;

import wellavik.pub.ctx.RenderContext;
import wellavik.pub.ctx.Template;

@XType("textbox")
public class SmallTextBox extends TextBox
{
    @XConstructor
    SmallTextBox()
    {
    }

    public SmallTextBox(StringField tf, String string)
    {
        super(tf, string);
    }

    @Override
    protected Template makeBlock(RenderContext ctx)
    {
        return ctx.makeBlock("textfield");
    }
}
