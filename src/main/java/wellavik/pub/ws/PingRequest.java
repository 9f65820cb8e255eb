/*
 * Empty "pingml" request for the test service.
 */
package wellavik.pub.ws;

import common.xml.XMarkup;
import common.xml.tag.XType;

@XType("pingml")
public class PingRequest {
  public static final XMarkup<PingRequest> MARKUP = XMarkup.forClass(PingRequest.class);
}
