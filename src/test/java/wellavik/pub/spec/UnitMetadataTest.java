package wellavik.pub.spec;

import org.junit.Assert;
import org.junit.Test;

import wellavik.pub.feed.Ballot;

/** A ballot's unit fields filled from the spec's unit metadata when its unit is answered. */
public class UnitMetadataTest {
	@Test
	public void testUnitFields() throws Exception {
		// Unit 1 is in groups 7 and 8, unit 2 in 8; only group 8 has a rooms value, 120.
		SurveySpec spec = SurveySpec.MARKUP.reader().read("<spec id='u' version='104'>"
			+ "<altset id='units'><alt key='1' name='Harbor Inn' id='H1'/><alt key='2' name='Lake Lodge' id='L2'/></altset>"
			+ "<altfield id='unit' altset='units'/><stringfield id='city'/><intfield id='rooms'/><stringfield id='hotel'/>"
			+ "<unit-metadata unitNamePretty='hotel'>"
			+ "<udf-values field='city' units='units'><udf-value unit='1' value='Oslo'/></udf-values>"
			+ "<unit-group-membership units='units'><member unit='1' groups='7,8'/><member unit='2' groups='8'/></unit-group-membership>"
			+ "<ugdf-values field='rooms'><ugdf-value ugId='8' value='120'/></ugdf-values>"
			+ "<unit-survey-fields>unit</unit-survey-fields></unit-metadata><page pagename='p'/></spec>");
		Ballot ballot = new Ballot("b1", spec);
		// Answering the unit fills city, rooms, unit name and unit id from the metadata.
		ballot.setAsString("unit", "1");
		Assert.assertEquals("Oslo", spec.getField("city").valueIn(ballot));
		Assert.assertEquals(120, spec.getField("rooms").valueIn(ballot)); // group 7 has no value, group 8 has
		// Name and id come from the alt of key 1 in the units altset.
		Assert.assertEquals("Harbor Inn", UnitContext.UNIT_NAME.valueIn(ballot));
		Assert.assertEquals("H1", UnitContext.UNIT_ID.valueIn(ballot));
		// another unit: a value it lacks is cleared
		ballot.setAsString("unit", "2");
		Assert.assertNull(spec.getField("city").valueIn(ballot));
		Assert.assertEquals("L2", UnitContext.UNIT_ID.valueIn(ballot));
		// the pretty unit name field is copied to unit_name_pretty
		ballot.setAsString("hotel", "The Lodge");
		Assert.assertEquals("The Lodge", Ballot.UNIT_NAME_PRETTY.valueIn(ballot));
	}
}
