// Stand-in for rtserver.pub.RTCountry of the RivalTracker reference-data server's client library (not available).
package rtserver.pub;

import common.ISO3166;

public class RTCountry extends RTObject {
	private final ISO3166 iso3166;
	private final boolean fullPropertyInfo;

	/** @param fullPropertyInfo whether all its properties are known (else brands are offered by frequency) */
	public RTCountry(int id, String name, String unitGroupId, ISO3166 iso3166, boolean fullPropertyInfo) {
		super(id, name, unitGroupId);
		this.iso3166 = iso3166;
		this.fullPropertyInfo = fullPropertyInfo;
	}

	public ISO3166 getISO3166() {
		return iso3166;
	}

	public boolean hasFullPropertyInfo() {
		return fullPropertyInfo;
	}
}
