/*
 * Binds, from XML attributes, the integer and string fields that a survey uses for RT country,
 * state, brand, DMA and property data. RTInField lists the fixed input keys, each with its default
 * and an IntField built once per constant, and derives the "ug-" key under which RTUtils stores
 * unit-group ids. invalidate clears stored values, and setGenericPropName fills in a placeholder
 * property name for countries that have no full property information.
 */
package wellavik.pub.rt;

import common.xml.tag.XAttr;
import common.xml.tag.XOptional;
import common.xml.tag.XType;

import rtserver.pub.RTCountry;

import wellavik.pub.ctx.Context;
import wellavik.pub.feed.Ballot;
import wellavik.pub.spec.IntField;
import wellavik.pub.spec.StringField;
import wellavik.pub.spec.WellavikText;
import wellavik.pub.spec.SurveySpec;

@XType("rt-fields")
public class RTVars {
	
	public static enum RTInField {
		/**
		 * Only COUNTRY defaults to -1, so an unset country reads as -1; the other fields default
		 * to null.
		 */
		COUNTRY("rt-country", -1), STATE("rt-state", null), BRAND("rt-brand", null), DMA("rt-dma", null), PROPERTY("rt-property", null);
		
		private final String key;
		private final Integer defVal;
		private final IntField field;
		
		RTInField(String key) {
			this(key, null);
		}
		RTInField(String key, Integer defVal) {
			this.key = key;
			this.defVal = defVal;
			this.field = new IntField(key, defVal);
		}
		
		public String getKey() {
			return key;
		}
		
		/**
		 * The unit-group key for this field.
		 * @return The key
		 */
		public String getUgKey() {
			// For example, "rt-state" maps to "ug-rt-state".
			return "ug-"+key;
		}
		
		/**
		 * The unit-group key's value for the current ballot or null
		 * if not present.
		 * @param ballot
		 * @return The value
		 */
		public String getUgValueOrNull(Ballot ballot) {
            SurveySpec spec = ballot.getSpec();
            // Yields null when the ballot's spec has no such field; otherwise the field's value is
            // cast to String.
            return spec.hasField(getUgKey()) ? (String)spec.getField(getUgKey()).valueIn(ballot) : null;
		}
		
		public Integer getDefault() {
			return defVal;
		}
		
		/**
		 * The field to access this RT-info.
		 * @return The field
		 */
		public IntField getField() {
			return this.field;
		}
	}

	// fields indicating the name to be displayed to the user for disambiguation
    public static final StringField RT_PROPERTY_NAME_FIELD = new StringField("rt-property-name");
    public static final StringField RT_TRANSLATED_COUNTRY_NAME_FIELD = new StringField("rt-translated-country-name");
    public static final StringField RT_TRANSLATED_STATE_NAME_FIELD = new StringField("rt-translated-state-name");

	/**
	 * These attribute-bound fields are shared with RTRegionSel, which reads country and state and
	 * clears the others when the state changes.
	 */
	@XAttr("brand-field") public IntField brandF;
    @XAttr("country-field") public IntField countryF;
    @XAttr("state-field") public IntField stateF;
    @XAttr("dma-field") public IntField dmaF;
    @XAttr("property-field") public IntField propF;
    @XAttr("property-name-field") public StringField propNameF;
    @XAttr("translated-country-name-field") @XOptional public StringField translatedCountryNameF;
    @XAttr("translated-state-name-field") @XOptional public StringField translatedStateNameF;

	/**
	 * Sets each given box to null; when no fields are passed, nothing changes.
	 */
	public void invalidate(Context context, Context.Stored<?> ... fs) {
		for (Context.Stored<?> f : fs) {
			context.getBox(f).set(null);
		}
	}
	
	void setGenericPropName(Context context, RTProvider provider) {
		RTCountry country = provider.getCountry(this.countryF.valueIn(context));
		// Countries with full property information keep whatever property name is already stored.
		if (!country.hasFullPropertyInfo()) {
            context.getBox(this.propNameF).set(WellavikText.RT_GENERIC_PROP_NAME.asPipe());
		}
	}

}
