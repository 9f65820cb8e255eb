/*
 * Steps a survey through a list of pages, showing one page at a time. resolveBlockIncludes must
 * run first, because it builds the resolved page list, splicing in the pages of at most one
 * included survey spec, and most methods throw until it has. handleInput reads the submitted page
 * index and pressed button, lets the current page take its input, validates it before moving
 * forward, and picks the next page by skipping pages without active content. It stores that choice
 * under a per-pager argument tag. preRender turns the choice into RENDER_PAGE_IDX and
 * RENDER_PIECE, and renderInstance reads them to build the page body, the progress tabs and the
 * navigation buttons. Subclasses supply the hooks for page changes, finishing and the last shown
 * page.
 */
package wellavik.pub.spec;

import common.Called;
import common.Common;
import common.TypedMap;
import common.xml.tag.XAttr;
import common.xml.tag.XChild;
import common.xml.tag.XConstructor;
import common.xml.tag.XMap;
import common.xml.tag.XOptional;
import common.xml.tag.XType;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;

import wellavik.pub.ctx.Context;
import wellavik.pub.ctx.ContextWithArgs;
import wellavik.pub.ctx.InputContext;
import wellavik.pub.ctx.RenderContext;
import wellavik.pub.ctx.Space;
import wellavik.pub.ctx.Template;

import tiny.Empty;
import tiny.MathUtils;
import tiny.MemoizingMap;
import tiny.Pair;
import tiny.Utils;

public abstract class Pager extends Group {

	public enum ForwardButton {
		BEGIN, NEXT, FINISH
	}

	public enum PageDirection {
		FORWARD,
		BACKWARDS
	}

	/**
	 * The form field names are these prefixes followed by the pager id: a submitted forward_ or
	 * back_ value picks the direction, and the stay_ value carries the index of the page being
	 * submitted.
	 */
	public static final String FORWARD_PREFIX = "forward_";

	public static final String BACK_PREFIX = "back_";

	public static final String CURRENT_PAGE_PREFIX = "stay_";
	public static final String INVITATION_ERROR = "invitation-error";

	/**
	 * These tags key values in the context's argument map, which handleInput, preRender and
	 * renderInstance share during a request.
	 */
	public static final TypedMap.TypeTag<String> NODE_ID = TypedMap.tag();
	public static final TypedMap.TypeTag<Long> BALLOT_VERSION = TypedMap.tag();
	public static final TypedMap.TypeTag<Boolean> BALLOT_VERSION_NOT_FOUND = TypedMap.tag();
	public static final TypedMap.TypeTag<List<Piece>> VALIDATION_FAILED_FOR = TypedMap.tag();
	public static final TypedMap.TypeTag<Boolean> PAGE_SKIPPING_DETECTED = TypedMap.tag();
	public static final TypedMap.TypeTag<Integer> FORCE_PAGE_TO_RENDER = TypedMap.tag();
	public static final TypedMap.TypeTag<Boolean> FORCE_STAY = TypedMap.tag();

	public static final TypedMap.TypeTag<Integer> RENDER_PAGE_IDX = TypedMap.tag();
	public static final TypedMap.TypeTag<Piece> RENDER_PIECE = TypedMap.tag();

	public static final TypedMap.TypeTag<Boolean> LOAD_ACE_SWF = TypedMap.tag();

	/** Per-instance tag keyed by the pager id, created lazily
	 * by {@link #getPageToRenderTag()}. */
	private TypedMap.TypeTag<Integer> pageToRenderTag;

	@XAttr("id")
	String id;

	@XOptional @XChild
	public Button.Action action = Button.Action.FINISH;

	@XOptional
	@XMap(keyAttr="id")
	public final Map<Integer, Pager.PageInfo> pagesInfo = Empty.linkedHashMap();

	/**
	 * Gives the setters a PageInfo for any index, creating one through loadValueForKey when
	 * pagesInfo has none.
	 */
	MemoizingMap<Integer, Pager.PageInfo> pagesInfoMemoizing = new MemoizingMap<Integer, Pager.PageInfo>(pagesInfo) {
		@Override
		protected PageInfo loadValueForKey(Integer id) {
			return new PageInfo(id);
		}

	};

	@XType("page-info")
	public static class PageInfo {
		@XAttr("id")
		Integer id;
		@XOptional
		@XAttr("soft")
		Boolean soft;
		@XOptional
		@XAttr("forceForwardButton")
		ForwardButton forceForwardButton;

		@XConstructor
		PageInfo() {}

