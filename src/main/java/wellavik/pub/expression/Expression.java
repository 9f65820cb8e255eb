package wellavik.pub.expression;

import java.util.Map;

/**
 * This is the public interface of the Expression language.
 * <p/>
 * An expression is evaluated against a map of field values, as produced by {@link ExpressionParser}.
 */
public interface Expression {
	/**
	 * Values are keyed by field name, matching the FieldDefinition names given to
	 * ExpressionParser.parse.
	 */
	boolean evaluate(Map<String, Object> values);
}
