/*
 * Tests RTProvider on two data sets: the domestic instance backed by the connector's test fixture,
 * and a small in-memory connector built in safeUp. testFindBrands runs makeBrandList on the
 * in-memory data, where each expected list can be traced by hand. test and testFindProp assert
 * names and ids from the fixture data.
 */
package wellavik.pub.rt;

import common.Common;
import common.ISO3166;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import rtserver.pub.RTBrand;
import rtserver.pub.RTCountry;
import rtserver.pub.RTLoaderConnector;
import rtserver.pub.RTObject;
import rtserver.pub.RTProperty;
import rtserver.pub.RTState;

import tiny.Empty;
import tiny.Pair;
import tiny.test.TestCaseWithFixtures;

public class RTProviderTest extends TestCaseWithFixtures {

	/**
	 * Only values derived from id, brand, country and state vary; a null state leaves both state
	 * name and state id null.
	 */
	private static RTProperty newRTProperty(int id, RTBrand brand, RTCountry country, RTState state) {
	    return new RTProperty(id, "northstarid-" + id, brand.getId(), "prop-" + id, null,
	            "street1", "city", "90210", state != null ? state.getName(): null, state != null ? state.getId() : null, country.getId(), "yet-another-street", 1, 1, new ArrayList<>());
	}
	
	RTProvider rp;
	private RTProvider rpNew;
	
	public RTProviderTest() {
			addFixture(RTLoaderConnector.TEST_FIXTURE);
	};
	protected void safeUp() throws Exception {
		rp = new RTProvider(RTLoaderConnector.getDomesticInstance());
		
		final Map<Integer, RTBrand> brands = Empty.hashMap();
		final Map<Integer, RTCountry> countries = Empty.hashMap();
		final Map<Integer, RTProperty> properties = Empty.hashMap();
		final Map<Integer, RTState> states = Empty.hashMap();
		final Map<Pair<RTObject, RTBrand>, Integer> brandFrequencies = Empty.hashMap();

		brands.put(1, new RTBrand(1, "brand-1", "1001"));
		brands.put(2, new RTBrand(2, "brand-2", "1002"));
		brands.put(3, new RTBrand(3, "brand-3", "1003"));
		brands.put(4, new RTBrand(4, "brand-4", "1004"));
		brands.put(5, new RTBrand(5, "brand-5", "1005"));
		
		// Countries 1 and 2 have full property info, so their properties are counted; 3 to 5 do
		// not, so new data uses the frequency table for them.
		countries.put(1, new RTCountry(1, "country-1", "1001", ISO3166.US, true));
		countries.put(2, new RTCountry(2, "country-2", "1002", ISO3166.CA, true));
		countries.put(3, new RTCountry(3, "country-3", "1003", ISO3166.AF, false));
		countries.put(4, new RTCountry(4, "country-4", "1004", ISO3166.AG, false));
		countries.put(5, new RTCountry(5, "country-5", "1005", ISO3166.AI, false));
		
		// States 1 to 3 belong to country 1, and 4 and 5 to country 2; states 2 and 3 share an ISO
		// code.
		states  .put(1, new RTState(   1,            1, "state-1-country-1", "1001", ISO3166.US_AK));
		states  .put(2, new RTState(   2,            1, "state-2-country-1", "1002", ISO3166.US_AL));
		states  .put(3, new RTState(   3,            1, "state-3-country-1", "1003", ISO3166.US_AL));
		states  .put(4, new RTState(   4,            2, "state-4-country-2", "1004", ISO3166.CA_AB));
		states  .put(5, new RTState(   5,            2, "state-5-country-2", "1005", ISO3166.CA_BC));
		
		
		// 10111 and 10211 are second properties for brands 1 and 2 in state 1, giving those brands
		// count 2 there against 1 for brands 3 and 4.
		properties.put( 111, newRTProperty( 111, brands.get(1), countries.get(1), states.get(1)));
		properties.put( 211, newRTProperty( 211, brands.get(2), countries.get(1), states.get(1)));
		properties.put( 311, newRTProperty( 311, brands.get(3), countries.get(1), states.get(1)));
		properties.put( 411, newRTProperty( 411, brands.get(4), countries.get(1), states.get(1)));
		properties.put(10111, newRTProperty(10111, brands.get(1), countries.get(1), states.get(1)));
		properties.put(10211, newRTProperty(10211, brands.get(2), countries.get(1), states.get(1)));
		
		properties.put( 112, newRTProperty( 112, brands.get(1), countries.get(1), states.get(2)));
		properties.put( 113, newRTProperty( 113, brands.get(1), countries.get(1), states.get(3)));
		properties.put( 124, newRTProperty( 124, brands.get(1), countries.get(2), states.get(4)));
		properties.put( 324, newRTProperty( 324, brands.get(3), countries.get(2), states.get(4)));
		properties.put( 525, newRTProperty( 525, brands.get(5), countries.get(2), states.get(5)));
		
		// All brand frequencies for country 3
		brandFrequencies.put(Pair.cons((RTObject)countries.get(3), brands.get(5)), 8);
		brandFrequencies.put(Pair.cons((RTObject)countries.get(3), brands.get(3)), 8);
		brandFrequencies.put(Pair.cons((RTObject)countries.get(3), brands.get(4)), 6);
		brandFrequencies.put(Pair.cons((RTObject)countries.get(3), brands.get(1)), 2);
		
		rpNew = new RTProvider(new RTLoaderConnector() {

            public Map<Integer, RTBrand> getRTBrands() {
                return brands;
            }

            public Map<Integer, RTCountry> getRTCountries() {
                return countries;
            }

            public Map<Integer, RTProperty> getAllRTProperties() {
                return properties;
            }

            public Map<Integer, RTState> getRTStates() {
                return states;
            }

            public Map<Pair<RTObject, RTBrand>, Integer> getRTBrandFrequencies() {
                return brandFrequencies;
            }

			public Integer pingPL() {
				return null;
			}
		});
	}

