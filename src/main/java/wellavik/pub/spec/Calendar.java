/*
 * Provides a date entry piece backed by a DateField. It renders a text box in the translated date
 * format, plus fallback year-month and day select lists, and reads whichever the browser
 * submitted. handleInput tries the fallback selects first and parses the text box only when they
 * are absent. Any input error is stored as a validation message in the context arguments, under a
 * tag built from the form field name. customValidate reports that stored message first, then
 * applies the optional not-in-the-future rule, while renderInstance passes the current value in
 * display, canonical and month forms and builds the option lists.
 */
package wellavik.pub.spec;

import common.TypedMap;
import common.caching.ConcurrentLruCache;
import common.xml.tag.XConstructor;
import common.xml.tag.XType;

import org.joda.time.DateTimeZone;
import org.joda.time.YearMonth;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

import wellavik.i18n.WellavikI18N;
import wellavik.pub.cond.Conditions;
import wellavik.pub.ctx.ContextWithArgs;
import wellavik.pub.ctx.InputContext;
import wellavik.pub.ctx.RenderContext;
import wellavik.pub.ctx.Template;

import tiny.Clock;
import tiny.Format;

/** A textbox field that accepts a date (which can include a time)
 can be entered and the format is checked. */
@XType("calendar")
public class Calendar extends PieceWithField<DateField> {

    private static final String NOT_IN_THE_FUTURE_PARAM = "notInTheFuture";

    /**
     * Non-lenient parsers are cached per pattern string, so text such as month 13 is rejected
     * instead of rolling into the next year. Each SimpleDateFormat is wrapped for synchronized use
     * because the cached instances are shared across threads.
     */
    private static final ConcurrentLruCache<String, Format.SynchronizedDateFormatter> DATE_FORMATS =
        new ConcurrentLruCache<String, Format.SynchronizedDateFormatter>("WellavikCalendarDateFormats") {
            @Override
            public Format.SynchronizedDateFormatter loadValueForKey( String format) {
                SimpleDateFormat sdf = new SimpleDateFormat( format);
                sdf.setLenient( false);
                return Format.synchronizedDateFormatter( sdf);
            }
        };

    /** Date Format used in the yui calendar */
    private static final Format.SynchronizedDateFormatter YUI_DATEFORMAT;
    /**
     * Month-only form of the canonical date, passed as the month the client calendar opens on.
     */
    private static final Format.SynchronizedDateFormatter YUI_DATEFORMAT_PAGE;
    static {
        YUI_DATEFORMAT = getDateFormat("MM/dd/yyyy");
        YUI_DATEFORMAT_PAGE = getDateFormat("MM/yyyy");
    }

    private static final String PREFIX = "cal_";

    @Override
    public String getFormFieldName() {
        return PREFIX + field.id;
    }

    public String getFormFieldNameYearMonth() {
        return getFormFieldName() + "YearMonth";
    }

    public String getFormFieldNameDay() {
        return getFormFieldName() + "Day";
    }

    @XConstructor
    Calendar() {
    }

    /**
     * A required calendar gets a presence validation on the same field it edits.
     */
    public Calendar( DateField value, String caption, boolean required) {
        this.field = value;
        this.caption = caption;
        if(required) {
            this.setValidation( Conditions.present( value));
        }
    }

    @Override
    public void handleInput( InputContext ic) {
        // If the javascript calendar did not work (not enabled), need to have a backup
        if(handleInputFallback( ic)) return;


        String str = ic.getString( this.getFormFieldName());
        // Empty or missing text leaves the stored value untouched.
        if( StringUtils.isNotEmpty( str)) {
            Date date = null;
            try {
                Format.DateFormatter df = Calendar.getDateFormat( ic.getTranslationFor( WellavikText.CAL_DATE_FORMAT));
                // The pattern comes from the active translation, so the accepted format follows
                // the respondent's language.
                date = df.parse( str);
            } catch( ParseException ex) {
                ic.getArguments().put( getValidationMessageTag(), WellavikText.CAL_INCORRECT_FORMAT);
            }
            // After a parse failure, date is still null, so the stored value is cleared and the
            // message stored above explains why.
            ic.getBox(field).set( date);
        }
    }

    private static Format.SynchronizedDateFormatter getDateFormat( String format) {
        return DATE_FORMATS.find(format);
    }

