package wellavik.web;

import common.Common;
import common.services.ScheduledServiceBase;
import common.services.ScheduledServiceConfig;
import common.ws.WsClient;
import common.xml.XContext;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

import wellavik.db.WithVersion;
import wellavik.pub.ctx.Space;
import wellavik.pub.feed.Ballot;
import wellavik.pub.spec.SurveySpec;
import wellavik.pub.ws.BallotPushRequest;
import wellavik.pub.ws.BallotPushResponse;
import wellavik.pub.ws.ServiceDefs;

import tiny.CollUtils;
import tiny.Empty;

/**
 * Returns the answers: posts the ballots whose status is ready for return to their spec's return feed
 * (BALLOT_RETURN), a spec's every returnFeed.time seconds, all of them on {@link #flush()}. The ballots
 * that the answer does not name as failed move on with whenCleaned().
 */
public class AnswerReturn extends ScheduledServiceBase<ScheduledServiceConfig> {
	private static final Log LOG = Common.getLog();
	private static final int BATCH = 1000;

	private final Space<SurveySpec> specs;
	private final Space<Ballot> ballots;
	/** spec id to the time of its last return (or when it was first seen) */
	private final Map<String, Long> lastReturn = Empty.concurrentMap();
	private volatile boolean flushAll;

	public AnswerReturn(Space<SurveySpec> specs, Space<Ballot> ballots) {
		super(null, "answer return", new ScheduledServiceConfig(1000, 1000));
		this.specs = specs;
		this.ballots = ballots;
	}

	/** Returns all the ballots ready for return now. */
	public void flush() {
		flushAll = true;
		requestImmediateRun();
	}

	@Override
	protected void runOnce() throws Exception {
		boolean all = flushAll;
		flushAll = false;
		long now = System.currentTimeMillis();
		Map<SurveySpec, List<WithVersion<Ballot>>> due = Empty.linkedHashMap();
		for (WithVersion<Ballot> b : ballots.getAllWithStatus(Ballot.Status.READY_FOR_RETURN, BATCH)) {
			SurveySpec spec = b.getObject().getSpec();
			if (spec.returnFeed == null) continue;
			Long last = lastReturn.putIfAbsent(spec.getId(), now);
			if (all || last != null && now - last >= spec.returnFeed.time * 1000L) CollUtils.addToMapList(due, spec, b);
		}
		for (Map.Entry<SurveySpec, List<WithVersion<Ballot>>> e : due.entrySet()) {
			returnBallots(e.getKey(), e.getValue(), now);
		}
	}

	private void returnBallots(SurveySpec spec, List<WithVersion<Ballot>> batch, long now) {
		BallotPushRequest q = new BallotPushRequest();
		for (WithVersion<Ballot> b : batch) {
			q.ballots.add(b.getObject());
		}
		try {
			BallotPushResponse a = WsClient.post(spec.returnFeed.url, ServiceDefs.BALLOT_RETURN, q, specs.scope(XContext.EMPTY));
			lastReturn.put(spec.getId(), now);
			LOG.info("Returned " + batch.size() + " ballots of " + spec.getId() + " to " + spec.returnFeed.url + ": " + a);
			for (WithVersion<Ballot> b : batch) {
				Ballot ballot = b.getObject();
				if (a.failedIds.contains(ballot.getId())) continue;
				ballot.setStatus(ballot.getStatus().whenCleaned());
				ballots.noteChangesIfNotObsolete(b);
			}
		} catch (Exception e) {
			LOG.warn("Returning the ballots of " + spec.getId() + " to " + spec.returnFeed.url + " failed", e);
		}
	}
}
