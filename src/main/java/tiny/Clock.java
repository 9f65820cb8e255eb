package tiny;

import java.util.Calendar;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/** Current time and date conversions. */
public final class Clock {
	private static final ThreadLocal<Calendar> THREAD_CALENDAR = new ThreadLocal<Calendar>() {
		@Override
		protected Calendar initialValue() {
			return Calendar.getInstance();
		}
	};

	private Clock() {
	}

	public static Date now() {
		return new Date();
	}

	public static Date getTime() {
		return now();
	}

	public static Calendar getCalendarNow() {
		return Calendar.getInstance();
	}

	/** @return this thread's own Calendar, with all fields cleared */
	public static Calendar getThreadLocalCalendarClear() {
		Calendar c = THREAD_CALENDAR.get();
		c.clear();
		return c;
	}

	public static Date addDays(Date d, int days) {
		return new DateTime(d).plusDays(days).toDate();
	}

	public static DateTime toDateTime(Date d) {
		return d == null ? null : new DateTime(d);
	}

	public static Date toDate(DateTime dt) {
		return dt == null ? null : dt.toDate();
	}

	/** @return true if more than the duration has passed since startNanos (a System.nanoTime() value) */
	public static boolean exceedsDuration(Duration duration, long startNanos) {
		return System.nanoTime() - startNanos > duration.getMillis() * 1000000L;
	}
}
