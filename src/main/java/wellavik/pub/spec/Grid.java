/*
 * Renders a matrix question in which each row is a choice field over one shared alternative set
 * and each column is one alternative. Columns come lazily from the alt set, optionally dropping
 * non-numeric ones, unless they were set explicitly. Rows are passed through the shuffler and
 * filtered by condition. Rendering builds per-row cell views plus header data: numeric end and
 * centre labels, a number row, and merged spans of equal column names. xVerify requires every row
 * to use the grid's alt set, and scope resolves alternative keys against that set while loading
 * XML.
 */
package wellavik.pub.spec;

import common.Common;
import common.StringInterpolator;
import common.xml.XContext;
import common.xml.XScoper;
import common.xml.tag.XAttr;
import common.xml.tag.XCallback;
import common.xml.tag.XChild;
import common.xml.tag.XConstructor;
import common.xml.tag.XOptional;
import common.xml.tag.XType;

import tiny.Func;
import tiny.Funcs;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.xml.sax.SAXException;

import wellavik.pub.cond.Condition;
import wellavik.pub.ctx.Context;
import wellavik.pub.ctx.ContextWithArgs;
import wellavik.pub.ctx.InputContext;
import wellavik.pub.ctx.RenderContext;
import wellavik.pub.ctx.StringTools;
import wellavik.pub.ctx.Template;

import tiny.CollUtils;
import tiny.Empty;
import tiny.Predicate;
import tiny.Utils;

@XType("grid")
public class Grid extends Piece implements XCallback.Verify, XScoper, Shuffler.Attachable {
	
	/**
	 * Replaces any shuffler given as an XML child.
	 */
	@Override public void setShuffler(Shuffler mingler) { this. mingler = mingler; }
	@XAttr("altset") private AltSet altset;
	@XChild private List<GridRow> rows = Empty.list();
	@XOptional @XChild private List<GridCol> cols = Empty.list();
	@XOptional @XChild private Shuffler mingler;
	/**
	 * Optional flags read through Common.isTrue; the setters below can only switch them on.
	 */
	@XOptional @XAttr private Boolean hideNonNumericalOptions;
	@XOptional @XAttr private Boolean showNumbersRow;
	@XOptional @XAttr private Boolean reverseNumberRow;
	@XOptional @XAttr private Boolean reverseNumberOptions;
	
	

	@SuppressWarnings("unused")
	@XConstructor Grid() {}
	public Grid(AltSet aset) { altset = aset; }
	
	public void showNumbersRow()       { showNumbersRow       = true; }
	public void reverseNumberRow()     { reverseNumberRow     = true; }
	public void reverseNumberOptions() { reverseNumberOptions = true; }
	public void hideNonNumericalOptions() { hideNonNumericalOptions = true; }
	
	@Override
	public String toString() {
		return "Grid of "+altset+" and "+rows;
	}
	
	/**
	 * One column bound to an alternative. The optional caption overrides the alternative's name
	 * for display.
	 */
	@XType("column")
	static class GridCol {
		@XConstructor GridCol() {}
		public GridCol(Alt alt) {
			this.alt = alt;
		}
		@XAttr("alt") Alt alt;
		public String getKey() { return alt.key; }
		@XOptional @XAttr("caption") String caption;
		public String getName() { return null == caption ? alt.name : caption; }
		/**
		 * Null for alternatives without a numeric value.
		 */
		public Integer getNumVal() { return alt.numValue; }
		public String getTranslatedName(StringInterpolator.Context ctx) { return StringTools.interpolate(this.getName(), ctx); }
	}
	
	/**
	 * Replaces any existing columns with one per alternative, in collection order. With
	 * hideNonNumericalOptions set, only alternatives carrying a numValue remain.
	 */
	public void defineGridCols(Collection<Alt> alts) {
		cols = Funcs.map(alts, new Func<Alt, GridCol>() {
			@Override public GridCol call(Alt a) { return new GridCol(a); } }
		);
		// iff hideNonNumericalOptions: remove non-numeric columns
		if (Common.isTrue(hideNonNumericalOptions))
			cols = CollUtils.filtered(cols, IS_NUM_COL);
	}
	/**
	 * Builds columns on first use. If filtering left no columns, every call rebuilds them.
	 */
	List<GridCol> getGridCols() {
		if (cols.isEmpty()) defineGridCols(altset.getAlternatives());
		return cols;
	}

	/**
	 * A run of adjacent columns sharing one translated name; span counts how many.
	 */
	static class HeaderSegment {
		public String name;
		public int span = 1;
	}
	
	/**
	 * Template view of one cell: the form key is the row's field name and the value is the
	 * column's alternative key. The caption prefers the numeric value and falls back to the
	 * header; for example, numValue 3 gives caption "3", while no number gives the translated
	 * column name.
	 */
	static class RenderedCell {
		public final String formKey;
		public final String formValue;
		public final boolean checked;
		public final GridCol col;
		public final String caption;
		public final String header;
		public final String numValue;

