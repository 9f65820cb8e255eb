// Stand-in for rtserver.pub.RTState of the RivalTracker reference-data server's client library (not available).
package rtserver.pub;

import common.ISO3166;

public class RTState extends RTObject {
	private final int countryId;
	private final ISO3166 iso3166;

	public RTState(int id, int countryId, String name, String unitGroupId, ISO3166 iso3166) {
		super(id, name, unitGroupId);
		this.countryId = countryId;
		this.iso3166 = iso3166;
	}

	public int getCountryId() {
		return countryId;
	}

	public ISO3166 getISO3166() {
		return iso3166;
	}
}
