/*
 * Parses expressions against a fixed list of typed field definitions and evaluates them on a map
 * from field name to value. The test supplies each value in the Java type matching its field, such
 * as byte for INT8 and long for INT64. Parsing must reject unknown fields and literals that do not
 * fit the field's type.
 */
package wellavik.pub.expression;

import common.parse.ParseException;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

import tiny.Empty;
import tiny.exception.NotImplementedException;

public class ExpressionParserTest {
	private static final List<FieldDefinition> FIELDS = Arrays.asList(new FieldDefinition("age", FieldType.INT8),
		new FieldDefinition("floor", FieldType.INT16), new FieldDefinition("views", FieldType.INT64),
		new FieldDefinition("vip", FieldType.BOOL), new FieldDefinition("name", FieldType.STRING),
		new FieldDefinition("since", FieldType.DATE));

	@Test
	public void testEvaluate() throws Exception {
		// 3000000000 is beyond int range, so the literal must be read as a long for the INT64
		// field.
		Expression e = ExpressionParser.parse("age >= 18 and floor in {3, 4} and (vip = true or views > 3000000000) and name ~ '^a'", FIELDS);
		Map<String, Object> values = Empty.hashMap();
		values.put("age", (byte) 30);
		values.put("floor", (short) 4);
		values.put("vip", false);
		values.put("views", 5000000000L);
		values.put("name", "Anna");
		Assert.assertTrue(e.evaluate(values));
		// With views at 7 and vip still false, the parenthesised "or" fails, and so does the whole
		// "and".
		values.put("views", 7L);
		Assert.assertFalse(e.evaluate(values));
		values.put("vip", true);
		Assert.assertTrue(e.evaluate(values));
		// a value the map lacks is missing: no comparison holds
		values.remove("age");
		Assert.assertFalse(e.evaluate(values));
		Assert.assertTrue(ExpressionParser.parse("age missing and since missing", FIELDS).evaluate(values));
	}

	@Test
	public void testRefused() {
		// 300 does not fit INT8 (-128 to 127); the other three name an unknown field or give a
		// literal of the wrong type.
		for (String bad : new String[] { "age = 300", "nope = 1", "views > 'many'", "since = 'tomorrow'" }) {
			try {
				ExpressionParser.parse(bad, FIELDS);
				Assert.fail(bad);
			} catch (ParseException expected) {
			}
		}
		try {
			// A script parses but only fails when evaluated.
			ExpressionParser.parse("script('true')", FIELDS).evaluate(Empty.<String, Object>hashMap());
			Assert.fail();
		} catch (NotImplementedException expected) {
		}
	}
}
