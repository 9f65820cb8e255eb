// Stand-in for rtserver.pub of the RivalTracker reference-data server's client library (not available):
// a reference-data object. Equal by class and id.
package rtserver.pub;

import common.IHasName;

import tiny.Func;

public abstract class RTObject implements IHasName {
	public static final Func<RTObject, Integer> RT_OBJECT_TO_ID = new Func<RTObject, Integer>() {
		@Override
		public Integer call(RTObject o) {
			return o.getId();
		}
	};

	private final int id;
	private final String name, unitGroupId;

	protected RTObject(int id, String name, String unitGroupId) {
		this.id = id;
		this.name = name;
		this.unitGroupId = unitGroupId;
	}

	public int getId() {
		return id;
	}

	/** The key alternatives use; the same as the id. */
	public int getKey() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	/** The Express unit group the object maps to, or null. */
	public String getUnitGroupId() {
		return unitGroupId;
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && ((RTObject) o).id == id;
	}

	@Override
	public int hashCode() {
		return getClass().hashCode() * 31 + id;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " " + name + " (" + id + "," + unitGroupId + ")";
	}
}
