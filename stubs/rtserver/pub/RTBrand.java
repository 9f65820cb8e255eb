// Stand-in for rtserver.pub.RTBrand of the RivalTracker reference-data server's client library (not available).
package rtserver.pub;

import java.util.Map;

import tiny.Empty;

public class RTBrand extends RTObject {
	/** Answers that stand for a brand; their ids are negative, so no real brand has them. */
	public enum SpecialBrand {
		OTHER_BRAND(-1), NO_ANSWER(-2), GENERIC_OTHER(-10),
		GENERIC_1_STAR(-11), GENERIC_2_STAR(-12), GENERIC_3_STAR(-13), GENERIC_4_STAR(-14), GENERIC_5_STAR(-15);

		private final int id;

		SpecialBrand(int id) {
			this.id = id;
		}

		public Integer intId() {
			return id;
		}

		public String id() {
			return String.valueOf(id);
		}

		public static Map<Integer, SpecialBrand> idMap() {
			Map<Integer, SpecialBrand> map = Empty.hashMap();
			for (SpecialBrand b : values()) {
				map.put(b.id, b);
			}
			return map;
		}
	}

	public RTBrand(int id, String name, String unitGroupId) {
		super(id, name, unitGroupId);
	}
}