    @Override
    public Object renderInstance(RenderContext ctx) {
        if(!getCondition().trueFor( ctx)) return ctx.nothing();

        Template st = ctx.makeBlock("calendar");

        showValidation( ctx, st, field);

        if( caption != null) {
            st.setTextAttribute( "caption", caption, ctx);
        }

        st.setAttribute( "formkey", getFormFieldName());
        // The "today" attribute holds the current instant plus one day in MM/dd/yyyy, the same
        // bound customValidate uses.
        st.setAttribute( "today", YUI_DATEFORMAT.format( Clock.addDays( Clock.now(), 1)));
        st.setAttribute( NOT_IN_THE_FUTURE_PARAM, !this.enableInTheFuture());

        final Date value = field.valueIn(ctx);
        if( value != null) {
            String strVal = ctx.getString( this.getFormFieldName());
            String canVal = "";
            String month = "";
            // The display text uses the translated pattern, matching what handleInput parses.
            strVal = field.unparseValue( value, getDateFormat( ctx.getTranslationFor( WellavikText.CAL_DATE_FORMAT)));

            month = YUI_DATEFORMAT_PAGE.format( value);
            // Canonical MM/dd/yyyy form, independent of language.
            canVal = YUI_DATEFORMAT.format( value);

            st.setAttribute( "value", strVal);
            st.setAttribute( "valueMonth", month);
            st.setAttribute( "valueCanonical", canVal);
        }

        // let survey page know there is a calendar on the page
        ctx.setTopLevel( "calendarPresent", true);

        // Fallback selects are rendered even when the value is null; in that case they show the
        // raw submitted choices.
        renderFallback( ctx, st, value);

        return st;
    }

    @Override
    protected boolean customValidate(ContextWithArgs ctx) {
        // display format checked first
        if(this.getValidationMessage( ctx) != null)
            return false;

        final Date d = field.valueIn(ctx);
        // This rule applies only when a value exists and the notInTheFuture parameter is set. A
        // value less than one day after the current instant still passes.
        if( d != null && !enableInTheFuture()) {
            boolean v = d.before( Clock.addDays( Clock.now(), 1));
            if( !v) {
                // Stored under the same tag that getValidationMessage reads.
                ctx.getArguments().put( getValidationMessageTag(), WellavikText.CAL_NOT_IN_THE_FUTURE);
            }
            return v;
        }

        return true;
    }

    private boolean enableInTheFuture() {
        // Any value of the presentation parameter, even false, disables future dates; only its
        // absence allows them.
        if( this.getPresentationParam( NOT_IN_THE_FUTURE_PARAM) == null) {
            return true;
        }

        return false;
    }

    @Override
    protected WellavikText getValidationMessage(ContextWithArgs ctx) {
        return ctx.getArguments().get( getValidationMessageTag());
    }

    /**
     * Tags are built from the form field name; for example, field id "start" gives the key
     * "cal_startValidation".
     */
    private TypedMap.TypeTag<WellavikText> getValidationMessageTag() {
        return TypedMap.tag( getFormFieldName() + "Validation");
    }

    /**
     * The fallback tags keep the raw submitted select values, so a failed or partial choice can be
     * shown again on render.
     */
    private TypedMap.TypeTag<String> getFallbackMonthYearTag() {
        return TypedMap.tag( getFormFieldNameYearMonth());
    }

    private TypedMap.TypeTag<String> getFallbackDayTag() {
        return TypedMap.tag( getFormFieldNameDay());
    }

    /**
     * yyyyMMdd parses the concatenation of the year-month select (yyyyMM) and the day select (dd).
     */
    private final static DateTimeFormatter FALLBACK_DATE_FORMAT = DateTimeFormat.forPattern("yyyyMMdd");
    private final static DateTimeFormatter FALLBACK_YEAR_MONTH_VALUE_FORMAT = DateTimeFormat.forPattern("yyyyMM");
    private final static DateTimeFormatter FALLBACK_DAY_VALUE_FORMAT = DateTimeFormat.forPattern("dd");
    private final static DateTimeFormatter FALLBACK_YEAR_MONTH_CAPTION_FORMAT = DateTimeFormat.forPattern("MMM yyyy");
    /**
     * Number of months offered on each side of the current month.
     */
    private static final int MONTH_LIMIT = 18;

    private boolean handleInputFallback(InputContext ic) {
        String yearMonth = ic.getString( getFormFieldNameYearMonth());
        String day = ic.getString( getFormFieldNameDay());
        // A non-null yearMonth means the fallback form was submitted; blank values still count.
        if(yearMonth != null) {
            ic.getArguments().put( getFallbackMonthYearTag(), yearMonth);
            ic.getArguments().put( getFallbackDayTag(), day);
            if(!StringUtils.isBlank( day) && !StringUtils.isBlank( yearMonth)) {
                try {
                    // Joda rejects impossible combinations: a February year-month with day "30"
                    // makes parseDateTime throw IllegalArgumentException, and the stored value is
                    // left as it was.
                    Date date = FALLBACK_DATE_FORMAT.parseDateTime( yearMonth + day).toDate();
                    ic.getBox(field).set( date);
                } catch(IllegalArgumentException e) {
                    ic.getArguments().put( getValidationMessageTag(), WellavikText.CAL_WRONG_MONTH_DAY_COMBINATION);
                }
            } else {
                // If exactly one of the two selects is filled, a missing-day or missing-month
                // message is stored. If both are blank, no message is stored. Either way the
                // stored value is cleared.
                if(StringUtils.isBlank( day) != StringUtils.isBlank( yearMonth)) {
                    ic.getArguments().put( getValidationMessageTag(), StringUtils.isBlank( day) ? WellavikText.CAL_MISSING_DAY : WellavikText.CAL_MISSING_MONTH);
                }
                ic.getBox(field).clear();
            }
            return true;
        }
        return false;
    }