		private RenderedCell(GridCol col, String formKey, String header, boolean checked) {
			this.col = col;
			this.formKey = formKey;
			this.formValue = col.getKey();
			this.header = header;
			numValue = col.alt.numValue != null ? Integer.toString(col.alt.numValue) : null;
			this.checked = checked;
			caption = Utils.coalesce(numValue, header);
		}
	
		/**
		 * Makes one cell per column, in the given order. A cell is checked when its column's
		 * alternative equals the row's chosen one.
		 */
		public static List<RenderedCell> createCells(Alt chosenAlt, final String fieldFormName, RenderContext ctx, List<GridCol> gridCols) {
			List<RenderedCell> result = Empty.list(gridCols.size());
			for (GridCol col : gridCols) {
				result.add(new RenderedCell(col, fieldFormName,
						StringTools.interpolate(col.getName(),ctx), col.alt.equals(chosenAlt)));
			}
			return result;
		}
	}
	
	/**
	 * Per-row data read by the grid template. It is implemented inline in renderInstance,
	 * capturing that render's values.
	 */
	interface RenderedRow {
		String getCaption();
		String getCurrentValue();
		String getValidationFailed();
		String getValidationEmpty();		
		String getEmptyField();
		String getFormKey();
		List<RenderedCell> getCells();
		List<RenderedCell> getNumCells();
		List<RenderedCell> getNonNumCells();
	}
	
	private static final Predicate<GridCol> IS_NUM_COL = new Predicate<GridCol>() {
		@Override public boolean accept(GridCol col) {
			return col.alt.numValue != null;
		}
	};
	
	private static final Predicate<RenderedCell> IS_NUM_CELL = new Predicate<RenderedCell>() {
		@Override public boolean accept(RenderedCell cell) {
			return IS_NUM_COL.accept(cell.col);
		}
	};
	
	@Override public Template renderInstance(final RenderContext ctx) {
		//render in the block
		Template st = ctx.makeBlock("grid");
		
		//list of grid cols (aka columns in the grid)
		List<GridCol> cols = getGridCols();
		// Reversal only permutes numeric columns among their own positions; see reverseNumCols.
		if (Common.isTrue(reverseNumberOptions)) cols = reverseNumCols(cols);
		
		final List<GridRow> visibleRows = getRowsEvaluateCondition(ctx);
		// With no visible rows the grid renders nothing, including no caption and no headers.
		if (visibleRows.isEmpty()) return ctx.nothing();
		else for (final GridRow row: visibleRows) {
			final Alt chosenAlt = row.field.valueIn(ctx); // find the value for this row
			// Evaluated once per row, so every getter of that row sees the same result.
			final boolean validationFailed = row.shouldComplain(ctx);
			final List<RenderedCell> cells = RenderedCell.createCells(chosenAlt, row.getFormFieldName(), ctx, cols);
			st.setAttribute("rows", new RenderedRow() {
				@Override public String getCaption() { return StringTools.interpolate(row.caption, ctx); }
				@Override public List<RenderedCell> getCells() { return cells; }
				@Override public List<RenderedCell> getNumCells() { return CollUtils.filteredCopy(cells, IS_NUM_CELL); }
				@Override public List<RenderedCell> getNonNumCells() { return CollUtils.filteredCopy(cells, Predicate.Predicates.not(IS_NUM_CELL)); }
				@Override public String getCurrentValue() { return null == chosenAlt ? "" : chosenAlt.key; }
				@Override public String getFormKey() { return row.getFormFieldName(); }
				// Template marker: validationEmpty only when validation failed and nothing was
				// chosen, otherwise the literal noo.
				@Override public String getValidationEmpty() { return validationFailed && null == chosenAlt ? "validationEmpty" : "noo"; }
				@Override public String getValidationFailed() { return validationFailed ? "validationFailed" : null; }
				// Exposes the field key only for rows that failed validation with no choice.
				@Override public String getEmptyField() { return validationFailed && null == chosenAlt ? row.field.getKey() : null; }
			});
		}
		
		if (!StringUtils.isBlank(caption))
			st.setTextAttribute("gridCaption", caption, ctx);
		st.setAttribute("cols",cols);
		st.setAttribute("columnCount", cols.size());
		// Checked against the whole alt set, not the current columns, so hidden numeric
		// alternatives still count.
		final boolean isNumeric = isNumeric();
		st.setAttribute("isNumeric", isNumeric);

		final boolean showExtraHeaders = isNumeric && Common.isTrue(showNumbersRow);
		st.setAttribute("showExtraHeaders", showExtraHeaders);
		if (isNumeric) {
			final List<GridCol> numCols = CollUtils.filteredCopy(cols, IS_NUM_COL);
			st.setAttribute("numCols", numCols);
			// End labels need at least three numeric columns and the centre label at least four.
			// For example, with 4 or 5 columns the centre is index 2.
			if (numCols.size() > 2) {
				st.setAttribute("headerLeft", CollUtils.first(numCols).getTranslatedName(ctx));
				st.setAttribute("headerRight", CollUtils.last(numCols).getTranslatedName(ctx));
			}
			if (numCols.size() > 3) {
				st.setAttribute("headerCenter", numCols.get(numCols.size() /2).getTranslatedName(ctx));
			}
			List<String> extraHeaders = Empty.list();
			// The number row can be reversed independently. If the options were already reversed,
			// reversing again restores ascending order here. Non-numeric columns get "" so
			// positions line up with cols.
			List<GridCol> extraHeadersCols = Common.isTrue(reverseNumberRow) ? reverseNumCols(cols) : cols;
			for (GridCol col : extraHeadersCols) {
				extraHeaders.add(IS_NUM_COL.accept(col) ? col.getNumVal().toString() : "");
			}
			st.setAttribute("extraHeaders",extraHeaders);
		}
		
		//handle spans
		HeaderSegment span = null;
		// Merges adjacent columns with equal translated names; for example, names A, A, B yield
		// segments A with span 2 and B with span 1.
		for (GridCol col : cols) {
			final String nextName = col.getTranslatedName(ctx);
			if (span != null && span.name.equals(nextName)) {
				span.span++;
			}
			else {
				span = new HeaderSegment();
				span.name = nextName;
				st.setAttribute("spans", span);
			}
		}
		
		return st;
	}
	
