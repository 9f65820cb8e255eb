package common.ws;

import common.xml.XMarkup;
import common.xml.tag.XBody;
import common.xml.tag.XConstructor;
import common.xml.tag.XType;

/**
 * Class to represent a trivial result from a web service operation, with no funky exceptions.
 */
@XType("simple-result")
public class SimpleResult {
  /**
   * Read and write rules come from the XType, XBody and XConstructor annotations.
   */
  public static final XMarkup<SimpleResult> MARKUP = XMarkup.forClass(SimpleResult.class);

  /**
   * The message is carried as the element body.
   */
  @XBody
  String humanMessage;

  /**
   * The no-arg constructor is the one marked for XMarkup when reading a result.
   */
  @XConstructor private SimpleResult() {};
  private SimpleResult(String humanMessage) {
    this.humanMessage = humanMessage;
  }

  public static SimpleResult success(String humanMessage) {
    return new SimpleResult(humanMessage);
  }

  public String getMessage() {
    return humanMessage;
  }

  @Override
  public String toString() {
    return humanMessage;
  }
}
