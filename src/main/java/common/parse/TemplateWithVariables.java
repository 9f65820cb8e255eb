package common.parse;

import common.ConfigurationException;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tiny.Empty;

public class TemplateWithVariables<X> {

  private List<ReplaceVariable<X>> variables = Empty.list();
  
  /**
   * Matches "[=KEY]" and captures KEY. KEY may not contain '[' or ']', and may be empty.
   */
  static Pattern variablePattern = Pattern.compile("\\[\\=([^\\[\\]]*)\\]");
  
  /**
   * Constructs a new template from the specified pattern. Variables are specified using the syntax: [=&lt;KEY&gt;]. &lt;KEY&gt; must be the 
   * key of one of the provided availableVariables
   */
  public TemplateWithVariables(String pattern, Map<String, ReplaceVariable<X>> availableVariables){
    Matcher m = variablePattern.matcher(pattern);
    int last = 0;
    // Splits the pattern into alternating parts. "a [=x] b" gives the constant "a ", then variable
    // x, then the constant " b".
    while (m.find()){
      if (m.start() > last){
        String constant = pattern.substring(last, m.start());
        variables.add(new ConstantReplaceVariable(constant));
      }
      String key = m.group(1);
      ReplaceVariable<X> variable = availableVariables.get(key);
      // Unknown keys fail when the template is built, not when it is rendered.
      if (variable==null) throw new ConfigurationException("No variable with key "+key);
      variables.add(variable);
      last = m.end();
    }
    String end = pattern.substring(last);
    if (end.length()>0) variables.add(new ConstantReplaceVariable(end));
  }
  
  /**
   * Render the template passing x to all ReplaceVariables
   */
  public String render(X x){
    StringBuilder sb = new StringBuilder();
    for (ReplaceVariable<X> variable : variables) {
      Object value = variable.getValue(x);
      // A variable that returns null contributes nothing to the output.
      if (value!=null) sb.append(value);
    }
    return sb.toString();
  }

}
