/*
 * Wire batch of ballots pushed between services, with an optional batch id and log message; ballot
 * markup is included so each ballot is serialized as a child.
 */
package wellavik.pub.ws;

import common.xml.XMarkup;
import common.xml.tag.XAttr;
import common.xml.tag.XChild;
import common.xml.tag.XOptional;
import common.xml.tag.XType;

import java.util.List;

import wellavik.pub.feed.Ballot;

import tiny.Empty;

@XType("batch")
public class BallotPushRequest {

  public static final XMarkup<BallotPushRequest> MARKUP = XMarkup.forClass(BallotPushRequest.class).include(Ballot.MARKUP);

  @XOptional
  @XAttr("log-message")
  public String logMessage;

  @XOptional
  @XAttr("batchid")
  public String batchid;

  /**
   * Required child list, unlike the optional attributes.
   */
  @XChild
  public List<Ballot> ballots = Empty.list();

  @Override
  public String toString() {
    return "BallotPushRequest:"+batchid+"("+logMessage+")"+ballots;
  }

}
