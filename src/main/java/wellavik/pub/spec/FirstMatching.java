/*
 * Builds a group that routes input, validation, pre-render and rendering to a single active part.
 * The active part is the first whose condition holds, or else the last part.
 */
package wellavik.pub.spec;

import common.xml.tag.XType;

import tiny.CollUtils;

import wellavik.pub.ctx.Context;
import wellavik.pub.ctx.ContextWithArgs;
import wellavik.pub.ctx.InputContext;
import wellavik.pub.ctx.RenderContext;

@XType("first-matching")
public class FirstMatching extends Group {
	
	/**
	 * Chosen afresh on every call, so input and render can pick different parts if the context
	 * changes in between.
	 */
	private Piece activePart(Context ctx) {
		for (Piece p: parts) if (p.getCondition().trueFor(ctx)) return p;
		return CollUtils.last(parts);
	}

	@Override
	public void handleInput(InputContext ctx) {
		activePart(ctx).handleInput(ctx);
	}
	
	@Override
	public Object renderInstance(RenderContext ctx) {
		return ctx.render(activePart(ctx));
	}
	
	@Override
	public boolean validate(ContextWithArgs ctx) {
		return activePart(ctx).validate(ctx);
	}
	
	@Override
	public void preRender(InputContext ctx) {
		activePart(ctx).preRender(ctx);
	}
}
