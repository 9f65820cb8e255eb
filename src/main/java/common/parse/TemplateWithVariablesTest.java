/*
 * Tests the template variable syntax, rendering with several variables, and the failure when a
 * template names a key that is not in the map of available variables.
 */
package common.parse;

import common.ConfigurationException;

import java.util.Map;
import java.util.regex.Matcher;

import junit.framework.TestCase;

import tiny.Empty;

public class TemplateWithVariablesTest extends TestCase {
  
  public void testVariableSyntax(){
    Matcher m = TemplateWithVariables.variablePattern.matcher("foo [=bang] pi");
    assertTrue(m.find());
    assertEquals("[=bang]", m.group());
    // Group 1 holds only the key, without the surrounding brackets and equals sign.
    assertEquals("bang",m.group(1));
  }

  public void testBasicTemplate(){
    ReplaceVariable<Integer> equal = new ReplaceVariable<Integer>() {
      @Override
      public Integer getValue(Integer v) {
        return v;
      }
    };
    ReplaceVariable<Integer> twice = new ReplaceVariable<Integer>() {
      @Override
      public Integer getValue(Integer v) {
        return 2*v;
      }
    };
    Map<String, ReplaceVariable<Integer>> map = Empty.hashMap();
    map.put("equal", equal);
    map.put("twice", twice);
    // The pattern splits into the constant "Two times ", equal, the constant " is ", then twice;
    // no trailing constant is added because the pattern ends with a variable.
    TemplateWithVariables<Integer> template = new TemplateWithVariables<Integer>("Two times [=equal] is [=twice]", map);
    // Rendering 5 gives "Two times 5 is 10".
    assertEquals("Two times "+5+" is "+10, template.render(5));
    assertEquals("Two times "+(-1)+" is "+(-2), template.render(-1));
  }

  public void testMissingVariable(){
    ReplaceVariable<Integer> twice = new ReplaceVariable<Integer>() {
      @Override
      public Integer getValue(Integer v) {
        return 2*v;
      }
    };
    Map<String, ReplaceVariable<Integer>> map = Empty.hashMap();
    map.put("twice", twice);
    try {
      // "equal" is the first key found and is absent from the map, so the constructor throws
      // before reaching "twice"; fail runs only if no exception occurs.
      new TemplateWithVariables<Integer>("Two times [=equal] is [=twice]", map);
      fail("we are supposed to get a failure here!");
    } catch (ConfigurationException e){
      System.out.println(e.getMessage());
    }
  }
  
}
