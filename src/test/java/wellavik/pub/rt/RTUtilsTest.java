/*
 * Loads a one-of-each reference data set (brand 12, country 1, state 5, property 100, DMA 501)
 * into the shared RTProvider. It builds a spec with one string field per RTInField and runs
 * RTUtils.convertRTFields on a ballot whose rt- fields hold ids, then reads the converted
 * unit-group values back per field. The provider is process-wide, so tearDown reloads the
 * international source for later tests.
 */
package wellavik.pub.rt;

import common.ISO3166;

import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import rtserver.pub.RTBrand;
import rtserver.pub.RTCountry;
import rtserver.pub.RTDMA;
import rtserver.pub.RTLoaderConnector;
import rtserver.pub.RTObject;
import rtserver.pub.RTProperty;
import rtserver.pub.RTState;

import wellavik.pub.feed.Ballot;
import wellavik.pub.rt.RTVars.RTInField;
import wellavik.pub.spec.StringField;
import wellavik.pub.spec.SurveySpec;

import tiny.Pair;

/** RivalTracker ids of a ballot converted to the unit groups of the objects they name. */
public class RTUtilsTest {
	private Ballot ballot;

	@Before
	public void setUp() {
		// The property carries unit group ugP and a single DMA, 501 with group ugD; DMA 999 in the
		// refusal test is absent from this list.
		final RTProperty property = new RTProperty(100, "NS100", 12, "Hilton Midtown", "ugP", "street", "New York", "10019", "New York", 5, 1,
			null, 4, 1, Collections.singletonList(new RTDMA(501, "New York", "ugD")));
		// reload replaces the provider's data for the whole process, which is why tearDown has to
		// load the usual source again.
		RTProvider.get().reload(new RTLoaderConnector() {
			public Map<Integer, RTBrand> getRTBrands() { return Collections.singletonMap(12, new RTBrand(12, "Hilton", "ugB")); }
			public Map<Integer, RTCountry> getRTCountries() { return Collections.singletonMap(1, new RTCountry(1, "USA", "ugC", ISO3166.US, true)); }
			public Map<Integer, RTState> getRTStates() { return Collections.singletonMap(5, new RTState(5, 1, "New York", "ugS", ISO3166.US_NY)); }
			public Map<Integer, RTProperty> getAllRTProperties() { return Collections.singletonMap(100, property); }
			public Map<Pair<RTObject, RTBrand>, Integer> getRTBrandFrequencies() { return Collections.emptyMap(); }
			public Integer pingPL() { return 1; }
		});
		SurveySpec spec = new SurveySpec();
		// Each RTInField gets a string field under its unit-group key, so the conversion has a
		// field to write every result to.
		for (RTInField f : RTInField.values())
			spec.add(new StringField(f.getUgKey()), false);
		ballot = new Ballot("rtsurvey-hotel-1", spec);
	}

	@After
	public void tearDown() {
		RTProvider.get().reload(RTLoaderConnector.getInstance(RTLoaderConnector.RTSource.INTERNATIONAL));
	}

	private void set(String... keyValues) {
		// Arguments are alternating key and value pairs and must come in an even count.
		for (int i = 0; i < keyValues.length; i += 2)
			ballot.setAsString(keyValues[i], keyValues[i + 1]);
	}

	@Test
	public void testConvert() {
		set("rt-brand", "12", "rt-property", "100", "rt-country", "1", "rt-state", "5", "rt-dma", "501");
		RTUtils.convertRTFields(ballot);
		Assert.assertEquals("ugB", RTInField.BRAND.getUgValueOrNull(ballot));
		Assert.assertEquals("ugP", RTInField.PROPERTY.getUgValueOrNull(ballot));
		Assert.assertEquals("ugC", RTInField.COUNTRY.getUgValueOrNull(ballot));
		Assert.assertEquals("ugS", RTInField.STATE.getUgValueOrNull(ballot));
		Assert.assertEquals("ugD", RTInField.DMA.getUgValueOrNull(ballot));
	}

	@Test
	public void testSpecialAndRefused() {
		// a special brand is named; negative ids are no answer, and without a property no DMA is looked up
		set("rt-brand", "-2", "rt-property", "-1", "rt-country", "-1", "rt-state", "-1", "rt-dma", "999");
		RTUtils.convertRTFields(ballot);
		// Brand -2 is a special id converted to the text NO_ANSWER, while -1 for the country
		// leaves no value at all.
		Assert.assertEquals("NO_ANSWER", RTInField.BRAND.getUgValueOrNull(ballot));
		Assert.assertNull(RTInField.COUNTRY.getUgValueOrNull(ballot));
		// an id the reference data lacks, or a DMA not of the property, is refused
		set("rt-property", "100");
		// Property 100 is set so the DMA check runs. With brand 77 the conversion stops at the
		// unknown brand; with brand 12 it reaches DMA 999, which the property does not list.
		for (String[] bad : new String[][] { { "77", "Id 77 not found" }, { "12", "DMA id 999 not found" } }) {
			set("rt-brand", bad[0]);
			AssertionError refused = null;
			try {
				// The refusal arrives as an AssertionError, so it is caught by hand rather than
				// through expected=, which lets the loop check each message.
				RTUtils.convertRTFields(ballot);
			} catch (AssertionError e) {
				refused = e;
			}
			Assert.assertTrue(bad[1], refused != null && refused.getMessage().contains(bad[1]));
		}
	}
}
