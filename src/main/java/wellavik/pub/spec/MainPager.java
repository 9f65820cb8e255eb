/*
 * Main survey pager that fills the pager hooks with bookkeeping stored in the context. On render
 * it records the last page index and name and raises the highest page seen. When the current page
 * is submitted it counts either a submission or a validation failure and stamps the page name and
 * time. Moving to a next page adds a page log entry unless the ballot is finished or under
 * integrity validation, and finishing the last page runs the configured action.
 */
package wellavik.pub.spec;

import common.xml.tag.XType;

import java.util.Arrays;
import java.util.List;

import wellavik.db.filelogger.PageLogEntry;
import wellavik.pub.ctx.Context;
import wellavik.pub.ctx.InputContext;
import wellavik.result.BallotIntegrityValidator;
import wellavik.web.Survlet;

import tiny.Clock;

@XType("main-pager")
public class MainPager extends Pager
{
    public static final String MOBILE_PAGER_ID = "mobile_pager";
    public static final String MAIN_PAGER_ID = "main-pager";

    public MainPager() { super(MAIN_PAGER_ID); }

    public MainPager(String id) { super(id); }

    @Override
    protected void onNextPage(Context ctx, Piece piece, int pageNum) {
        // Ballots whose finished field equals 1 and integrity-validation runs add no log entry.
        if (Context.FINISHED_FIELD.valueIn(ctx) != 1 && !BallotIntegrityValidator.isIntegrityValidation(ctx))
            Survlet.PAGE_LOG.add(new PageLogEntry(Context.BALLOT_ID.valueIn(ctx), Clock.now(), pageNum));
    }

    @Override
    protected void onRender(Context ctx, Piece piece, int pageNum) {
        // The highest page only grows: with 3 stored, rendering page 2 keeps 3 and page 5 gives 5;
        // an empty box counts as 0.
        Integer highestPage = ctx.getBox(Context.PAGE_SEEN_HIGHEST).getOr(0);
        ctx.getBox(Context.PAGE_SEEN_HIGHEST).set(Math.max(highestPage, pageNum));
        ctx.getBox(Context.LAST_SEEN_PAGE).set(pageNum);
        ctx.getBox(Context.LAST_SEEN_PAGE_NAME).set(getPageName(piece));
    }

    @Override
    protected void onCurrentPage(Context ctx, Piece piece, int pageNum, boolean validationFailure) {
        // Exactly one of the two counters is raised per submission, each starting from 0 when
        // empty.
        increaseCounter(ctx, validationFailure ? Context.PAGES_VALIDATION_FAILED : Context.PAGES_SUBMITTED);
        ctx.getBox(Context.LAST_SUBMITTED_PAGE_NAME).set(getPageName(piece));
        ctx.getBox(Context.LAST_SUBMIT_DATE).set(Clock.now());
    }

    private void increaseCounter(Context ctx, IntField field) {
        Integer value = ctx.getBox(field).getOr(0);
        ctx.getBox(field).set(value + 1);
    }

    private String getPageName(Piece piece) {
        // Pieces other than Group.Page have no page name and are recorded as "---".
        return piece instanceof Group.Page ? ((Group.Page) piece).pagename : "---";
    }

    @Override
    protected void onFinishedLastPage(InputContext ctx) { action.performAction(ctx); }

    /**
     * Yields null when no page has been rendered yet for this context.
     */
    @Override
    protected Integer lastPageShownIdx(Context ctx) { return ctx.getBox(Context.LAST_SEEN_PAGE).getOr(null); }

    public static final List<? extends Context.Stored<?>> USED_FIELDS =
            Arrays.asList(Context.LAST_SEEN_PAGE, Context.LAST_SUBMITTED_PAGE_NAME, Context.LAST_SEEN_PAGE_NAME);
}
