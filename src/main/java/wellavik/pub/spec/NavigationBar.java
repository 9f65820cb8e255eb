/*
 * Piece with no input that renders the navigationBar block and, while doing so, sets the top-level
 * hideNavigation flag to true.
 */
package wellavik.pub.spec;

import common.xml.tag.XConstructor;
import common.xml.tag.XType;

import wellavik.pub.ctx.InputContext;
import wellavik.pub.ctx.RenderContext;
import wellavik.pub.ctx.Template;

@XType("navigation-bar")
public class NavigationBar extends Piece {

    @XConstructor
    public NavigationBar() { }

    @Override
    public void handleInput(InputContext s) {
        // do nothing, no input on this page
    }

    @Override
    public Object renderInstance(RenderContext ctx) {
        ctx.setTopLevel("hideNavigation", true);
        Template st = ctx.makeBlock("navigationBar");
        return st;
    }
}
