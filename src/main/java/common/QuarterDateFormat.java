package common;

import java.text.DateFormatSymbols;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class QuarterDateFormat extends SimpleDateFormat {
    
    private static final long serialVersionUID = -1158895673136730300L;
    
    public static final String QUARTER_FIELD = "@";
    private static final Pattern QUARTER = Pattern.compile(QUARTER_FIELD);

    @Override
    public StringBuffer format(Date date, StringBuffer buffer, 
            FieldPosition position) {
        StringBuffer result = super.format(date, buffer, position);
        // Every "@" in the formatted output is replaced, including one from quoted text. The
        // quarter comes from the calendar that super.format just set to this date.
        if ((result != null) && (result.indexOf(QUARTER_FIELD) >= 0)) {
            result = new StringBuffer(QUARTER.matcher(result).replaceAll(
                    getQuarter()));
        }
        return result;
    }

    // Quarter number 1-4 derived from the zero-based calendar month.
    private String getQuarter() {
        // Maps the zero-based month to its quarter: 0-2 give 1, 3-5 give 2, and 11 gives (11+3)/3
        // = 4.
        return String.valueOf(
                (getCalendar().get(Calendar.MONTH) + 3) / 3);
    }
    
    /**
     * @param pattern
     *            the pattern describing the date and time format
     */
    public QuarterDateFormat(String pattern) {
        super(pattern);
    }

    /**
     * @param pattern
     *            the pattern describing the date and time format
     * @param formatSymbols
     *            the date format symbols to use for formatting
     */
    public QuarterDateFormat(String pattern, DateFormatSymbols formatSymbols) {
        super(pattern, formatSymbols);
    }

    /**
     * @param pattern
     *            the pattern describing the date and time format
     * @param locale
     *            the locale whose date format symbols should be used
     */
    public QuarterDateFormat(String pattern, Locale locale) {
        super(pattern, locale);
    }
}
