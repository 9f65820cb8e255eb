/*
 * Marks named objects: NAME_COMPARATOR orders them by String.compareTo on their names
 * (case-sensitive), and NAME_GETTER exposes getName() as a Func.
 */
package common;

import java.util.Comparator;

import tiny.Func;

public interface IHasName {
	Comparator<IHasName> NAME_COMPARATOR = new Comparator<IHasName>() {
		@Override
		public int compare(IHasName a, IHasName b) {
			return a.getName().compareTo(b.getName());
		}
	};

	Func<IHasName, String> NAME_GETTER = new Func<IHasName, String>() {
		@Override
		public String call(IHasName x) {
			return x.getName();
		}
	};

	String getName();
}
