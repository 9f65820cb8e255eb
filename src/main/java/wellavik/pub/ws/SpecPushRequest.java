/*
 * Wire request pushing survey specs with a log message; spec markup is included so specs nest as
 * children.
 */
package wellavik.pub.ws;

import common.xml.XMarkup;
import common.xml.tag.XAttr;
import common.xml.tag.XChild;
import common.xml.tag.XConstructor;
import common.xml.tag.XType;

import java.util.List;

import wellavik.pub.spec.SurveySpec;

import tiny.Empty;

@XType("spec-push")
public class SpecPushRequest {
  public static final XMarkup<SpecPushRequest> MARKUP = XMarkup.forClass(SpecPushRequest.class).include(SurveySpec.MARKUP);

  @XAttr("log-message")
  public String logMessage;

  /**
   * Private no-argument constructor for the XML layer.
   */
  @XConstructor
  private SpecPushRequest() {}

  /**
   * Works because field initializers run before this body, so specs already exists.
   */
  public SpecPushRequest(SurveySpec spec, String message) {
    specs.add(spec);
    logMessage = message;
  }

  @XChild
  public List<SurveySpec> specs = Empty.list();

}
