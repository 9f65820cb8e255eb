/*
 * Reply to a ballot push that lists the ids that failed and an optional debug message.
 */
package wellavik.pub.ws;

import common.xml.XMarkup;
import common.xml.tag.XAttr;
import common.xml.tag.XOptional;
import common.xml.tag.XSimpleList;
import common.xml.tag.XType;

import tiny.Empty;

import java.util.List;

@XType("ballot-push-response")
public class BallotPushResponse {

  public static final XMarkup<BallotPushResponse> MARKUP = XMarkup.forClass(BallotPushResponse.class);

  @XOptional
  @XSimpleList(tagName = "failed-ballot-ids")
  public List<String> failedIds = Empty.list();

  @XOptional
  @XAttr("debug-message")
  public String debugMessage;

  @Override
  public String toString() {
    // An empty failure list prints "Success" and drops any debug message.
    return failedIds.isEmpty() ? "Success" : "Failed ids: " + failedIds + ". Debug message: " + debugMessage;
  }
}
