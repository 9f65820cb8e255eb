/*
 * XML-mapped description of one URL parameter for a feedless survey. It holds the parameter name,
 * the survey field it fills, an optional default, whether it is required, and how alternatives are
 * matched.
 */
package wellavik.pub.ctx;

import common.xml.tag.XAttr;
import common.xml.tag.XOptional;
import common.xml.tag.XType;

@XType("feedlessUrlParameter")
public class FeedlessURLParameter {
  public enum AlternativeMappingOption {
    MAP_BY_NAME,
    MAP_BY_SEQUENCE,
    MAP_BY_IDENTIFIER
  }
  
  @XAttr
  String name;
  
  @XAttr
  String surveyField;  
  
  @XAttr @XOptional
  String defaultValue;
  
  /**
   * Stored as an index into AlternativeMappingOption: 0 MAP_BY_NAME, 1 MAP_BY_SEQUENCE, 2
   * MAP_BY_IDENTIFIER.
   */
  @XAttr
  int altMappingOption;
  
  @XAttr
  boolean required;
  
  public FeedlessURLParameter() { /* NO-op */ }
  
  public FeedlessURLParameter(String name,
                              String defaultValue,
                              String surveyField,
                              int altMappingOption,
                              boolean required) {
    this.name = name;
    this.surveyField = surveyField;
    this.defaultValue = defaultValue;
    this.altMappingOption = altMappingOption;
    this.required = required;
  }
  
  
  public String getName() {
    return name;
  }
  
  public String getDefaultValue() {
    return defaultValue;
  }

  public String getSurveyField() {
    return surveyField;
  }
  
  public boolean isRequired() {
    return required;
  }
  
  public AlternativeMappingOption getAltMappingOption() {
    // An index outside 0 to 2 throws ArrayIndexOutOfBoundsException, and reordering the enum
    // changes the meaning of stored values.
    return AlternativeMappingOption.values()[altMappingOption];
  }

}
