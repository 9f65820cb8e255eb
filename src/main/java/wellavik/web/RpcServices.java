/*
 * Builds the seven services offered on /rpc, each a ServiceBase bound to one ServiceDef whose
 * execute answers the request. The spec and ballot pushes both go through store(), which replaces
 * an object with the same id or else registers it as new. The ballot push and pull read and write
 * ballot XML in a context scoped to the spec space, so ballots resolve their spec by id. The flush
 * service only triggers the shared AnswerReturn schedule.
 */
package wellavik.web;

import common.Common;
import common.ws.Service;
import common.ws.ServiceBase;
import common.ws.ServiceDef;
import common.ws.SimpleResult;
import common.xml.XContext;
import common.xml.XInjector;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

import wellavik.pub.ctx.Idable;
import wellavik.pub.ctx.NotPresent;
import wellavik.pub.ctx.Space;
import wellavik.pub.feed.Ballot;
import wellavik.pub.spec.SurveySpec;
import wellavik.pub.ws.BallotPull;
import wellavik.pub.ws.BallotPushRequest;
import wellavik.pub.ws.FileDataCollection;
import wellavik.pub.ws.FileNameCollection;
import wellavik.pub.ws.PingRequest;
import wellavik.pub.ws.ResultFlushRequest;
import wellavik.pub.ws.ServiceDefs;
import wellavik.pub.ws.SpecPushRequest;
import wellavik.pub.ws.SpecPushResponse;

import tiny.Empty;
import tiny.Strings;
import tiny.exception.PermanentlyBroken;
import tiny.exception.TemporaryFailure;

/** The services of ServiceDefs that the engine offers on /rpc. */
public class RpcServices {
	private static final Log LOG = Common.getLog();

	public static List<Service<?, ?, ?>> all(final XInjector injector, final Space<SurveySpec> specs, final Space<Ballot> ballots,
			final FileStore files, final AnswerReturn answerReturn) {
		// ballots name their spec by id
		final XContext inSpecs = specs.scope(XContext.EMPTY);
		return Arrays.<Service<?, ?, ?>>asList(
			new ServiceBase<PingRequest, SimpleResult, ServiceDef.NoException>(ServiceDefs.PLING) {
				@Override
				public SimpleResult execute(PingRequest q) {
					return SimpleResult.success("pling");
				}
			},
			new ServiceBase<SpecPushRequest, SpecPushResponse, ServiceDef.NoException>(ServiceDefs.SPEC_PUSH) {
				@Override
				public SpecPushResponse execute(SpecPushRequest q) {
					List<String> failures = Empty.list();
					// Each spec is handled on its own: one that fails is logged and reported, and
					// the rest are still stored.
					for (SurveySpec spec : q.specs) {
						try {
							// Initializes before storing, so a spec whose initialization throws is
							// never stored.
							spec.initialize(injector, specs);
							store(specs, spec);
						} catch (Exception e) {
							LOG.warn("Spec " + spec.getId() + " not stored", e);
							failures.add(spec.getId() + ": " + e);
						}
					}
					SpecPushResponse a = new SpecPushResponse();
					a.failed = !failures.isEmpty();
					// For example, pushing 3 specs where one fails gives failed true and a message
					// of that spec's id and exception; if none fail, it gives "Stored 3 specs".
					a.logMessage = a.failed ? Strings.join("; ", failures) : "Stored " + q.specs.size() + " specs";
					return a;
				}
			},
			new ServiceBase<BallotPushRequest, SimpleResult, ServiceDef.NoException>(ServiceDefs.BALLOT_PUSH) {
				@Override
				public SimpleResult execute(BallotPushRequest q) throws TemporaryFailure, PermanentlyBroken {
					// Checks every ballot before storing any, so a single invalid id or ballot
					// rejects the whole request as permanently broken and nothing is stored.
					for (Ballot b : q.ballots) {
						try {
							if (!Ballot.isValidId(b.getId())) throw new IllegalArgumentException("not a ballot id");
							b.validate();
						} catch (RuntimeException e) {
							throw new PermanentlyBroken("Ballot " + b.getId() + " is invalid", e);
						}
					}
					// A failure while storing ends the loop, and the ballots stored before it stay
					// stored.
					for (Ballot b : q.ballots) {
						store(ballots, b);
					}
					return SimpleResult.success("Stored " + q.ballots.size() + " ballots");
				}

				@Override
				public XContext getContext() {
					return inSpecs;
				}
			},
			new ServiceBase<BallotPull.Request, BallotPull.Result, ServiceDef.NoException>(ServiceDefs.BALLOT_PULL) {
				@Override
				public BallotPull.Result execute(BallotPull.Request q) throws TemporaryFailure, PermanentlyBroken {
					BallotPull.Result a = new BallotPull.Result();
					// Statuses come for all requested ids; only those marked FULL also get the
					// whole ballot below.
					a.statuses.putAll(ballots.getStatusForKeys(Ballot.Status.class, q.requests.keySet()));
					for (Map.Entry<String, BallotPull.Amount> e : q.requests.entrySet()) {
						if (e.getValue() != BallotPull.Amount.FULL) continue;
						try {
							a.ballots.put(e.getKey(), ballots.getByKey(e.getKey()));
						} catch (NotPresent np) {
							// unknown ids are left out, as they are from the statuses
						}
					}
					return a;
				}

				@Override
				public XContext getContext() {
					return inSpecs;
				}
			},
			new ServiceBase<FileNameCollection, FileNameCollection, IOException>(ServiceDefs.OFFER_FILES) {
				@Override
				public FileNameCollection execute(FileNameCollection q) throws IOException {
					FileNameCollection a = new FileNameCollection();
					for (FileNameCollection.SingleFile f : q.imgs) {
						// Answers with the offered files that are not stored yet, which are the
						// ones the caller still has to send.
						if (!files.getEntry(f.getName()).exists()) a.imgs.add(f);
					}
					return a;
				}
			},
			new ServiceBase<FileDataCollection, SimpleResult, IOException>(ServiceDefs.SEND_FILES) {
				@Override
				public SimpleResult execute(FileDataCollection q) throws IOException {
					List<String> keys = Empty.list();
					for (FileDataCollection.FileData f : q.imgs) {
						// Collects the key the store returns for each file, joined by spaces in
						// the answer.
						keys.add(files.store(f.data, f.name).getKey());
					}
					return SimpleResult.success("Stored " + Strings.join(" ", keys));
				}
			},
			new ServiceBase<ResultFlushRequest, SimpleResult, ServiceDef.NoException>(ServiceDefs.RESPONSE_FLUSH) {
				@Override
				public SimpleResult execute(ResultFlushRequest q) {
					// Returns as soon as the run is requested; the ballots are returned later on
					// the schedule's thread.
					answerReturn.flush();
					return SimpleResult.success("Answer return started");
				}
			});
	}

	/** Stores the object, new or replacing the one with its id. */
	private static <S extends Idable<String>> void store(Space<S> space, S object) throws TemporaryFailure, PermanentlyBroken {
		try {
			// Used only to test whether the id exists: a found object is replaced, and NotPresent
			// leads to registering it.
			space.getByKey(object.getId());
			space.noteChanges(object);
		} catch (NotPresent e) {
			space.register(object);
		}
	}
}
