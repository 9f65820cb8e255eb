/*
 * Registers the web services, each pairing a request and response markup with a name, description
 * and checked exception type. Most declare no checked exception; the two file services declare
 * IOException. Several reuse markup, so one request type can serve more than one service.
 */
package wellavik.pub.ws;

import common.ws.ServiceDef;
import common.ws.SimpleResult;

import java.io.IOException;

public class ServiceDefs {
  /**
   * Takes an empty request and returns a simple result, for reachability checks.
   */
  public static final ServiceDef<PingRequest, SimpleResult, ServiceDef.NoException> PLING =
      ServiceDef.define(PingRequest.MARKUP, SimpleResult.MARKUP, "pling", "Null service for testing");

  public static final ServiceDef<SpecPushRequest, SpecPushResponse, ServiceDef.NoException> SPEC_PUSH =
      ServiceDef.define(SpecPushRequest.MARKUP, SpecPushResponse.MARKUP, "surveySpecPush", "Push service for survey specifications (express-to-wellavik)");

  /**
   * Shares its request markup with BALLOT_RETURN; only the latter reports per-ballot failures.
   */
  public static final ServiceDef<BallotPushRequest, SimpleResult, ServiceDef.NoException> BALLOT_PUSH =
      ServiceDef.define(BallotPushRequest.MARKUP, SimpleResult.MARKUP, "ballotFeed", "Push service for invitation data (express-to-wellavik)");

  public static final ServiceDef<BallotPushRequest, BallotPushResponse, ServiceDef.NoException> BALLOT_RETURN =
      ServiceDef.define(BallotPushRequest.MARKUP, BallotPushResponse.MARKUP, "answerFeed", "Return service for invitation data (wellavik-to-express)");

  public static final ServiceDef<BallotPull.Request, BallotPull.Result, ServiceDef.NoException> BALLOT_PULL =
      ServiceDef.define(BallotPull.Request.MARKUP, BallotPull.Result.MARKUP, "ballotPull", "Get information about existing ballot (express-to-wellavik)");

  /**
   * Request and reply use the same type, so the reply can list a subset of the offered names.
   */
  public static final ServiceDef<FileNameCollection, FileNameCollection, IOException> OFFER_FILES =
      ServiceDef.define(FileNameCollection.MARKUP, FileNameCollection.MARKUP, IOException.class, "fileFeed", "Offer files to wellavik");

  /**
   * Carries the bytes after names were offered.
   */
  public static final ServiceDef<FileDataCollection, SimpleResult, IOException> SEND_FILES =
      ServiceDef.define(FileDataCollection.MARKUP, SimpleResult.MARKUP, IOException.class, "fileDataFeed", "Transfer files to wellavik");

  public static final ServiceDef<ResultFlushRequest, SimpleResult, ServiceDef.NoException> RESPONSE_FLUSH =
      ServiceDef.define(ResultFlushRequest.MARKUP, SimpleResult.MARKUP, "resultFlush", "Request a response flush");
}