	/**
	 * Keeps non-numeric columns in place and fills the numeric positions with the numeric columns
	 * in reverse. For example, [1, 2, X, 3] becomes [3, 2, X, 1].
	 */
	private List<GridCol> reverseNumCols(List<GridCol> cols) {
		final List<GridCol> numCols = CollUtils.filteredCopy(cols, IS_NUM_COL);
		List<GridCol> result = Empty.list();
		for (int idx = numCols.size()-1, i = 0; i < cols.size(); i++) {
			GridCol acol = cols.get(i);
			result.add(IS_NUM_COL.accept(acol) ? numCols.get(idx--) : acol);
		}
		return result;
	}
	
	private boolean isNumeric() {
		for (Alt a : altset.getAlternatives()) if (null != a.numValue) return true;
		return false;
	}
	
	/**
	 * Passes rows through Shuffler.shuffleIfNeeded, then keeps only those the conditional
	 * predicate accepts for ctx.
	 */
	private List<GridRow> getRowsEvaluateCondition(Context ctx) {
		return tiny.CollUtils.filteredCopy(
				Shuffler.shuffleIfNeeded(mingler, rows, ctx),
				Conditional.ConditionalPredicate.on(ctx));
	}
	
	/**
	 * Validates every row, including hidden ones. The non-short-circuit &= makes each row's
	 * validate run even after an earlier failure.
	 */
	@Override public boolean validate(final ContextWithArgs ctx) {
		boolean result = true;
		for (GridRow q : rows) result &= q.validate(ctx);
		return result;
	}

	@Override
	public void xVerify() throws SAXException {
		// Compares by identity, so each row must reference this very AltSet object.
		for (GridRow q : rows) if (q.field.altset != altset)
			throw new SAXException("All questions in a grid must share the altset");
	}

	@Override public void handleInput(InputContext ctx) {
		// Only rows whose condition holds read input.
		for (GridRow q : getRowsEvaluateCondition(ctx)) q.handleInput(ctx);
	}

	public GridRow define(AltField af, String caption) {
		return define(af, caption, null, null);
	}
	
	public GridRow define(AltField af, String caption, Condition cond, Condition validCond) {
		GridRow gr = new GridRow(af, caption, cond, validCond);
		rows.add(gr);
		return gr;
	}

	/**
	 * One unit per row, regardless of conditions.
	 */
	@Override public int verticalSize() {
		return rows.size();
	}

	/**
	 * While loading XML, alternative references inside the grid are resolved by key in this grid's
	 * alt set and written back as their key.
	 */
	@Override public XContext scope(XContext up) {
		return new XContext.SingleType<Alt>(up, Alt.class) {
			@Override protected String find(Alt obj) {
				return obj.key;
			}
			@Override protected Alt get(String key) throws SAXException {
				return altset.getByKey(key);
			}
		};
	}

	@Override public void accept(PieceVisitor visitor) {
		for (GridRow gr: rows)
			visitor.visitChild(gr);
	}

	/**
	 * True as soon as any row's condition holds; shuffling is irrelevant here.
	 */
	@Override public boolean hasContent(Context ctx) {
		for (GridRow g: rows)
			if (g.getCondition().trueFor(ctx)) return true;
		return false;
	}

	/**
	 * Returns the live list, so changes to it alter the grid.
	 */
	public List<GridRow> getRows() {
		return rows;
	}

	public AltSet getAltSet() {
		return altset;
	}
}
