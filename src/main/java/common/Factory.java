package common;

import java.io.Serializable;

/**
 * A serializable factory.
 */
public interface Factory<X> extends Serializable {
  /** Always return a {@code new} object. */
  X make();
}