		public PageInfo(int id) {
			this.id = id;
		}
	}

	public String getId() {
		return id;
	}

	private TypedMap.TypeTag<Integer> getPageToRenderTag() {
		// The tag name includes the pager id, so several pagers in one context keep separate
		// target pages.
		if (pageToRenderTag == null)
			pageToRenderTag = TypedMap.tag("pager.page.to.render." + id);
		return pageToRenderTag;
	}

	@Called
	static public class PagerProgressTab {
		public String type;
		public int page;
	}

	public Pager(String id) {
		this.id = id;
	}

	private synchronized List<Piece> getPages() {
		// Before resolution this falls back to the raw parts, so accept works without
		// resolveBlockIncludes, whereas getResolvedPages throws in that case.
		return resolvedObject != null ? resolvedObject.partsResolved : parts;
	}

	private List<Piece> getResolvedPages() {
		return getResolvedObject().partsResolved;
	}

	@Override
	public void preRender(InputContext ctx) {
		List<Piece> pieces = getResolvedPages();
		// With no pages, RENDER_PAGE_IDX is left unset, so renderInstance renders nothing.
		if (pieces.isEmpty()) return;

		Integer forcedPageIdx =
				ctx.getArguments().get(FORCE_PAGE_TO_RENDER);
		Integer pageIdx = ctx.getArguments().get(getPageToRenderTag());
		// The forced index wins, then the index stored by handleInput, and only then the default.
		pageIdx = Utils.coalesce(forcedPageIdx,
				pageIdx,
				defaultPageIdx(ctx));
		Piece piece = pieces.get(pageIdx);

		ctx.getArguments().put(RENDER_PAGE_IDX, pageIdx);
		ctx.getArguments().put(RENDER_PIECE, piece);

		piece.preRender(ctx);

		onRender(ctx, piece, pageIdx);
	}

	@Override
	public Object renderInstance(RenderContext ctx) {
		Integer pageIdx = ctx.getArguments().get(RENDER_PAGE_IDX);
		// Null means preRender did not pick a page, for example because the page list was empty.
		if (pageIdx == null)
			return ctx.nothing();

		Piece piece = ctx.getArguments().get(RENDER_PIECE);
		Object body;
		// The page body is dropped when its condition is false, but the progress tabs and buttons
		// are still produced.
		if (piece.getCondition().trueFor(ctx))
			body = ctx.render(piece);
		else
			body = ctx.nothing();

		Pair<List<PagerProgressTab>, Integer> progressTabs
			= makeProgressTabs(pageIdx, ctx);

		setTopLevel(ctx, pageIdx);

		{
			ctx.setTopLevel("pagerPage", pageIdx);
			ctx.setTopLevel("pagerPage" + pageIdx, pageIdx);
			// The same attributes fill two blocks: pagerHead is published as a top-level value,
			// and pagerBody is the returned result.
			ctx.setTopLevel("pagerHead",
					setAttributes(progressTabs.first, ctx, pageIdx,
							body, (ctx.makeBlock("pagerHead"))));

			if (!progressTabs.first.isEmpty()) {
				// The percentage uses integer division of past tabs by all tabs, so 1 past tab out
				// of 3 gives 33.
				ctx.setTopLevel("pagerPercent",
						progressTabs.second * 100 / progressTabs.first.size());
			}

			if (validationFailed(ctx))
				ctx.setTopLevel("pagerValidationFailed", true);
		}

		return setAttributes(progressTabs.first, ctx, pageIdx,
				body, ctx.makeBlock("pagerBody"));
	}

	private boolean validationFailed(RenderContext ctx) {
		List<Piece> failedPieces = ctx.getArguments().get(VALIDATION_FAILED_FOR);

		if (failedPieces == null || failedPieces.isEmpty())
			return false;

		return true;
	}

