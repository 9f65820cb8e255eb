// Stand-in for rtserver.pub.RTProperty of the RivalTracker reference-data server's client library (not available):
// a hotel.
package rtserver.pub;

import java.util.Collection;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Interval;

public class RTProperty extends RTObject {
	static final Interval ALWAYS = new Interval(new DateTime(1900, 1, 1, 0, 0), new DateTime(9999, 1, 1, 0, 0));

	private final int brandId, countryId;
	private final Integer stateId;
	private final String street, city;
	final int active;
	private final List<RTDMA> dmas;
	/** When the property was open; set by the loader from the data. */
	Interval interval = ALWAYS;

	/** northstarId, zip, stateName, street2 and stars are not kept: nothing reads them. */
	public RTProperty(int id, String northstarId, int brandId, String name, String unitGroupId, String street, String city, String zip,
			String stateName, Integer stateId, int countryId, String street2, int stars, int active, List<RTDMA> dmas) {
		super(id, name, unitGroupId);
		this.brandId = brandId;
		this.street = street;
		this.city = city;
		this.stateId = stateId;
		this.countryId = countryId;
		this.active = active;
		this.dmas = dmas;
	}

	public Integer getBrandId() {
		return brandId;
	}

	public Integer getCountryId() {
		return countryId;
	}

	/** null when the country has no states */
	public Integer getStateId() {
		return stateId;
	}

	public String getStreet() {
		return street;
	}

	public String getCity() {
		return city;
	}

	public Collection<RTDMA> getDMAs() {
		return dmas;
	}

	public Interval getTimeInterval() {
		return interval;
	}
}
