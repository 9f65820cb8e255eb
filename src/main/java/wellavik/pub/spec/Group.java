/*
 * Defines a container piece holding ordered child parts and an optional shuffler. It forwards
 * input, pre-render, validation and rendering to the children whose conditions hold, after passing
 * them through the shuffler. Subclasses choose the template block and may name a stored field
 * whose validation is shown on the group. makeColumns lays out groups as columns by setting a
 * presentation template chain and a column count.
 */
package wellavik.pub.spec;

import com.restfb.util.StringUtils;

import common.xml.tag.XAttr;
import common.xml.tag.XChild;
import common.xml.tag.XConstructor;
import common.xml.tag.XOptional;
import common.xml.tag.XType;

import tiny.CollUtils;

import java.util.List;

import wellavik.pub.ctx.Context;
import wellavik.pub.ctx.ContextWithArgs;
import wellavik.pub.ctx.InputContext;
import wellavik.pub.ctx.RenderContext;
import wellavik.pub.ctx.Template;

import tiny.Empty;

@XType("group")
public class Group extends Piece implements Shuffler.Attachable {
	
	@Override
	public void setShuffler(Shuffler mingler) {
		// Replaces any shuffler given as an XML child.
		this.shuffler = mingler;
	}
	
	/**
	 * A group tied to an optional stored field, whose validation state is shown on its longform
	 * block.
	 */
	@XType("longform-question")
	public static class LongForm extends Group {
		@XAttr("field") @XOptional
		Context.Stored<?> field;
		@SuppressWarnings("unused")
		@XConstructor LongForm() {}
		public LongForm(Context.Stored<?> f, String caption) {
			super(caption);
			this.field = f;
		}
		@Override protected String blockType() { return "longform"; }
		@Override protected Context.Stored<?> validationField() { return field; }
	}
	
	@XType("checkbox-group")
	public static class CheckBoxGroup extends LongForm {
		CheckBoxGroup() {}
		public CheckBoxGroup(Context.Stored<?> f, String caption) {
			super(f, caption);
		}
		/**
		 * After the children store their input, clears every visible checkbox field to null if
		 * none is checked. Every visible part must be an OnOff.Check, or the cast throws
		 * ClassCastException.
		 */
		@Override public void handleInput(InputContext ctx) {
			super.handleInput(ctx);
			boolean allFalse = true;
			for (Piece p : getPiecesEvaluateCondition(ctx)) {
				final OnOff.Check chk = (OnOff.Check)p;
				if (chk.isChecked(ctx)) { allFalse = false; break; }
			}
			if (allFalse) {
				for (Piece p : getPiecesEvaluateCondition(ctx)) {
					OnOff.Check chk = (OnOff.Check)p;
					ctx.getBox(chk.field).set(null);
				}
			}			
		}
	}
	
	@XType("simpleform-group")
	public static class SimpleForm extends Group {
		@Override protected String blockType() {
			return "groupSimple";
		}
	}


	/**
	 * A named page rendered with the page block.
	 */
	@XType("page")
	public static class Page extends Group {
		
		@XAttr("pagename") public String pagename;
		
		public Page() {};
		public Page(String name) {
			pagename = name;
		}
		
		@Override
		public String toString() {
			return super.toString() + " PageName("+pagename+")";
		}

		@Override
		protected String blockType() {
			return "page";
		}
		
	}
	
	@XChild @XOptional
	public List<Piece> parts = Empty.list();
	@XChild @XOptional private Shuffler shuffler = null;

	public Group() {}
	/**
	 * Parts are appended in argument order.
	 */
	public Group(String caption, Piece... parts) {
		this.caption = caption;
		for (Piece p: parts) this.parts.add(p);
	}
	
	public void addPart(Piece p) { parts.add(p); }

	@Override public void handleInput(InputContext ctx) {
		for (Piece p : getPiecesEvaluateCondition(ctx)) p.handleInput(ctx);
	}
	@Override public void preRender(InputContext ctx) {
		for (Piece p : getPiecesEvaluateCondition(ctx)) p.preRender(ctx);
	}
	
	@Override public Object renderInstance(RenderContext ctx) {
		Template st = ctx.makeBlock(blockType());
		// caption is always set, to "" when null. heading is set only for non-blank text.
		st.setTextAttribute("caption", (caption == null) ? "" : caption, ctx);
		if (!StringUtils.isBlank(caption))
			st.setTextAttribute("heading", caption, ctx);
		Context.Stored<?> field = validationField();
		showValidation(ctx, st, field);
		for (Piece p : getPiecesEvaluateCondition(ctx)) {
			Object part = ctx.render(p);
			st.setAttribute("parts", part);
		}
		st.setAttribute("parts", new Object[]{});
		return st;
	}
	
	protected Context.Stored<?> validationField() { return null; }
	protected String blockType() { return "group"; }

	/**
	 * Sums all parts, ignoring conditions.
	 */
	@Override public int verticalSize() {
		int i = 0;
		for (Piece p: parts) i += p.verticalSize();
		return i;
	}
	
	/**
	 * super.validate runs first, then every visible child. &= keeps validating after a failure.
	 */
	@Override public boolean validate(ContextWithArgs ctx) {
		//triggers default validation
		boolean result = super.validate(ctx);
		for (Piece p : getPiecesEvaluateCondition(ctx)) result &= p.validate(ctx);
		return result;
	}

	@Override public void accept(PieceVisitor visitor) {
		for (Piece p: parts)
			visitor.visitChild(p);
	}
	
	/**
	 * Shuffling happens before filtering, so order comes from Shuffler.shuffleIfNeeded and
	 * visibility from each part's condition in ctx.
	 */
	protected List<Piece> getPiecesEvaluateCondition(Context ctx) {
		return CollUtils.filteredCopy(
				Shuffler.shuffleIfNeeded(shuffler, parts, ctx),
				Conditional.ConditionalPredicate.on(ctx));
	}
	
	private static final String LOOK_COLUMNS = "columns";
	private static final String PARAM_N_COLUMNS = "numberOfColumns";
	/**
	 * A single group without a caption is flattened, and its parts are added directly. Otherwise
	 * each group becomes a column; for example, three groups set numberOfColumns to "3" under the
	 * columns template chain. Both cases append to the existing parts.
	 */
	public void makeColumns(List<Group> outC) {
		if (outC.size() == 1 && outC.get(0).caption == null) parts.addAll(outC.get(0).parts);
		else {
			getOrCreatePrez().templateChain = LOOK_COLUMNS;
			getOrCreatePrez().setParam(PARAM_N_COLUMNS, ""+outC.size());
			parts.addAll(outC);
		}
	}

	/**
	 * Asks each part for hasActiveContent and ignores the group's own shuffler.
	 */
	@Override public boolean hasContent(Context ctx) {
		for (Piece p : parts)
			if (p.hasActiveContent(ctx)) return true;
		return false;
	}

	/**
	 * Terminal if this piece or any direct part is, whatever their conditions.
	 */
	@Override public boolean isTerminal() {
		if (super.isTerminal()) return true;
		for (Piece p: parts)
			if (p.isTerminal()) return true;
		return false;
	}

	public List<Piece> getChildren() {
		return parts;
	}

}
