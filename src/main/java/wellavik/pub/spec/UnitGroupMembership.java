/*
 * Records which unit group ids each unit, an Alt of the units alt set, belongs to. Mappings are
 * keyed by the unit's key string, so any Alt with the same key finds the same groups, and the
 * scope resolves unit references in the XML against units.
 */
package wellavik.pub.spec;

import com.google.common.collect.Maps;

import common.xml.XContext;
import common.xml.XScoper;
import common.xml.tag.XAttr;
import common.xml.tag.XConstructor;
import common.xml.tag.XListAttr;
import common.xml.tag.XMap;
import common.xml.tag.XOptional;
import common.xml.tag.XType;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.xml.sax.SAXException;

import tiny.Empty;

@XType("unit-group-membership")
public class UnitGroupMembership implements XScoper {
	@XOptional @XAttr private AltSet units;
			
	@XMap(keyAttr="unit") @XOptional
	private final Map<String, UnitGroupMapping> mappingsByUnitKey = Maps.newLinkedHashMap();

	@XConstructor
	UnitGroupMembership() {}
	
	public UnitGroupMembership(AltSet units) {
		this.units = units;
	}
	
	public AltSet getUnits() {
		return this.units;
	}

	/**
	 * Replaces any earlier mapping for the unit's key; the group list is copied, so later changes
	 * to the caller's list are not seen.
	 */
	public void defineMap(Alt unit, List<Integer> groups) {
		this.mappingsByUnitKey.put(unit.key, new UnitGroupMapping(unit, groups));
	}
	
	/**
	 * Unmapped units get an empty list; mapped ones get a read-only view of the stored groups.
	 */
	public Iterable<Integer> getGroupIds(Alt unit) {
		UnitGroupMapping mapping = this.mappingsByUnitKey.get(unit.key);
		if (mapping != null) {
			return Collections.unmodifiableList(mapping.groups);
		} else {
			return Collections.<Integer>emptyList();
		}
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

	@XType("member")
	public static class UnitGroupMapping {
		@XAttr Alt unit = new Alt();
		@XListAttr("groups") private final List<Integer> groups = Empty.list();

		@XConstructor UnitGroupMapping() {}
		
		private UnitGroupMapping(Alt unit, List<Integer> groups) {
			this.unit = unit;
			this.groups.addAll(groups);
		}
	}
}
