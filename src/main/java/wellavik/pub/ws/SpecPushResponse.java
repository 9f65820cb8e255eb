/*
 * Reply to a spec push carrying a failure flag and log message.
 */
package wellavik.pub.ws;

import common.xml.XMarkup;
import common.xml.tag.XAttr;
import common.xml.tag.XOptional;
import common.xml.tag.XType;

@XType("spec-push")
public class SpecPushResponse {
  public static final XMarkup<SpecPushResponse> MARKUP = XMarkup.forClass(SpecPushResponse.class);

  @XOptional
  @XAttr("log-message")
  public String logMessage;

  @XOptional
  @XAttr("failed")
  public boolean failed;

  /**
   * Turns a failed reply into an exception whose message is the log message, which may be null.
   */
  public void assertOK() {
    if (failed)
      throw new RuntimeException(logMessage);
  }

}
