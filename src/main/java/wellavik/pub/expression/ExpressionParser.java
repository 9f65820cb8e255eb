/*
 * Turns an expression string into an Expression over a plain map of values by reusing the
 * condition language. Each field definition becomes a Field keyed by its name, and the condition
 * parser resolves field references through an adapter over that map. The returned Expression reads
 * each field straight from the map it is evaluated with, so only conditions that read boxes work;
 * script, regex-match and field lookup calls throw.
 */
package wellavik.pub.expression;

import com.google.common.collect.Maps;

import common.Common;
import common.parse.ParseException;
import common.xml.XContext;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.SAXException;

import wellavik.pub.cond.Condition;
import wellavik.pub.cond.ConditionParser;
import wellavik.pub.ctx.Box;
import wellavik.pub.ctx.Context;
import wellavik.pub.spec.AbstractField;
import wellavik.pub.spec.BoolField;
import wellavik.pub.spec.DateField;
import wellavik.pub.spec.Field;
import wellavik.pub.spec.IntField;
import wellavik.pub.spec.StringField;

import tiny.exception.NotImplementedException;

public class ExpressionParser {
	/**
	 * Maps each FieldType to a Field; the default is reached only by an enum value that has no
	 * case here.
	 */
	private static Field<?> toField(FieldDefinition def) {
		String name = def.getName();

		switch (def.getType()) {
			case INT8:
				return new ByteField(name);
			case INT16:
				return new ShortField(name);
			case INT32:
				return new IntField(name);
			case INT64:
				return new LongField(name);
			case DATE:
				return new DateField(name);
			case BOOL:
				return new BoolField(name);
			case STRING:
				return new StringField(name);
			default: {
				throw new IllegalArgumentException(
					"Field type " + def.getType() + " not supported yet, " + "for field " + def.getName());
			}
		}
	}

	public static Expression parse(String expression, List<FieldDefinition> availableFields) throws ParseException {
		Map<String, Field<?>> fields = Maps.newHashMap();

		for (FieldDefinition def : availableFields) {
			// A duplicate name keeps the last definition.
			fields.put(def.getName(), toField(def));
		}

		// The condition is parsed once; the adapter returns null for names missing from the field
		// list.
		final Condition condition = ConditionParser.parse(expression, new XContextAdapter(fields));
		return new Expression() {
			// Holds the map from the latest evaluate call, which the boxes below read.
			Map<String, ?> values;

			private final Context valuesCtx = new Context() {

				@Override
				public <X> Box<X> getBox(final Stored<X> x) {
					return new Box.ReadBox<X>() {
						@Override
						public X getOr(X y) {
							// Returns the map's entry for the field key, or null when absent; the
							// default argument is ignored and the cast is unchecked, so a
							// wrong-typed value fails only where it is used.
							return Common.uncheckedCast(values.get(x.getKey()));
						}
					};
				}

				@Override
				public Object runScript(String script) {
					throw new NotImplementedException("No SCRIPT support for now");
				}

				@Override
				public boolean matchesRegex(Pattern pattern) {
					throw new NotImplementedException("No MATCHES support. You can use ~ for regex matching.");
				}

				@Override
				public Field<?> getField(String fieldKey) {
					throw new NotImplementedException("getField is not available");
				}
			};

			@Override
			public boolean evaluate(Map<String, Object> values) {
				// Must be set before trueFor, since every box reads this field.
				this.values = values;
				return condition.trueFor(valuesCtx);
			}
		};
	}

	static class XContextAdapter extends XContext.XContextBase {
		private final Map<String, Field<?>> fields;

		XContextAdapter(Map<String, Field<?>> fields) {
			this.fields = fields;
		}

		@Override
		public String getKey(Object obj, Class<?> type) throws SAXException {
			assert type == Field.class;
			return ((Field<?>) obj).getKey();
		}

		@Override
		public Object getObject(String id, Class<?> type) throws SAXException {
			assert type == Field.class;
			return fields.get(id);
		}
	}

	/**
	 * Number field for the extra integer widths; blank text reads as null, and the numeric type is
	 * kept for getFieldType.
	 */
	private static abstract class NumField<X extends Number> extends AbstractField<X> {
		private final String id;
		private final Class<X> numType;

		public NumField(String id, Class<X> numType) {
			this.id = id;
			this.numType = numType;
		}

		@Override
		public X valueIn(Context context) {
			// Within an Expression the context's box reads straight from the evaluated map.
			return Common.uncheckedCast(context.getBox(this).getOr(null));
		}

		@Override
		public String unparseValue(X x) {
			// Null writes as an empty string, which parseValue turns back into null.
			if (x == null) {
				return "";
			} else {
				return String.valueOf(x);
			}
		}

		@Override
		public Class<X> getFieldType() {
			return numType;
		}

		@Override
		public String getKey() {
			return id;
		}

		@Override
		public X parseValue(String valueStr) {
			if (StringUtils.isBlank(valueStr)) {
				return null;
			}
			try {
				return parseNumber(valueStr);
			} catch (NumberFormatException e) {
				// NumberFormatException, including out-of-range text such as "300" for a byte,
				// becomes ParseException.
				throw new ParseException("invalid integer value " + valueStr);
			}
		}

		protected abstract X parseNumber(String text);

		@Override
		public boolean equals(Object o) {
			// Equal only for the same concrete class and id, so a ByteField and a LongField with
			// one name differ; hashCode uses the id alone.
			if (o != null && getClass().equals(o.getClass()) && ((NumField<?>) o).id.equals(id)) {
				return true;
			}
			return false;
		}

		@Override
		public int hashCode() {
			return id.hashCode();
		}

		@Override
		public String toString() {
			return getKey() + "(" + getClass().getSimpleName() + ")";
		}

	}

	private static class ByteField extends NumField<Byte> {
		public ByteField(String id) {
			super(id, Byte.class);
		}

		@Override
		protected Byte parseNumber(String text) {
			return Byte.valueOf(text);
		}
	}

	private static class ShortField extends NumField<Short> {
		public ShortField(String id) {
			super(id, Short.class);
		}

		@Override
		protected Short parseNumber(String text) {
			return Short.valueOf(text);
		}
	}

	private static class LongField extends NumField<Long> {
		public LongField(String id) {
			super(id, Long.class);
		}

		@Override
		protected Long parseNumber(String text) {
			return Long.valueOf(text);
		}
	}

}
