package common.caching;

import tiny.MemoizingValue;

/**a thunk can be evaluated several times*/
public abstract class Thunk<X> extends MemoizingValue<X> {

	/**
	 * Redeclared abstract, so every subclass must supply make.
	 */
	@Override
	public abstract X make();

}
