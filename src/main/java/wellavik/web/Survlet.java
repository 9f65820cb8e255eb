/*
 * Serves survey pages: each GET or POST loads the ballot named by the path together with its store
 * version, lets it take the submitted input, renders its page or works out a redirect, and writes
 * the ballot back only if its status or set values changed. Writing back fails when a newer
 * version of the ballot was stored meanwhile; the whole request then runs again on a freshly
 * loaded ballot while the attempt count and elapsed time allow. The setters must all have been
 * called before the first request, since the fields they fill are used without null checks.
 */
package wellavik.web;

import common.Common;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;

import wellavik.db.WithVersion;
import wellavik.db.filelogger.FileLog;
import wellavik.db.filelogger.PageLogEntry;
import wellavik.db.filelogger.SurveyLogEntry;
import wellavik.mobile.UserInfoParser;
import wellavik.openproxy.OpenProxyDetector;
import wellavik.pub.ctx.Context;
import wellavik.pub.ctx.LogContext;
import wellavik.pub.ctx.NotPresent;
import wellavik.pub.ctx.PlainBox;
import wellavik.pub.ctx.Space;
import wellavik.pub.feed.Ballot;
import wellavik.pub.feedless.FeedlessUtils;
import wellavik.pub.spec.Button;
import wellavik.pub.spec.Pager;
import wellavik.pub.spec.Piece;
import wellavik.pub.spec.SurveyPresentation;
import wellavik.pub.spec.SurveySpec;
import wellavik.pub.test.LocalTestWellavik;

import tiny.Clock;
import tiny.Empty;
import tiny.IntBox;

/**
 * The survey pages, /survey/&lt;ballot id&gt;: GET shows the ballot's page, POST submits it; a finished ballot shows
 * the last page of its pager (the thank-you page) and takes no input. Each request is logged in one line, with what
 * {@link #addLogInfo(String)} added to it.
 */
public class Survlet extends HttpServlet implements LocalTestWellavik.ISurvlet {
	public static final FileLog<PageLogEntry> PAGE_LOG = new FileLog<PageLogEntry>("page.log");
	public static final FileLog<SurveyLogEntry> SURVEY_LOG = new FileLog<SurveyLogEntry>("survey.log");

	private static final Log LOG = Common.getLog();
	/**
	 * One buffer per thread, reused by every request that thread serves, so serve empties it
	 * first; otherwise a line would carry the previous request's text.
	 */
	private static final ThreadLocal<StringBuilder> LOG_INFO = new ThreadLocal<StringBuilder>() {
		@Override
		protected StringBuilder initialValue() {
			return new StringBuilder();
		}
	};

	private Space<Ballot> ballots;
	private String nodeId;
	private OpenProxyDetector openProxyDetector;
	/**
	 * With these defaults a request runs at most three times, and only reruns while less than 2000
	 * ms have passed since it started.
	 */
	private int ballotVerNotFoundMaxAttempts = 3;
	private long ballotVerNotFoundMaxMillis = 2000;
	private SurveyRenderer renderer;
	private UserInfoParser userInfoParser;
	private ErrorTracker errorTracker;

	/** Adds the text to the log line of the current request. */
	public static void addLogInfo(String text) {
		LOG_INFO.get().append(' ').append(text);
	}

	/** The ballots are read and stored here; the specs come with them. */
	@Override
	public void setStores(Space<SurveySpec> specs, Space<Ballot> ballots) {
		this.ballots = ballots;
	}

	@Override
	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	@Override
	public void setOpenProxyDetector(OpenProxyDetector opDetector) {
		this.openProxyDetector = opDetector;
	}

	/** How often a request is run again when its ballot changed meanwhile (its version is no longer found). */
	@Override
	public void setBallotVerNotFoundMaxAttempts(int attempts) {
		this.ballotVerNotFoundMaxAttempts = attempts;
	}

	/** How long after its start a request may still be run again. */
	@Override
	public void setBallotVerNotFoundMaxMillis(long millis) {
		this.ballotVerNotFoundMaxMillis = millis;
	}

	@Override
	public void setRenderer(SurveyRenderer renderer) {
		this.renderer = renderer;
	}

	@Override
	public void setUserInfoParser(UserInfoParser userInfoParser) {
		this.userInfoParser = userInfoParser;
	}

	@Override
	public void setErrorTracker(ErrorTracker errorTracker) {
		this.errorTracker = errorTracker;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		serve(req, resp, false);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		serve(req, resp, true);
	}

	private void serve(HttpServletRequest req, HttpServletResponse resp, boolean submit) throws IOException {
		long start = System.currentTimeMillis();
		// A path info of "/1234" gives the id "1234"; a request with no path info gets the empty
		// id.
		String id = req.getPathInfo() == null ? "" : req.getPathInfo().substring(1);
		LOG_INFO.get().setLength(0);
		try {
			// The encoding has to be set before any parameter is read, which first happens inside
			// run through the request adapter.
			req.setCharacterEncoding("UTF-8");
			run(id, req, resp, submit, start);
		} catch (NotPresent e) {
			addLogInfo("not found");
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
		} catch (Exception e) {
			addLogInfo("failed");
			errorTracker.error(req, "ballot " + id, e);
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} finally {
			// Runs for every outcome, giving a line such as "GET survey 1234 15 ms version 7".
			LOG.info(req.getMethod() + " survey " + id + " " + (System.currentTimeMillis() - start) + " ms" + LOG_INFO.get());
		}
	}