	private void setTopLevel(RenderContext renderCtx, int pageIdx) {
		// Terminal pages get no forward button and no default action.
		if (!isTerminal(pageIdx)) {
			ForwardButton forceForwardButton = getForwardButtonForce(pageIdx);

			boolean isLastPage =
					nextPageIdx(renderCtx, pageIdx, PageDirection.FORWARD) == pageIdx;
			boolean isFirstPage = pageIdx == 0;
			// Finish is shown when it is forced, or on the last page when nothing is forced. Begin
			// is shown when it is forced, or on index 0 when Finish is not shown and nothing is
			// forced, so a single-page pager shows Finish and not Begin.
			boolean showFinishButton = forceForwardButton == ForwardButton.FINISH
					||  isLastPage && forceForwardButton == null;
			boolean showBeginButton = forceForwardButton == ForwardButton.BEGIN
					|| isFirstPage && !showFinishButton && forceForwardButton == null;

			renderCtx.setTopLevel(
					showFinishButton
						? "finishButton" : "nextButton", FORWARD_PREFIX + id);

			if (showBeginButton)
				renderCtx.setTopLevel("showBeginButton", true);

			// This default action lets handleInput treat a submit without any pager button as a
			// move forward.
			renderCtx.setTopLevel(DEFAULT_PAGER_ACTION, "next");
		}

		{
			// The back button appears only when some earlier page has active content, which is not
			// the same test as index 0 in the block above.
			boolean isFirstPage = (nextPageIdx(renderCtx, pageIdx, PageDirection.BACKWARDS) == pageIdx);
			if (!isFirstPage)
				renderCtx.setTopLevel("prevButton", BACK_PREFIX + id);
		}

		if (renderCtx.getArguments().get(LOAD_ACE_SWF))
			renderCtx.setTopLevel("setAceFields", true);
	}

	private static class ResolvedObject {
		final List<Piece> partsResolved;
		// The included survey spec instance the resolved parts were taken from.
		final String includedSurveySpecCompany;
		final BlockInclude blockInclude;
		final SurveySpec includedSurveySpec;
		public ResolvedObject(List<Piece> partsResolved, String includedSurveySpecCompany, BlockInclude blockInclude, SurveySpec includedSurveySpec) {
			this.partsResolved = partsResolved;
			this.includedSurveySpecCompany = includedSurveySpecCompany;
			this.blockInclude = blockInclude;
			this.includedSurveySpec = includedSurveySpec;
		}
		/**
		 * The include counts as dirty when it now resolves to a different SurveySpec instance,
		 * compared by reference, so a replaced spec triggers a rebuild.
		 */
		boolean isDirty(Space<SurveySpec> specStore){
			if(blockInclude == null || includedSurveySpec == blockInclude.resolveSurveySpec(specStore)){
				return false;
			}
			return true;
		}
	}

	private ResolvedObject resolvedObject = null;

	public String getIncludedSurveySpecRTCompany() {
		return getResolvedObject().includedSurveySpecCompany;
	}

	public String getIncludedSurveySpecId() {
		SurveySpec spec = getResolvedObject().includedSurveySpec;
		return spec != null ? spec.specId : null;
	}

	private synchronized ResolvedObject getResolvedObject() {
		if (resolvedObject != null)
			return resolvedObject;

		throw new IllegalStateException(
				"BlockIncludes must be resolved before referenced");
	}

	/** Builds the resolved page list, replacing each group that holds a single
	 * {@link BlockInclude} with the pages of the included {@link SurveySpec}.
	 * Throws if more than one survey spec is included.
	 * @param specStore used to resolve references to {@link SurveySpec}.
	 */
	public synchronized void resolveBlockIncludes(Space<SurveySpec> specStore) {
		// An existing result is reused unless its include has become dirty.
		if(resolvedObject != null && !resolvedObject.isDirty(specStore)){
			return;
		}
		List<Piece> result = Empty.list();
		String rtCompany = null;
		SurveySpec surveySpec = null;
		BlockInclude blockInclude = null;
		for (Piece part : getChildren()) {
			// Only a group whose single part is a BlockInclude is replaced; every other child is
			// kept as a page unchanged.
			if (part instanceof Group
					&& ((Group) part).parts.size() == 1
					&& ((Group) part).parts.get(0) instanceof BlockInclude) {
				blockInclude = (BlockInclude) ((Group) part).parts.get(0);
				SurveySpec spec = blockInclude.resolveSurveySpec(specStore);
				// Finding a second include aborts the whole resolution before any result is
				// stored.
				if(surveySpec != null){
					throw new RuntimeException(String.format("Only one survey spec can be included in another. (Found '%s' and '%s')", surveySpec.specId, spec.specId));
				}
				surveySpec = spec;
				rtCompany = blockInclude.getCompany();
				// The included spec's webUI is treated as a Group, and the pages are taken from
				// each Pager among its children; its other children are ignored.
				List<Piece> blockContent = ((Group)spec.webUI).getChildren();
				for(Piece p : blockContent){
					if(p instanceof Pager){
						result.addAll(((Pager)p).getChildren());
					}
				}
			}else{
				result.add(part);
			}
		}
		resolvedObject = new ResolvedObject(result, rtCompany, blockInclude, surveySpec);
	}

