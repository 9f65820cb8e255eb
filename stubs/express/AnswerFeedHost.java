package express;

import common.ws.ServiceBase;
import common.ws.ServiceDef;
import common.ws.ServiceServlet;
import common.ws.TestHost;
import common.xml.XContext;

import java.io.FileInputStream;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import wellavik.db.PersistentSpace;
import wellavik.pub.ctx.Space;
import wellavik.pub.feed.Ballot;
import wellavik.pub.spec.SurveySpec;
import wellavik.pub.test.SETestUtils;
import wellavik.pub.ws.BallotPushRequest;
import wellavik.pub.ws.BallotPushResponse;
import wellavik.pub.ws.ServiceDefs;

import tiny.Empty;

/**
 * Stand-in for Express, the maker's host program (not rebuilt): the answerFeed service (ServiceDefs.BALLOT_RETURN)
 * that the survey engine returns answers to, on /answerFeed; keeps and prints the ballots it receives, fails none.
 * Reading a ballot needs its spec: main takes the port and the XML files of the specs pushed to the engine.
 */
public class AnswerFeedHost extends TestHost {
	public final List<Ballot> received = Collections.synchronizedList(Empty.<Ballot>list());

	public AnswerFeedHost(int port, final Space<SurveySpec> specs) {
		super(port);
		final XContext inSpecs = specs.scope(XContext.EMPTY);
		addServlet(ServiceServlet.class, "/answerFeed").withInit(ServiceServlet.getInitializerForService(
			new ServiceBase<BallotPushRequest, BallotPushResponse, ServiceDef.NoException>(ServiceDefs.BALLOT_RETURN) {
				@Override
				public BallotPushResponse execute(BallotPushRequest q) {
					for (Ballot b : q.ballots) {
						System.out.println("answerFeed received " + b + " of spec " + b.getSpec().getId());
					}
					received.addAll(q.ballots);
					return new BallotPushResponse();
				}

				@Override
				public XContext getContext() {
					return inSpecs;
				}
			}));
	}

	public URL getFeedUrl() {
		return url("/answerFeed");
	}

	/** AnswerFeedHost port spec.xml... */
	public static void main(String[] args) throws Exception {
		PersistentSpace<SurveySpec> specs = SETestUtils.testSpecSpace();
		for (int i = 1; i < args.length; i++) {
			specs.register(SurveySpec.MARKUP.reader().read(new FileInputStream(args[i])));
		}
		AnswerFeedHost host = new AnswerFeedHost(Integer.parseInt(args[0]), specs);
		host.up();
		System.out.println("answerFeed at " + host.getFeedUrl());
	}
}
