/*
 * A Pager whose page hooks all do nothing and which reports no last shown page by returning null,
 * so paging through it triggers no side effects from these callbacks.
 */
package wellavik.pub.spec;

import common.xml.tag.XConstructor;
import common.xml.tag.XType;

import wellavik.pub.ctx.Context;
import wellavik.pub.ctx.InputContext;

@XType("pager")
public class TestPager extends Pager {
	
	@XConstructor
	TestPager() {
		this(null);
	}
	
	public TestPager(String id) {
		super(id);
	}
	
	@Override
	protected void onCurrentPage(Context ctx, Piece currentPage,int currentPageIdx,boolean validationRun) {
		
	}
	
	@Override
	protected void onNextPage(Context ctx, Piece nextPage, int nextPageIdx) {
	}
	
	@Override
	protected void onFinishedLastPage(InputContext ic) {}
	
	@Override
	protected void onRender(Context ctx, Piece currentPage,int currentPageIdx) {}

	@Override
	protected Integer lastPageShownIdx(Context ctx) {
		return null;
	}
	
}
