/*
 * A date-valued field identified by its id: it reads its value from a context box and converts
 * between Date and text in several fixed formats.
 */
package wellavik.pub.spec;

import common.Common;
import common.parse.ParseException;
import common.xml.tag.XAttr;
import common.xml.tag.XType;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import wellavik.pub.ctx.Context;

import tiny.Format;

/** Field that checks if the value contains a well-formed date */
@XType("datefield")
public class DateField extends AbstractField<Date> {

    public static final Format.SynchronizedDateFormatter RFCDATE = Format.simpleDateFormatter( "yyyy-MM-dd'T'HH:mm:ssZ");
    /**
     * Order matters: parseValue returns the result of the first formatter that accepts the text.
     */
    public static final List<Format.SynchronizedDateFormatter> PARSE_FORMATS = Arrays.asList( RFCDATE, Common.ISO_DATETIME_FORMAT, Common.ISO_DATE_FORMAT);

    @XAttr("id")
    String id = null;

    DateField() {
        // default constructor for XML binding
    }

    public DateField(String id) {
        this.id = id;
    }

    public String getKey() {
        return id;
    }

    @Override
    public String toString() {
        return getKey() + "(date)";
    }

    /**
     * Blank text means no value. Otherwise the RFC style, then ISO date-time, then ISO date are
     * tried, and a common ParseException is thrown only when all fail.
     */
    public Date parseValue(String s) throws ParseException {
        if( StringUtils.isBlank( s)) return null;

        // try all alternative parse formats
        for( Format.SynchronizedDateFormatter formatter: PARSE_FORMATS) {
            try {
                return formatter.parse( s);
            } catch( java.text.ParseException e) {
                /* ok, just try next */
            }
        }
        throw new ParseException("Invalid date " + s);
    }

    public Date valueIn(Context x) {
        return x.getBox(this).getOr(null);
    }

    public String unparseValue(Date x) {
        return unparseValue( x, RFCDATE);
    }

    public String unparseValue(Date x, Format.DateFormatter df) {
        // A null date unparses to null rather than reaching the formatter.
        return ( x == null ) ? null : df.format( x );
    }

    @Override
    public Class<Date> getFieldType() {
        return Date.class;
    }

    @Override
    public boolean equals( Object obj) {
        // Equality and hash depend only on id, so two DateFields with the same id are
        // interchangeable as map keys.
        if( obj instanceof DateField && ((DateField) obj).id.equals( this.id)) return true;

        return false;
    }

    @Override
    public int hashCode() {
        return id.hashCode() + 42;
    }
}
