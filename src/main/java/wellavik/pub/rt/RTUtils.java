/*
 * Copies the numeric RT ids stored in a ballot into their matching "ug-" string fields, holding
 * unit-group ids looked up through the provider, and recognizes RT survey ballots by their id.
 * convertRTFields handles brand, property, country and state in turn and then handles the DMA
 * within the chosen property. An id that the provider does not know raises an AssertionError
 * instead of being skipped.
 */
package wellavik.pub.rt;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rtserver.pub.RTBrand;
import rtserver.pub.RTDMA;
import rtserver.pub.RTObject;
import rtserver.pub.RTProperty;

import wellavik.pub.feed.Ballot;
import wellavik.pub.rt.RTVars.RTInField;
import wellavik.pub.spec.IntField;
import wellavik.pub.spec.StringField;

public class RTUtils {
	
	public static void convertRTFields(Ballot ballot) {
		// The property id is read before any conversion because the DMA step below needs it.
		Integer pid = new IntField(RTInField.PROPERTY.getKey()).valueIn(ballot);
		
		RTProvider rp = RTProvider.get();
		
		// If there's a matching special brand use it
		RTInField brandFld = RTInField.BRAND;
		// A brand id matching a special brand skips the provider lookup, and the special brand's
		// text is written in place of a unit-group id.
		RTBrand.SpecialBrand specialBrand = RTBrand.SpecialBrand.idMap().get(new IntField(brandFld.getKey()).valueIn(ballot));
		if (specialBrand != null) {
			ballot.getBox(new StringField(brandFld.getUgKey())).set(specialBrand.toString());
		} else {
			convertRTField(ballot, RTInField.BRAND, rp.getRTBrands());
		}
		convertRTField(ballot, RTInField.PROPERTY, (Map) rp.getRTProperties());
		convertRTField(ballot, RTInField.COUNTRY, (Map) rp.getRTCountries());
		convertRTField(ballot, RTInField.STATE, rp.getRTStates());
		
		// The DMA is converted only when there is a positive property id, and it is searched among
		// that property's DMAs rather than all DMAs.
		if (pid != null && pid > 0) {
			// pid is specified, look up dma by id
			RTProperty p = rp.getRTProperties().get(pid);
			if (p == null) 
				throw new AssertionError("Property id "+pid+" not found");
			IntField df = new IntField(RTInField.DMA.getKey());
			Integer dmaid = df.valueIn(ballot);
			if (dmaid == null || dmaid <= 0) {
				// no dma 
				return;
			}
			for (RTDMA dma : p.getDMAs()) {
				if (dma.getId() == dmaid) {
					StringField sf = new StringField(RTInField.DMA.getUgKey());
					ballot.getBox(sf).set(dma.getUnitGroupId());
					return;
				}
			}
			// The DMA id is set but does not belong to this property.
			throw new AssertionError("DMA id "+dmaid+" not found");
		}
		
	}
	
    private static void convertRTField(Ballot ballot, RTInField inField, Map<Integer, ? extends RTObject> rtObjects) {
        IntField f = new IntField(inField.getKey());
        Integer id = f.valueIn(ballot);
        // Absent or negative ids count as unset; zero is still looked up.
        if (id == null || id < 0) {
        	// no value
        	return;
        }
        
        RTObject obj = rtObjects.get(id);
        if (obj == null)
        	throw new AssertionError("Id "+id+" not found for field "+inField.getKey());
        ballot.getBox(new StringField(inField.getUgKey())).set(obj.getUnitGroupId());
    }
    
    private static final String RT_SURVEY_PREFIX = "rtsurvey-";
    /**
     * Matches ids such as "rtsurvey-hotel-42", where group 1 is "hotel"; because \w does not match
     * "-", the group stops at the first dash after the prefix.
     */
    private static final Pattern RT_SURVEY_ID_PATTERN = Pattern.compile(RT_SURVEY_PREFIX + "(\\w+)-.*");
	
	/**
	 * Gives "rtsurvey-" plus the name with no trailing dash, so a ballot id needs a further "-"
	 * segment to match the pattern.
	 */
	public static String getRivalTrackerPrefix(String name) {
		return RT_SURVEY_PREFIX + name;
	}
	
    public static boolean isRivalTracker(Ballot ballot) {
    	if (ballot.getId() != null && RT_SURVEY_ID_PATTERN.matcher(ballot.getId()).matches()) {
    		return true;
    	}
    	return false;
    }
    
    public static String getRivalTrackerVertical(Ballot ballot) {
    	// Returns null both for a ballot without an id and for an id that does not fit the
    	// pattern.
    	if (ballot.getId() == null) return null;
    	Matcher matcher = RT_SURVEY_ID_PATTERN.matcher(ballot.getId());
		return matcher.matches() ? matcher.group(1) : null;
    }
}