    private void renderFallback(RenderContext ctx, Template st, Date value) {
        st.setAttribute("formkeyYearMonth", getFormFieldNameYearMonth());
        st.setAttribute("formkeyDay", getFormFieldNameDay());

        // With no stored value, the raw choices kept by handleInputFallback are reselected.
        String monthYearSelected = value == null
            ? ctx.getArguments().get( getFallbackMonthYearTag())
            : FALLBACK_YEAR_MONTH_VALUE_FORMAT.print( value.getTime());
        String daySelected = value == null
            ? ctx.getArguments().get( getFallbackDayTag())
            : FALLBACK_DAY_VALUE_FORMAT.print( value.getTime());

        Locale locale = WellavikI18N.getLocale( ctx);
        // The current month is taken at a fixed UTC+12 offset, not the server zone, so near a
        // month boundary it may already be the next month.
        final YearMonth curMonth = YearMonth.now( DateTimeZone.forOffsetHours( 12));
        final YearMonth minMonth = curMonth.minusMonths(MONTH_LIMIT);
        boolean chooseDateSelected = false;

        // Future months run from next month to MONTH_LIMIT months ahead, are listed newest first,
        // and come before the placeholder.
        if(enableInTheFuture()) {
            YearMonth maxMonth = curMonth.plusMonths(MONTH_LIMIT);
            generateMonthOptions(st, curMonth.plusMonths( 1), maxMonth, locale, monthYearSelected);
            // The placeholder is active only when future dates are allowed and the selection lies
            // outside the whole offered range. With future dates disabled, it is never active.
            chooseDateSelected = !isMonthSelected( minMonth, maxMonth, monthYearSelected);
        }
        // The placeholder option has an empty key and a day limit of 31.
        st.setAttributes( "yearMonthOptions.{key,name,active,limit}", "", ctx.getTranslationFor( WellavikText.CAL_MONTH_LBL), chooseDateSelected, 31);
        // Past months run from the current month back MONTH_LIMIT months, inclusive: 19 options,
        // or 37 month options in all when future months are added.
        generateMonthOptions(st, minMonth, curMonth, locale, monthYearSelected);

        st.setAttributes( "dayOptions.{key,name,active}", "", ctx.getTranslationFor( WellavikText.CAL_DAY_LBL), false);
        // Day keys are two-digit ("07") to match the dd part of the fallback format, while the
        // shown names are unpadded ("7").
        for(int i = 1; i <= 31; i++) {
            String optValue = String.format( "%02d", i);
            st.setAttributes( "dayOptions.{key,name,active}", optValue, Integer.toString( i), optValue.equals( daySelected));
        }
    }

    /**
     * Linear scan over the inclusive range, comparing yyyyMM texts; a blank selection counts as
     * not selected.
     */
    private boolean isMonthSelected(YearMonth from, YearMonth to, String selectedMonth) {
        if(StringUtils.isBlank( selectedMonth)) return false;
        for(YearMonth month = from; !month.isAfter( to); month = month.plusMonths( 1)) {
            if(FALLBACK_YEAR_MONTH_VALUE_FORMAT.print( month).equals( selectedMonth)) {
                return true;
            }
        }
        return false;
    }

    private void generateMonthOptions(Template st, YearMonth from, YearMonth to, Locale locale, String selectedVal) {
        // Walks backwards from to down to from, both inclusive, so the newest months come first.
        for(YearMonth month = to; !month.isBefore( from); month = month.minusMonths( 1)) {
            String optValue = FALLBACK_YEAR_MONTH_VALUE_FORMAT.print( month);
            String optCaption = FALLBACK_YEAR_MONTH_CAPTION_FORMAT.withLocale( locale).print( month);
            boolean selected = optValue.equals( selectedVal);
            // Length of that month, e.g. 29 for a leap-year February, passed as the option's
            // limit.
            int maxDays = month.toInterval().getStart().dayOfMonth().getMaximumValue();
            st.setAttributes( "yearMonthOptions.{key,name,active,limit}", optValue, optCaption, selected, maxDays);
        }
    }
}