	/**
	 * Always passes isNewRT true, so countries without full property info draw on the frequency
	 * table.
	 */
	private List<RTBrand> findBrands(RTCountry country, RTState state, int andUpTo, Integer... brandIds) {
		return rpNew.makeBrandList(andUpTo, country, state, Common.listToIntArray(Arrays.asList(brandIds)), true);
	}

	public void testFindBrands() {
		Map<Integer, RTCountry> countries = rpNew.getRTCountries();
		Map<Integer, RTState> states = rpNew.getRTStates();
		// Ids 1 and 4 have properties and 5 does not; upto 3 tops up with brand 2, count 2.
		assertEquals("[RTBrand brand-1 (1,1001), RTBrand brand-2 (2,1002), RTBrand brand-4 (4,1004)]", findBrands(countries.get(1), states.get(1), 3, 1, 4, 5).toString());
		// All three ids qualify, and upto 2 trims none of them.
		assertEquals("[RTBrand brand-1 (1,1001), RTBrand brand-2 (2,1002), RTBrand brand-4 (4,1004)]", findBrands(countries.get(1), states.get(1), 2, 1, 2, 4).toString());
		// A null state counts all of country 2: brands 1, 3 and 5 once each. Only id 1 qualifies,
		// and the top-up adds 3 and 5.
		assertEquals("[RTBrand brand-1 (1,1001), RTBrand brand-3 (3,1003), RTBrand brand-5 (5,1005)]", findBrands(countries.get(2), null,      3, 1, 2, 4).toString());
		// Country 3 uses the frequency table; ids 3, 4 and 5 are all present and already fill upto
		// 3.
		assertEquals("[RTBrand brand-3 (3,1003), RTBrand brand-4 (4,1004), RTBrand brand-5 (5,1005)]", findBrands(countries.get(3), null,      3, 3, 4, 5).toString());
	}
	
	public void test() {
		RTCountry us = rp.getRTCountries().get(0);
		RTCountry mex = rp.getRTCountries().get(2);
		
		assertEquals("USA", us.getName());
		
		// upto 0 means no top-up, so only eligible ids return, in name order.
		assertEquals("[RTBrand Golden Tulip (96,null), RTBrand Nikko Hotel (145,null)]", rp.makeBrandList(0, us, null, new int[]{145, 96}, false).toString());
		assertEquals("[]", rp.makeBrandList(0, us, null, new int[]{}, false).toString());
		// A null country gives an empty list, whatever upto is.
		assertEquals("[]", rp.makeBrandList(42, null, null, new int[]{}, false).toString());
		// Only id 10 has a property in this country, so 9 is dropped.
		assertEquals("[RTBrand Embassy Suites (10,null)]", rp.makeBrandList(0, mex, null, new int[]{9, 10}, false).toString());
		
		//Warning: brittle set point.
		assertEquals("[RTBrand Best Western (3,null), RTBrand Fiesta Americana (91,null), RTBrand Holiday Inn (17,null)]",
				rp.makeBrandList(3, mex, null, new int[]{                                                        }, false).toString());
		
		// Id 91 qualifies and 9 does not; since 91 is already among the top three, the result
		// matches the previous one.
		assertEquals("[RTBrand Best Western (3,null), RTBrand Fiesta Americana (91,null), RTBrand Holiday Inn (17,null)]",
				rp.makeBrandList(3, mex, null, new int[]{                                     91,  9        }, false).toString());
		
		// Holiday Inn is added here and Fiesta Americana in the next assertion. So in the
		// fixture's frequency order Fiesta Americana precedes Holiday Inn, which precedes Best
		// Western.
		assertEquals("[RTBrand Fiesta Americana (91,null), RTBrand Fiesta Inns (232,null), RTBrand Holiday Inn (17,null)]",
				rp.makeBrandList(3, mex, null, new int[]{                                     91,        232}, false).toString());
		
		assertEquals("[RTBrand Camino Real Hotels & Resorts (67,null), RTBrand Fiesta Americana (91,null), RTBrand Fiesta Inns (232,null)]",
				rp.makeBrandList(3, mex, null, new int[]{                                    232, 67}, false).toString());
		
		// Four eligible ids exceed upto 3, and all four are returned.
		assertEquals("[RTBrand Best Western (3,null), RTBrand Camino Real Hotels & Resorts (67,null), RTBrand Embassy Suites (10,null), RTBrand Fiesta Inns (232,null)]",
				rp.makeBrandList(3, mex, null, new int[]{                                    232, 67, 10, 3}, false).toString());
		
		RTState ca = rp.getRTStates().get(5);
		
		// With state id 5, only that state's properties in the country are counted.
		assertEquals("[RTBrand Best Western (3,null), RTBrand Comfort Inn/Comfort Suites (4,null), RTBrand Days Inn (7,null), RTBrand Holiday Inn Express (18,null), RTBrand Motel 6 (25,null)]",
				rp.makeBrandList(5, us, ca, new int[]{}, false).toString());
	}
	
	public void testFindProp() {
		// A non-empty result with no sid means country 3 has no states, since getProperties
		// otherwise returns empty.
		assertEquals("[RTProperty CuisinArt Resort & Spa (132329,null)]", rp.getProperties(3, null, null).toString());
		assertEquals("[RTProperty CuisinArt Resort & Spa (132329,null)]", rp.getProperties(3, null, 33).toString());
		// A null did adds no DMA filter, so this matches the three-argument call.
		assertEquals("[RTProperty CuisinArt Resort & Spa (132329,null)]", rp.getProperties(3, null, 33, null).toString());
	}
}
