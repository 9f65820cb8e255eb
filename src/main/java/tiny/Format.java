package tiny;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/** Formatting of dates, durations and sizes. */
public final class Format {
	public static final DateTimeFormatter DATE_HOUR_MINUTE_SECOND_FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
	public static final DateTimeFormatter DATE_HOUR_MINUTE_SECOND_MS_FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSS");

	/** One decimal: 0.6 gives "60.0%" (not thread-safe, as any DecimalFormat) */
	public static final DecimalFormat DF_PERCENT = new DecimalFormat("0.0%");

	private static final TimeUnit[] UNITS = { TimeUnit.DAYS, TimeUnit.HOURS, TimeUnit.MINUTES, TimeUnit.SECONDS,
			TimeUnit.MILLISECONDS, TimeUnit.MICROSECONDS, TimeUnit.NANOSECONDS };
	private static final String[] UNIT_ABBREVIATIONS = { "d", "h", "m", "s", "ms", "us", "ns" };
	private static final String[] SI_PREFIXES = { "", "K", "M", "G", "T", "P", "E" };

	private Format() {
	}

	public interface DateFormatter {
		String format(Date d);

		Date parse(String s) throws ParseException;
	}

	/** A DateFormat that may be shared between threads */
	public static final class SynchronizedDateFormatter implements DateFormatter {
		private final DateFormat df;

		private SynchronizedDateFormatter(DateFormat df) {
			this.df = df;
		}

		@Override
		public synchronized String format(Date d) {
			return df.format(d);
		}

		@Override
		public synchronized Date parse(String s) throws ParseException {
			return df.parse(s);
		}
	}

	/** @throws IllegalArgumentException for an invalid pattern */
	public static SynchronizedDateFormatter simpleDateFormatter(String pattern) {
		return synchronizedDateFormatter(new SimpleDateFormat(pattern));
	}

	/** The formatter uses (and synchronizes on) the given DateFormat; do not use it elsewhere. */
	public static SynchronizedDateFormatter synchronizedDateFormatter(DateFormat df) {
		return new SynchronizedDateFormatter(df);
	}

	/** For use by one thread only. @throws IllegalArgumentException for an invalid pattern */
	public static DateFormatter simpleDateFormatterUnsync(String pattern) {
		final SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		return new DateFormatter() {
			@Override
			public String format(Date d) {
				return sdf.format(d);
			}

			@Override
			public Date parse(String s) throws ParseException {
				return sdf.parse(s);
			}
		};
	}

	public static String format(DateFormatter df, Date d) {
		return df.format(d);
	}

	/** Bytes with a base 1024 prefix and at most one decimal, no space: 62914560 gives "60MB" */
	public static String toSiBytes(long bytes) {
		double v = bytes;
		int i = 0;
		while (Math.abs(v) >= 1024 && i < SI_PREFIXES.length - 1) {
			v /= 1024;
			i++;
		}
		return new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(v) + SI_PREFIXES[i] + "B";
	}

	/**
	 * The length in days, hours, ... down to the resolution, leaving out zero parts:
	 * "37 days 15 hours 26 minutes", or abbreviated "37d 15h 26m"; "0 seconds" when nothing is left.
	 */
	public static String formatTimeLength(long length, TimeUnit unit, TimeUnit resolution, boolean abbreviated) {
		long rest = resolution.convert(length, unit);
		StringBuilder sb = Empty.sb();
		for (int i = 0; i < UNITS.length && UNITS[i].compareTo(resolution) >= 0; i++) {
			long perUnit = resolution.convert(1, UNITS[i]);
			long n = rest / perUnit;
			rest %= perUnit;
			if (n != 0 || (sb.length() == 0 && UNITS[i] == resolution)) {
				if (sb.length() > 0) sb.append(' ');
				sb.append(n).append(abbreviated ? UNIT_ABBREVIATIONS[i] : " " + unitName(UNITS[i], n));
			}
		}
		return sb.toString();
	}

	private static String unitName(TimeUnit unit, long n) {
		String name = unit.name().toLowerCase(Locale.ROOT);
		return n == 1 ? name.substring(0, name.length() - 1) : name;
	}

	/** Full length down to the given unit, e.g. "2 days 3 hours 4 minutes 5 seconds" */
	public static String formatPretty(long length, TimeUnit unit) {
		return formatTimeLength(length, unit, unit, false);
	}

	/** In the largest of s, ms, us, ns that gives at least 1, with two decimals: "1.50 ms", "17 ns" */
	public static String formatPrettyButShort(long length, TimeUnit unit) {
		long ns = unit.toNanos(length);
		if (Math.abs(ns) < 1000) return ns + " ns";
		int i = UNITS.length - 1;
		double v = ns;
		while (Math.abs(v) >= 1000 && UNITS[i] != TimeUnit.SECONDS) {
			v /= 1000;
			i--;
		}
		return String.format(Locale.ROOT, "%.2f %s", v, UNIT_ABBREVIATIONS[i]);
	}

	public static String formatPrettyButShortNs(long nanos) {
		return formatPrettyButShort(nanos, TimeUnit.NANOSECONDS);
	}

	/** @param elapsedNanos an elapsed time in nanoseconds (as ExecutionPipeline passes it) */
	public static String formatElapsedMsPretty(long elapsedNanos) {
		return formatPrettyButShortNs(elapsedNanos);
	}
}
