package wellavik.mobile;

import tiny.Utils;
import tiny.web.UserAgentParser;

import wellavik.pub.ctx.Context;
import wellavik.pub.feed.Ballot;
import wellavik.pub.spec.SurveyPresentation;

/** Sets the mobile flags of a ballot from the user agent, and picks the presentation to show the ballot with. */
public class UserInfoParser {
	/**
	 * Sets IS_MOBILE_FIRST (once) and IS_MOBILE_EVER from the user agent.
	 *
	 * @return the mobile presentation (the ballot's, else the spec's) for a mobile browser that has one, else the
	 *         ballot's presentation, else the spec's
	 */
	public SurveyPresentation parse(Ballot ballot, String userAgent) {
		boolean mobile = UserAgentParser.parse(userAgent).isBrowserMobile();
		if (ballot.getBox(Context.IS_MOBILE_FIRST).getOr(null) == null) ballot.getBox(Context.IS_MOBILE_FIRST).set(mobile);
		if (mobile) ballot.getBox(Context.IS_MOBILE_EVER).set(true);
		SurveyPresentation mobilePresentation = Utils.coalesce(ballot.getMobilePresentation(), ballot.getSpec().mobilePresentation);
		if (mobile && mobilePresentation != null) return mobilePresentation;
		return Utils.coalesce(ballot.getPresentation(), ballot.getSpec().presentation);
	}
}
