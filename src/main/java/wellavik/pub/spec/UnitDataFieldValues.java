/*
 * Maps each unit, an Alt of the units alt set, to a value of a stored field, keeping the value as
 * text: defineMap converts through field.unparseValue and getValue converts back with parseValue.
 * The scope lets unit references in the XML resolve by key against units.
 */
package wellavik.pub.spec;

import com.google.common.collect.Maps;

import common.xml.XContext;
import common.xml.XScoper;
import common.xml.tag.XAttr;
import common.xml.tag.XConstructor;
import common.xml.tag.XMap;
import common.xml.tag.XOptional;
import common.xml.tag.XType;

import java.util.Map;

import org.xml.sax.SAXException;

import wellavik.pub.ctx.Context;

@XType("udf-values")
public class UnitDataFieldValues<X> extends DataFieldValues<X> implements XScoper {
	@XAttr private AltSet units;
			
	@XMap(keyAttr="unit") @XOptional
	private final Map<Alt, ValueMapping> mappingsByUnit = Maps.newLinkedHashMap();

	@XType("udf-value")
	public static class ValueMapping {
		@XAttr Alt unit;
		@XAttr @XOptional private String value;

		@XConstructor
		ValueMapping() {}
		
		public ValueMapping(Alt unit, String val) {
			this.unit = unit;
			this.value = val;
		}
	}

	@XConstructor
	UnitDataFieldValues() {
		super();
	}
	
	public UnitDataFieldValues(AltSet units, Context.Stored<X> field) {
		super(field);
		this.units = units;
	}
	
	@Override
	public XContext scope(XContext parent) {
		return new XContext.SingleType<Alt>(parent, Alt.class) {
			@Override
			protected String find(Alt alt) {
				return alt.key;
			}

			@Override
			protected Alt get(String key) throws SAXException {
				return units.getByKey(key);
			}
		};
	}

	/**
	 * Replaces any earlier mapping for the same unit.
	 */
	public void defineMap(Alt alt, X val) {
		this.mappingsByUnit.put(alt, new ValueMapping(alt, this.field.unparseValue(val)));
	}
	
	/**
	 * Returns null for a unit with no mapping; the Alt itself is the map key.
	 */
	public X getValue(Alt unit) {
		final ValueMapping valueMapping = this.mappingsByUnit.get(unit);
		if (valueMapping != null) {
			return this.field.parseValue(valueMapping.value);
		}
		return null;
	}

	public AltSet getUnits() {
		return this.units;
	}
}
