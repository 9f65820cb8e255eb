/*
 * Wraps a piece whose real content is built from the request context and kept in a per-thread
 * cache, so input handling, rendering, validation and content checks all delegate to one built
 * piece. initRequest and finishRequest both clear the cache, so the piece is rebuilt on the first
 * delegated call of each request and does not carry over into the next request served by the same
 * thread.
 */
package wellavik.pub.rt;

import wellavik.pub.ctx.Context;
import wellavik.pub.ctx.ContextWithArgs;
import wellavik.pub.ctx.InputContext;
import wellavik.pub.ctx.RenderContext;
import wellavik.pub.spec.Group;
import wellavik.pub.spec.Piece;

/** A piece whose content is created per request and cached per thread. */
public abstract class OnTheFlyContent extends Piece
{
	/** Creates the actual content to show. */
	public abstract Piece createContent(Context ctx);
	
	@Override
	public void initRequest(Context ctx)
	{
		cachedPiece.remove();
	}
	
	@Override
	public void finishRequest(Context ctx)
	{
		cachedPiece.remove();
	}
	
	private Piece getContent(Context ctx)
	{
		// A cached non-null piece is reused, so createContent runs once per request on each
		// thread.
		Piece i = cachedPiece.get();
		if (i == null)
		{
			i = createContent(ctx);
			cachedPiece.set(i);
		}
		return i;
	}
	
	/** Should be applied to the result of createContent. */
	protected <X extends Piece> X copyOverrides(X inner)
	{
		inner.presentation = presentation;
		inner.setValidation(getValidation());
		inner.caption = caption;
		return inner;
	}
	
	private final ThreadLocal<Piece> cachedPiece = new ThreadLocal<Piece>();

	@Override
	public void handleInput(InputContext s)
	{
		getContent(s).handleInput(s);
	}

	@Override
	public final Object renderInstance(RenderContext s)
	{
		return getContent(s).renderInstance(s);
	}
	
	/**
	 * An empty group, which subclasses return when there is nothing to show.
	 */
	protected final Piece noContent()
	{
		return new Group();
	}

	@Override
	public boolean validate(ContextWithArgs s)
	{
		return getContent(s).validate(s);
	}

	@Override
	public boolean hasContent(Context s)
	{
		return getContent(s).hasContent(s);
	}
}