	/**
	 * Runs the request on the stored ballot, and again on a fresh copy when the ballot changed meanwhile (as long as
	 * the attempts and time allow; the page of the last attempt is sent anyway).
	 */
	private void run(String id, HttpServletRequest req, HttpServletResponse resp, boolean submit, long start) throws Exception {
		// The loop ends only by return or by an exception; continue is taken only when writing
		// back failed.
		for (int attempt = 1;; attempt++) {
			WithVersion<Ballot> versioned = ballots.getByKeyVersioned(id);
			Ballot ballot = versioned.getObject();
			// A landing ballot is never rendered itself: a new ballot is created and registered,
			// and the browser is sent to its id, relative to the current URL.
			if (FeedlessUtils.isFeedlessLanding(ballot)) {
				Ballot feedless = FeedlessUtils.createFeedlessBallot(ballot);
				ballots.register(feedless);
				addLogInfo("feedless " + feedless.getId());
				resp.sendRedirect(feedless.getId());
				return;
			}
			InputDataRequestAdapter in = new InputDataRequestAdapter(req);
			in.getArguments().put(Pager.NODE_ID, nodeId);
			in.getArguments().put(Pager.BALLOT_VERSION, versioned.getVersion());
			// Tells the pager whether this run repeats one whose changes could not be stored.
			in.getArguments().put(Pager.BALLOT_VERSION_NOT_FOUND, attempt > 1);
			in.getArguments().put(Pager.LOAD_ACE_SWF, false);

			// Taken before the first-visit fields are set below, so a first visit counts as a
			// change and gets stored.
			Map<String, Object> before = state(ballot);
			String agent = req.getHeader("User-Agent");
			if (Context.START_DATE.valueIn(ballot) == null) {
				ballot.getBox(Context.IP).set(in.getArguments().get(InputDataRequestAdapter.REMOTE_IP));
				ballot.getBox(Context.START_DATE).set(Clock.now());
				ballot.getBox(LogContext.HOST).set(req.getRemoteHost());
				ballot.getBox(LogContext.AGENT).set(agent);
				ballot.getBox(Context.IS_OPEN_PROXY).set(openProxyDetector.isOpenProxy(req));
			}
			SurveyPresentation presentation = userInfoParser.parse(ballot, agent);

			String redirect = null, page = null;
			// The handler is closed after input and rendering, before the state is compared again.
			try (Ballot.RequestHandler handler = ballot.initRequest()) {
				// A finished ballot ignores a POST and just shows its page.
				if (submit && ballot.getStatus().handlesInput()) ballot.handleInput(in, true);
				String path = in.getArguments().get(Button.REDIRECT_PATH), survey = in.getArguments().get(Button.REDIRECT_SURVEY);
				// A redirect path wins over a redirect survey; it is interpolated without HTML
				// escaping, and no page is rendered.
				if (path != null || survey != null) {
					redirect = renderer.interpolate(ballot, in, path != null ? path : survey);
				} else {
					SurveySpec spec = ballot.getSpec();
					// For a finished ballot the pager's children are counted and the last is
					// forced, e.g. four pages force index 3.
					if (!ballot.getStatus().handlesInput() && spec.webUI instanceof Pager) {
						final IntBox pages = new IntBox();
						spec.webUI.accept(new Piece.PieceVisitor() {
							@Override public void visitChild(Piece page) {
								pages.val++;
							}
						});
						in.getArguments().put(Pager.FORCE_PAGE_TO_RENDER, pages.val - 1);
					}
					ballot.preRender(in);
					page = renderer.render(ballot, in, presentation);
				}
			}

			boolean stored = true;
			// An unchanged ballot is not written back, so stored stays true.
			if (!before.equals(state(ballot))) {
				ballot.incChangeCount();
				ballot.setDirty();
				stored = ballots.noteChangesIfNotObsolete(versioned);
			}
			if (!stored) {
				// With the defaults, if the third attempt also fails to store, the error is
				// reported and its page or redirect is still sent.
				if (attempt < ballotVerNotFoundMaxAttempts && System.currentTimeMillis() - start < ballotVerNotFoundMaxMillis) continue;
				errorTracker.error(req, "ballot " + id + " changed meanwhile; the changes of this request are lost", null);
			}
			addLogInfo("version " + versioned.getVersion() + (attempt > 1 ? " attempt " + attempt : ""));
			if (redirect != null) {
				addLogInfo("redirect " + redirect);
				resp.sendRedirect(redirect);
				return;
			}
			// The content type is set before the writer is taken, so the page goes out as UTF-8.
			resp.setContentType("text/html; charset=UTF-8");
			resp.getWriter().write(page);
			return;
		}
	}

	/** The ballot's status and the values it holds, to tell whether a request changed it. */
	private static Map<String, Object> state(Ballot ballot) {
		Map<String, Object> state = Empty.hashMap();
		state.put("", ballot.getStatus());
		for (Map.Entry<Context.Stored<?>, PlainBox<?>> e : ballot.data.entrySet()) {
			// Values are compared by their text, and unset boxes are left out, so a change that
			// keeps a value's text the same is not noticed.
			if (e.getValue().isSet()) state.put(e.getKey().getKey(), e.getValue().toString());
		}
		return state;
	}
}
