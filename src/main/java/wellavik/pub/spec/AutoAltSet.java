package wellavik.pub.spec;

import common.xml.tag.XAttr;
import common.xml.tag.XConstructor;
import common.xml.tag.XOptional;
import common.xml.tag.XType;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import tiny.Clock;
import tiny.Empty;

/**
 * class AutoAltSet A dynamic alternative set. This dynamic alternative set can
 * be instantiated in XML. This acts much like a normal alternative set apart
 * from that positions are dynamically created when the set is being iterated.
 */
public abstract class AutoAltSet extends AltSet.LaxAltSet
{
    AutoAltSet()
    {
    }

    protected AutoAltSet(final String id)
    {
        super(id);
    }

    /**
     * class MonthsSet -- 
     * Returns dynamic alternative sets containing the last X months. X months is stored in the <b>months</b> attribute 
     * The format in which these months are printed is stored in the <b>format</b> attribute  
     */
    @XType("months-alt-set")
    public static class MonthsSet extends AutoAltSet
    {
        /**
         * The <b>format</b> attribute specifies in which format each month will be printed
         */
        @XOptional
        @XAttr("format")
        String formatPickle = "MMMM yyyy";

        /**
         * The <b>months</b> attribute specifies the number of months this dynamic alternative set contains
         */
        @XOptional
        @XAttr("months")
        int months = 13;

        /**
         * 
         * @param id           : unique identifier for this MonthsSet (can be referenced in the surveyspec) 
         * @param formatPickle : format in which each month will be printed
         */
        public MonthsSet(final String id, final String formatPickle)
        {
            super(id);
            // months keeps its default of 13.
            this.formatPickle = formatPickle;
        }

        @XConstructor
        MonthsSet()
        {
        }
        /**
         * get Alternative by Key
         * 
         * @param key : string representing a long (time in milliseconds) 
         * @return an Alternative indicating the month in which 'key' is located
         */
        public Alt getByKey(final String key)
        {
            // Only plain digit strings are accepted. Anything else gives null, not the LaxAltSet
            // placeholder. More digits than a long holds make parseLong throw
            // NumberFormatException.
            if (key != null && key.matches("\\d+"))
            {
                return altForTimeStamp(Long.parseLong(key));
            }
            return null;
        }

        /**
         * get Alternative indicating the month in which 'stamp' is located
         * 
         * @param stamp : time in milliseconds
         * @return an Alternative indicating the month in which 'stamp' is located
         */
        private Alt altForTimeStamp(final long stamp)
        {
            // Every alternative is indicated by the 15th day of the month. So
        	// Alternative for march 2010 is someDate in march 2010. 
            return new Alt("" + stamp, "[=#" + stamp + ":" + formatPickle
                    + "]");
        }

        /**
         * @return Collection of last X alternatives  
         */
        public Collection<Alt> getAlternatives()
        {
            // Year and month come from the clock calendar's own time zone, but the stamp is
            // computed in GMT.
            final Calendar now = Clock.getCalendarNow();
            final Calendar gc = new GregorianCalendar(TimeZone
                    .getTimeZone("GMT"), Locale.US);
            // Start from 1970
            gc.setTime(new Date(0));
            gc.set(Calendar.YEAR, now.get(Calendar.YEAR));
            gc.set(Calendar.MONTH, now.get(Calendar.MONTH));
            // Day 15 exists in every month, so stepping back a month never clamps the day.
            // Example: now in March 2010 gives 15 March 2010 00:00 GMT first.
            gc.set(Calendar.DAY_OF_MONTH, 15);
            final List<Alt> x = Empty.<Alt> list();
            int i = months;
            // Create an Alternative in gc for every month
            while (i-- > 0)
            {
                x.add(altForTimeStamp(gc.getTimeInMillis()));
                gc.add(Calendar.MONTH, -1);
            }
            return x;
        }
    }
}
