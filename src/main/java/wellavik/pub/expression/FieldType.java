package wellavik.pub.expression;

/**
 * Value types a field definition can declare for expression parsing.
 */
public enum FieldType {
	INT8,
	INT16,
	INT32,
	INT64,
	
	DATE,
	BOOL,

	STRING
}