	protected abstract void onCurrentPage(Context ctx, Piece currentPage,
			int pageIdx, boolean validationFailed);

	protected abstract void onNextPage(Context ctx, Piece nextPage,
			int pageIdx);

	protected abstract void onFinishedLastPage(InputContext ctx);

	protected abstract void onRender(Context ctx, Piece renderPage,
			int renderPageIdx);

	/** @return null if there was no last shown page
	 */
	protected abstract Integer lastPageShownIdx(Context ctx);

	/**
	 * A page that follows a soft page joins the previous page's tab. For example, with page 0 soft
	 * and current page 1, page 0 opens a tab counted as past, page 1 joins that tab and turns it
	 * active, and page 2 opens a future tab: 2 tabs, pastPages 1, 50 percent.
	 */
	private Pair<List<PagerProgressTab>, Integer>
		makeProgressTabs(int currentPageIdx, Context ctx) {

		List<PagerProgressTab> result = Empty.list();

		PagerProgressTab prevTab = null;

		int pastPages = 0;

		for (int i = 0; i < getResolvedPages().size(); i++) {

			PagerProgressTab tab;
			if (isSoft(i-1) && prevTab != null)
				tab = prevTab;
			else {
				prevTab = tab = new PagerProgressTab();

				result.add(tab);

				if (i < currentPageIdx) {
					tab.type = "past";
					pastPages ++;
				} else
					tab.type = "future";
			}

			if (i == currentPageIdx) {
				tab.type = "active";
			}

			// A merged tab ends up pointing at the last page it covers.
			tab.page = i;
		}

		return Pair.cons(result, pastPages);
	}

	private Template setAttributes(List<PagerProgressTab> progressTabs,
			RenderContext renderCtx,
			int pageIdx, Object body,
			Template st) {

		st.setAttribute("fieldname", CURRENT_PAGE_PREFIX + id);
		st.setAttribute("fieldval", pageIdx);
		st.setAttribute("numPages", getResolvedPages().size());
		// The page number is 1-based for display, while fieldval keeps the 0-based index.
		st.setAttribute("page", pageIdx + 1);
		st.setAttribute("body", body);
		st.setAttribute("pages", progressTabs);
		st.setAttribute("nodeId", renderCtx.getArguments().get(NODE_ID));
		st.setAttribute("ballotVer", renderCtx.getArguments().get(BALLOT_VERSION));
		st.setAttribute("ballotVerNotFound", renderCtx.getArguments().get(BALLOT_VERSION_NOT_FOUND));
		st.setAttribute("pageIdxBiggerThanLastShown", renderCtx.getArguments().get(PAGE_SKIPPING_DETECTED));

		return st;
	}

	private boolean isTerminal(int page) {
		return getResolvedPages().get(page).isTerminal();
	}

	private int nextPageIdx(Context s, int currentPageIdx, PageDirection direction) {
		List<Piece> pieces = getResolvedPages();
		int numPages = pieces.size();

		int dirInc = direction == PageDirection.FORWARD? 1 : -1;

		int page = currentPageIdx + dirInc;
		// Pages without active content are skipped in the chosen direction. When none qualifies,
		// currentPageIdx comes back unchanged, which callers read as already being on the first or
		// last page; for example, from page 2 of 5 with pages 3 and 4 empty, forward returns 2.
		while(page >= 0 && page < numPages) {
			if (hasAnyContent(s, pieces.get(page)))
				return page;

			page += dirInc;
		}
		return currentPageIdx;
	}

	private boolean hasAnyContent(Context s, Piece piece) {
		return piece.hasActiveContent(s);
	}

	private int clamp(int i) {
		return MathUtils.inSegment(i, 0, getResolvedPages().size());
	}

	private int defaultPageIdx(InputContext ctx) {
		// The last shown page comes first; without one, the walk starts from -1, so index 0 is
		// chosen if it has content, and -1 comes back if no page has any.
		Integer pageIdx = lastPageShownIdx(ctx);

		if (pageIdx == null)
			pageIdx = getFirstActivePage(ctx);

		return clamp(pageIdx);
	}

	private int getFirstActivePage(InputContext ctx) {
		return nextPageIdx(ctx, -1, PageDirection.FORWARD);
	}

	private static final String DEFAULT_PAGER_ACTION = "defPgrAction";

