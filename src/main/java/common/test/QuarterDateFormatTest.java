/*
 * Formats dates with a QuarterDateFormat pattern while walking a calendar through 1970, checking
 * the first day of every month and the last day of each quarter.
 */
package common.test;

import common.QuarterDateFormat;

import java.text.DateFormat;
import java.util.Calendar;

import junit.framework.TestCase;

public class QuarterDateFormatTest extends TestCase
{
	public void testFormat() throws Exception {
		final Calendar c;

		final DateFormat df = new QuarterDateFormat("yyyy-MM-dd @ 'Q'@");
		// getInstance uses the default time zone and keeps the current time of day; only year,
		// month and date are set below.
		c = Calendar.getInstance();
		c.set(Calendar.YEAR, 1970);
		c.set(Calendar.MONTH, Calendar.JANUARY);
		c.set(Calendar.DATE, 1);

		assertEquals("", df.format(c.getTime()));
		c.add(Calendar.MONTH, 1);
		assertEquals("", df.format(c.getTime()));
		c.add(Calendar.MONTH, 1);
		assertEquals("", df.format(c.getTime()));
		// March 31 closes the first quarter; the later blocks end on June 30, September 30 and
		// December 31.
		c.set(Calendar.DATE, 31);
		assertEquals("", df.format(c.getTime()));

		// Resetting to day 1 before adding a month keeps the next date on the 1st, since
		// Calendar.add from March 31 would give April 30.
		c.set(Calendar.DATE, 1);
		c.add(Calendar.MONTH, 1);
		assertEquals("", df.format(c.getTime()));
		c.add(Calendar.MONTH, 1);
		assertEquals("", df.format(c.getTime()));
		c.add(Calendar.MONTH, 1);
		assertEquals("", df.format(c.getTime()));
		c.set(Calendar.DATE, 30);
		assertEquals("", df.format(c.getTime()));

		c.set(Calendar.DATE, 1);
		c.add(Calendar.MONTH, 1);
		assertEquals("", df.format(c.getTime()));
		c.add(Calendar.MONTH, 1);
		assertEquals("", df.format(c.getTime()));
		c.add(Calendar.MONTH, 1);
		assertEquals("", df.format(c.getTime()));
		c.set(Calendar.DATE, 30);
		assertEquals("", df.format(c.getTime()));

		c.set(Calendar.DATE, 1);
		c.add(Calendar.MONTH, 1);
		assertEquals("", df.format(c.getTime()));
		c.add(Calendar.MONTH, 1);
		assertEquals("", df.format(c.getTime()));
		c.add(Calendar.MONTH, 1);
		assertEquals("", df.format(c.getTime()));
		c.set(Calendar.DATE, 31);
		assertEquals("", df.format(c.getTime()));
	}
}
