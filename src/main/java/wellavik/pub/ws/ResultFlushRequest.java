/*
 * Empty request element asking for a response flush.
 */
package wellavik.pub.ws;

import common.xml.XMarkup;
import common.xml.tag.XType;

@XType("result-flush-request")
public class ResultFlushRequest {
  public static final XMarkup<ResultFlushRequest> MARKUP = XMarkup.forClass(ResultFlushRequest.class);
}
