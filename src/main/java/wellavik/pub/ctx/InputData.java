package wellavik.pub.ctx;

import java.util.List;

/**
 * Request input as strings by key, plus a TypedMap of arguments.
 */
public interface InputData extends HasArguments {

  String getString(String key);
  List<String> getStrings(String key);
}
