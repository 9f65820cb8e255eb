package tiny;

/** A {@link MemoizingMap} that keeps its keys in insertion order. */
public abstract class LinkedMemoizingMap<K, V> extends MemoizingMap<K, V> {
	public LinkedMemoizingMap() {
		super(Empty.<K, V> linkedHashMap());
	}
}
