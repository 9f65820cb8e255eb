/*
 * Wire format for pulling existing ballots by id. A request maps each ballot id to how much to
 * return, and a result carries full ballots, bare statuses, or both, keyed by id. The helper
 * builds a request that asks the same amount for every id.
 */
package wellavik.pub.ws;

import common.xml.XMarkup;
import common.xml.tag.XMap;
import common.xml.tag.XOptional;
import common.xml.tag.XSimpleMap;
import common.xml.tag.XType;

import java.util.List;
import java.util.Map;

import wellavik.pub.feed.Ballot;

import tiny.Empty;

public class BallotPull {

  /**
   * FULL asks for the ballot itself, STATUS for its status alone.
   */
  public enum Amount {FULL, STATUS}

  @XType("ballot-pull")
  public static class Request {
    public static final XMarkup<Request> MARKUP = XMarkup.forClass(Request.class);

    /**
     * Serialized as one "record" element per id with the amount as an attribute.
     */
    @XSimpleMap(tagName = "record", keyAttr = "id", valueAttr = "amount")
    public Map<String, Amount> requests = Empty.hashMap();
  }

  @XType("ballot-pull-result")
  public static class Result {
    /**
     * Ballot markup is included so the ballots in the result can be read and written.
     */
    public static final XMarkup<Result> MARKUP = XMarkup.forClass(Result.class).include(Ballot.MARKUP);

    @XMap(keyAttr = "id")
    @XOptional
    public Map<String, Ballot> ballots = Empty.hashMap();

    @XSimpleMap(tagName = "status", keyAttr = "id", valueAttr = "status")
    @XOptional
    public Map<String, Ballot.Status> statuses = Empty.hashMap();
  }

  /**
   * Repeated keys collapse into one entry; an empty list gives an empty request.
   */
  public static Request requestForBallots(List<String> keys, Amount amount) {
    final Request result = new Request();
    for (String key : keys)
      result.requests.put(key, amount);
    return result;
  }
}
