package wellavik.pub.feedless;

import wellavik.pub.ctx.FeedlessContext;
import wellavik.pub.feed.Ballot;

import tiny.Crypto;

/** Utilities for surveys that have feedless landing pages. */
public class FeedlessUtils
{
	/** Prefix for the ids of feedless ballots derived from the given ballot's survey. */
	private static String getFeedlessPrefix(Ballot b)
	{
		// The survey name comes from the ballot's context, so two ballots of the same survey share
		// one prefix.
		return getFeedlessPrefix(FeedlessContext.SURVEY_NAME.valueIn(b));
	}
	
	/** Prefix for the ids of feedless ballots of the given survey. */
	private static String getFeedlessPrefix(String surveyName)
	{
		return "feedless-" + surveyName + "-";
	}
	
	/** True if and only if the given ballot is a feedless landing page (with respect to the context). */
	public static boolean isFeedlessLanding(Ballot b)
	{
		String bid = b.getId();
		// A landing page is the ballot whose id is exactly the survey name. A null id is never a
		// landing page.
		return (bid != null && bid.equals(FeedlessContext.SURVEY_NAME.valueIn(b)));
	}
	
	/** True if and only if the given ballot is a feedless ballot. */
	public static boolean isFeedless(Ballot b)
	{
		String surveyName = FeedlessContext.SURVEY_NAME.valueIn(b);
		String bid = b.getId();
		return (surveyName != null && bid != null && bid.startsWith(getFeedlessPrefix(surveyName)));
	}
	
	/** True if and only if the given id was directly derived from the ballot id of landingBallot. */
	public static boolean isFeedlessIdFor(Ballot landingBallot, String idToCheck)
	{
		// idToCheck must not be null. If the survey name is null, the prefix is "feedless-null-".
		return idToCheck.startsWith(getFeedlessPrefix(landingBallot));
	}
	
	/** Creates a copy of the provided ballot with a new feedless ballot id. */
	public static Ballot createFeedlessBallot(Ballot landingBallot)
	{
		Ballot retval = new Ballot(landingBallot);

		// The unique suffix keeps each copy distinct. isFeedless and isFeedlessIdFor match only on
		// the prefix.
		retval.setId(getFeedlessPrefix(landingBallot) + Crypto.getOpaqueUniqueId());
		return retval;
	}
}
