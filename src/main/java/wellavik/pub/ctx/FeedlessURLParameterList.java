/*
 * A list of FeedlessURLParameter entries that round-trips through XML using MARKUP. MARKUP
 * includes the parameter type, so child elements are read and written as well.
 */
package wellavik.pub.ctx;

import common.xml.XMarkup;
import common.xml.tag.XChild;
import common.xml.tag.XConstructor;
import common.xml.tag.XOptional;
import common.xml.tag.XType;

import java.util.List;

import org.xml.sax.SAXException;

import tiny.Empty;

@XType("feedlessUrlParameterList")
public class FeedlessURLParameterList {
  
  public static final XMarkup<FeedlessURLParameterList> MARKUP =
    XMarkup.forClass(FeedlessURLParameterList.class).
      include(FeedlessURLParameter.class);
  
  /**
   * Starts empty, so getParameters returns an empty list rather than null when the reader sets
   * nothing.
   */
  @XChild @XOptional
  List<FeedlessURLParameter> parameters = Empty.list();
  
  @XConstructor
  FeedlessURLParameterList() { }
  
  public FeedlessURLParameterList(List<FeedlessURLParameter> parameters) {
    // Keeps the caller's list itself, so later changes to it show up here.
    this.parameters = parameters;
  }

  public List<FeedlessURLParameter> getParameters() {
    return parameters;
  }
  
  public String getXML() throws SAXException {
    return MARKUP.instance().writer().toString(this);
  }

  /**
   * Reads XML in the format getXML writes.
   */
  public static FeedlessURLParameterList parseXML(String xml) throws SAXException {
    return MARKUP.instance().reader().read(xml);
  }
}
