/*
 * Marks objects that carry an Integer id, and ID_GETTER exposes getId() as a Func.
 */
package common;

import tiny.Func;

public interface IHasIntegerId {
	Func<IHasIntegerId, Integer> ID_GETTER = new Func<IHasIntegerId, Integer>() {
		@Override
		public Integer call(IHasIntegerId x) {
			return x.getId();
		}
	};

	Integer getId();
}
