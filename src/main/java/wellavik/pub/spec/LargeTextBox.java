/*
 * Text box for the commentbox tag that keeps all TextBox behaviour and only swaps the rendered
 * block for the textarea template.
 */
package wellavik.pub.spec;

import common.xml.tag.XConstructor;
import common.xml.tag.XType;

import wellavik.pub.ctx.RenderContext;
import wellavik.pub.ctx.Template;

@XType("commentbox")
public class LargeTextBox extends TextBox
{
    @XConstructor
    LargeTextBox() { }

    public LargeTextBox(StringField tf, String caption) { super(tf, caption); }

    @Override
    protected Template makeBlock(RenderContext ctx) {
        return ctx.makeBlock("textarea");
    }
}
