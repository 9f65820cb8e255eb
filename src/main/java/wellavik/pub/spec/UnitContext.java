/*
 * Declares the unit-level fields as constants. values() gathers by reflection those constants of
 * this class that are Context.Stored, so a new constant of such a type is picked up without
 * editing values().
 */
package wellavik.pub.spec;

import common.Reflected;

import java.util.List;

import wellavik.pub.ctx.Context;

public class UnitContext {

	public static final StringField UNIT_NAME = new StringField("unit_name");
	public static final StringField UNIT_ID = new StringField("unit_id");
	public static final StringField UNIT_CITY = new StringField("unit_city");
	public static final StringField UNIT_BRAND = new StringField("unit_brand");	
	public static final StringField UNIT_COUNTRYSTATES = new StringField("unit_countrystates");
	public static final IntListField UNITGROUPS = new IntListField("unitgroups");
	
	public static List<Context.Stored> values() {
		return Reflected.allConstantsOfTypeInClass(Context.Stored.class, UnitContext.class);
	}	
}
