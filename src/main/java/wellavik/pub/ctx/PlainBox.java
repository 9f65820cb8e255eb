/*
 * Holds one field value as its unparsed string and converts through the field on every read and
 * write, so the box maps to and from XML as a "value" element with field and value attributes.
 * Reads, writes and clears are synchronized on the box, and a stored string that no longer parses
 * yields the caller's default. Empty boxes are skipped on XML write and, for e_ or c_ keys, give
 * way to a duplicate.
 */
package wellavik.pub.ctx;

import com.google.common.base.Predicate;

import common.Common;
import common.xml.tag.XAttr;
import common.xml.tag.XCallback;
import common.xml.tag.XConstructor;
import common.xml.tag.XOptional;
import common.xml.tag.XType;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.logging.Log;
import org.xml.sax.SAXException;

import wellavik.pub.spec.Field;

import tiny.Compare;

@XType(value = "value")
public class PlainBox<X> implements Box<X>, XCallback.MapHack, XCallback.BeforeWrite {

	private static final Log LOG = Common.getLog();

	@XAttr("field")
	Field<X> field;
	@XAttr("value")
	@XOptional
	String value;

	@XConstructor
	PlainBox() {
	}

	public PlainBox(Field<X> field) {
		this.field = field;
	}

	@Override
	public synchronized void clear() {
		value = null;
	}

	@Override
	public synchronized X getOr(X defaultValue) {
		if (value != null) {
			try {
				return field.parseValue(value);
			} catch (RuntimeException se) {
				LOG.warn("Already stored " + field + " value unparsable: ", se);
			}
		}
		return defaultValue;
	}

	/**
	 * Unlike getOr, this lets whatever parseValue throws for the stored string propagate.
	 */
	public void validate() {
		field.parseValue(value);
	}

	/**
	 * sets the value in the box
	 * @param x value
	 * @return true if the set value is different than the one previously stored.
	 */
	@Override
	public synchronized boolean set(X x) {
		String old = value;
		value = field.unparseValue(x);
		// Compares string forms, so two values that unparse to the same text count as unchanged.
		return !Compare.equals(old, value);
	}

	public synchronized boolean isSet() {
		return value != null;
	}

	@Override
	public synchronized String toString() {
		return value == null ? "<empty box>" : "<" + value + ">";
	}

	@Override
	public Object xMapHack(Object other) throws SAXException {
		// for keys like e_... or c_..., an empty box gives way to the other one
		if (field.getKey().matches("[ec]_.+")) {
			if (value == null) {
				return other;
			} else if (other instanceof PlainBox && ((PlainBox<?>) other).value == null) {
				return this;
			}
		}
		// Any other collision, including two boxes that both hold values, cannot be merged.
		throw new SAXException("Unresolvable");
	}

	@Override
	public boolean xBeforeWrite() throws SAXException {
		return value != null;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		if (obj.getClass() != getClass()) {
			return false;
		}
		PlainBox<?> rhs = Common.uncheckedCast(obj);
		return new EqualsBuilder().append(field.getKey(), rhs.field.getKey()).
				append(getOr(null), rhs.getOr(null)).isEquals();
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder(19, 31).
				append(field.getKey()).
				append(value).
				toHashCode();
	}

	public static final Predicate<PlainBox<?>> NON_NULL_BOXES = new Predicate<PlainBox<?>>() {
		@Override
		public boolean apply(PlainBox<?> box) {
			// Requires both a stored string and one that parses to a non-null value.
			return box.value != null && box.getOr(null) != null;
		}
	};
}
