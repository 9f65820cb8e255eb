/*
 * Maps integer unit group ids to values of a stored field, kept as text: defineMap stores
 * field.unparseValue of the value and getValue parses it back. Unlike the per-unit variant it
 * needs no scope, because its keys are plain numbers.
 */
package wellavik.pub.spec;

import com.google.common.collect.Maps;

import common.xml.tag.XAttr;
import common.xml.tag.XConstructor;
import common.xml.tag.XMap;
import common.xml.tag.XOptional;
import common.xml.tag.XType;

import java.util.Map;

import wellavik.pub.ctx.Context;

@XType("ugdf-values")
public class UnitGroupDataFieldValues<X> extends DataFieldValues<X> {
	@XMap(keyAttr="ugId") @XOptional
	private Map<Integer, ValueMapping> mappingsByUnitGroup = Maps.newLinkedHashMap();
	
	@SuppressWarnings("unused")
	@XConstructor UnitGroupDataFieldValues() {
		super();
	}
	
	public UnitGroupDataFieldValues(Context.Stored<X> field) {
		super(field);
	}
	
	@XType("ugdf-value")
	public static class ValueMapping {
		@XAttr("ugId") Integer unitGroupId;
		@XAttr @XOptional
		private String value;

		@XConstructor ValueMapping() {}
		
		ValueMapping(Integer unitGroupId, String value) {
			this.unitGroupId = unitGroupId;
			this.value = value;
		}
	}

	/**
	 * Returns null for a group id with no mapping.
	 */
	public X getValue(Integer unitGroupId) {
		final ValueMapping valueMapping = this.mappingsByUnitGroup.get(unitGroupId);
		if (valueMapping != null) {
			return this.field.parseValue(valueMapping.value);
		}
		return null;
	}

	public void defineMap(Integer unitGroupId, X val) {
		// Replaces any earlier mapping for the same group id.
		this.mappingsByUnitGroup.put(unitGroupId, new ValueMapping(unitGroupId, this.field.unparseValue(val)));
	}
}
