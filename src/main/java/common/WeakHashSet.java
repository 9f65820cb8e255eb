package common;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

/** A Set that holds its elements weakly: an element vanishes once nothing else refers to it. */
public class WeakHashSet<E> extends AbstractSet<E> {
	private final Set<E> set = Collections.newSetFromMap(new WeakHashMap<E, Boolean>());

	@Override
	public boolean add(E e) {
		return set.add(e);
	}

	@Override
	public boolean remove(Object o) {
		return set.remove(o);
	}

	@Override
	public boolean contains(Object o) {
		return set.contains(o);
	}

	@Override
	public Iterator<E> iterator() {
		return set.iterator();
	}

	@Override
	public int size() {
		return set.size();
	}
}