	@Override
	public void handleInput(InputContext ctx) {

		List<Piece> pages = getResolvedPages();

		// An unparsable or out-of-range index is discarded, and the page falls back to the
		// default.
		Integer inputPageIdx = Common.parseIntNoFail(ctx.getString(CURRENT_PAGE_PREFIX + id));
		if (inputPageIdx != null
				&& (inputPageIdx < 0 || inputPageIdx >= pages.size()))
			inputPageIdx = null;
		int currentPageIdx = Utils.coalesce(inputPageIdx, defaultPageIdx(ctx));
		Piece currentPage = pages.get(currentPageIdx);
		int nextPageIdx = currentPageIdx;
		boolean validationFailed = false;

		Integer lastPageShownIdx = lastPageShownIdx(ctx);
		// A submission for a page beyond the last one shown is not processed: the user is sent
		// back to the last shown page and the skip is flagged for rendering.
		if (lastPageShownIdx != null
				&& currentPageIdx > lastPageShownIdx) {
			nextPageIdx = lastPageShownIdx;
			ctx.getArguments().put(PAGE_SKIPPING_DETECTED, true);
		} else {
			currentPage.handleInput(ctx);

			// A page that set FORCE_STAY while handling its input keeps the user on the same page
			// regardless of the button pressed.
			if (Common.isTrue(ctx.getArguments().get(FORCE_STAY)))
				;
			else {
				// Buttons are checked in a fixed order: forward, back, invitation error, then the
				// default "next" action. The invitation-error path moves forward without
				// validating.
				if (ctx.getString(FORWARD_PREFIX + id) != null) {

					validationFailed = !validates(ctx, currentPage);
					nextPageIdx = moveForward(ctx, currentPageIdx, validationFailed);
				} else if (ctx.getString(BACK_PREFIX + id) != null) {
					nextPageIdx = nextPageIdx(ctx, currentPageIdx, PageDirection.BACKWARDS);
				} else if (ctx.getString(INVITATION_ERROR) != null) {
					nextPageIdx = nextPageIdx(ctx, currentPageIdx, PageDirection.FORWARD);
				} else if (ObjectUtils.equals(ctx.getString(DEFAULT_PAGER_ACTION), "next")) {
					validationFailed = !validates(ctx, currentPage);
					nextPageIdx = moveForward(ctx, currentPageIdx, validationFailed);
				}
			}
		}

		// onNextPage runs before onCurrentPage, and both run even when skipping was detected.
		onNextPage(ctx, pages.get(nextPageIdx), nextPageIdx);
		onCurrentPage(ctx, currentPage, currentPageIdx, validationFailed);

		// preRender reads this tag to choose the page to show.
		ctx.getArguments().put(getPageToRenderTag(), nextPageIdx);
	}

	private boolean validates(InputContext ctx, Piece currentPage) {
		// The page's own validate is not called when the life-cycle handler already refuses.
		boolean validates = ctx.getLifeCycleHandler().onValidating();
		if (validates && currentPage.validate(ctx))
			return true;
		return false;
	}

	private int moveForward(InputContext ctx, int currentPageIdx, boolean validationFailed) {
		if (validationFailed)
			return currentPageIdx;
		else {
			int nextPageIdx = nextPageIdx(ctx, currentPageIdx, PageDirection.FORWARD);
			// When no later page has content, the move forward counts as finishing:
			// onFinishedLastPage is called and the index stays the same.
			if (nextPageIdx == currentPageIdx)
				onFinishedLastPage(ctx);

			return nextPageIdx;
		}
	}

	@Override
	public boolean validate(ContextWithArgs s) {
		return super.validate(s);
	}

	@Override
	public void accept(PieceVisitor pv) {
		for (Piece p : getPages())
			pv.visitChild(p);
	}

	public ForwardButton getForwardButtonForce(int pageIdx) {
		// Returns null when the page has no info, which setTopLevel reads as not forced.
		return pagesInfo.containsKey(pageIdx) ? pagesInfo.get(pageIdx).forceForwardButton : null;
	}

	public void setForwardButtonForce(int pageIdx, ForwardButton button) {
		pagesInfoMemoizing.get(pageIdx).forceForwardButton = button;
	}

	protected boolean isSoft(int pageIdx) {
		// A missing or null soft flag counts as false.
		if (pagesInfo.containsKey(pageIdx) && Common.isTrue(pagesInfo.get(pageIdx).soft))
			return true;
		return false;
	}

	public void setSoftPage(int pageIdx) {
		pagesInfoMemoizing.get(pageIdx).soft = true;
	}

}
