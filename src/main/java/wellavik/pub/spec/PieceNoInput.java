/*
 * Base for pieces that take no form input; handleInput does nothing.
 */
package wellavik.pub.spec;

import wellavik.pub.ctx.InputContext;

public abstract class PieceNoInput extends Piece
{
    @Override
    public void handleInput(InputContext ic)
    {
        /* no-op */
    }
}
