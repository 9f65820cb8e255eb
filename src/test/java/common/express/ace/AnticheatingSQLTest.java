/*
 * Checks the SQL text and the parameter array that AnticheatingSQL entries build. inject fills
 * named places in a statement with names given as text. getCommand adds one placeholder per value
 * and flattens the values in order.
 */
package common.express.ace;

import static org.junit.Assert.assertEquals;

import common.express.ace.ModifiableAnticheatingQuery.Injectable;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import tiny.Pair;

/** The ACE SQL catalogue: injected names, one placeholder per parameter or collection element. */
public class AnticheatingSQLTest {

	@Test
	public void injectedQueryWithCollectionParameters() {
		Pair<String, Object[]> c = AnticheatingSQL.SURVEY_DATA.inject(Injectable.SURVEY_TABLE, "survey_4")
				.inject(Injectable.UNIT_FIELD, "e_unit").inject(Injectable.QUESTIONS, "q1, q2")
				.getCommand(Arrays.asList(237, 238, 239));
		assertEquals("SELECT surveyid, external_id_printable_coder, reusable_id, e_responsedate, e_accepteddate, e_unit, "
				+ "q1, q2 FROM survey_4 WHERE surveyid IN (?,?,?)", c.first);
		assertEquals("[237, 238, 239]", Arrays.toString(c.second));
	}

	@Test
	public void placeholdersPerParameter() {
		// Each IN clause takes one list. The empty second list gives an empty IN () and adds no
		// parameter.
		Pair<String, Object[]> c = AnticheatingSQL.BRAND_FOR_UNITS.getCommand(Arrays.asList(19), Collections.emptyList());
		assertEquals("SELECT unitgroupid,unitid FROM unitgroup_has_unit where unitgroupid IN (?) AND unitid IN ()", c.first);
		assertEquals("[19]", Arrays.toString(c.second));
		// A single value that is not a collection gives one ? and one parameter.
		c = AnticheatingSQL.COMPANY_ID.getCommand("acme");
		assertEquals("SELECT companyid FROM company where urlname=?", c.first);
		assertEquals("[acme]", Arrays.toString(c.second));
	}
}
