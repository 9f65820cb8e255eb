package wellavik.pub.ctx;

import common.TypedMap;

/**
 * For objects that have an "arguments" field of TypedMap type.
 */
public interface HasArguments {
  TypedMap getArguments();
  /**
   * InputDataBase copies the given entries into its own map instead of keeping the map.
   */
  void setArguments(TypedMap arguments);
}
