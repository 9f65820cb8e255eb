package common.test;

import common.Common;

import org.joda.time.Duration;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;

import tiny.Compare;

/**
 * Polling loop for waiting on arbitrary conditions.
 *
 * <p> Concept is to use this class inside a loop, and then stop the loop
 * with either stop(), stopIf() or stopUnless() calls. If it never stops,
 * hasNext() throws an AssertionError once the total time has passed,
 * failing the test then and there.
 *
 * <p> If there is no need to throw an error on a failed poll, call "noRequired()";
 * the loop then simply ends when the time is up.
 *
 * <p> You can also "notice" to log a message via LOG regarding the state of the poll loop;
 * a message is only logged when it differs from the previous one.
 */
public class Poll implements Iterable<Poll>, Iterator<Poll> {

	private final static Log LOG = Common.getLog();

	private final long step;
	// runtime limits
	private final long end;
	private final long start;
	// termination controls
	private boolean stop = false;
	private boolean required = true;
	private boolean first = true;

	private Object previous;

	private String asBefore;

	private Poll(final long step_, final long total_, final TimeUnit unit) {
		if (step_ > total_) {
			throw new IllegalStateException("Poll timed out");
		}
		start = System.nanoTime();
		step = unit.toNanos(step_);
		end = start + unit.toNanos(total_);
	}

	public static Poll loop(final long step, final long total) {
		LOG.debug("Polling in " + Common.myCaller());
		return new Poll(step, total, TimeUnit.MILLISECONDS);
	}

	public static Poll loop(final Duration step, final Duration total) {
		return loop(step.getMillis(), total.getMillis(), TimeUnit.MILLISECONDS);
	}

	public static Poll loop(final long step, final long total, final TimeUnit unit) {
		LOG.debug("Polling in " + Common.myCaller());
		return new Poll(step, total, unit);
	}

	/**
	 * Cause this poll to not be marked required: a timeout ends the loop without an error.
	 */
	public Poll noRequired() {
		required = false;
		return this;
	}

	public void stopIf(final boolean guard) {
		if (guard) stop();
	}

	public void stopUnless(final boolean guard) {
		if (!guard) stop();
	}

	public <X> void stopIfEq(final X wanted, final X current) {
		notice("Waiting for " + wanted + ", got " + current);
		previous = current;
		stopIf(Compare.equals(wanted, current));
	}

	public void stop() {
		stop = true;
		LOG.debug("Poll succeeded in " + (1e-9 * (System.nanoTime() - start)) + " secs");
	}

	@Override
	public Iterator<Poll> iterator() {
		return this;
	}

	@Override
	public boolean hasNext() {
		if (stop) return false;
		if (System.nanoTime() >= end) {
			if (required) {
				if (previous != null) {
					throw new AssertionError("Poll timed out (value now: " + previous + ")");
				} else {
					throw new AssertionError("Poll timed out");
				}
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Sleeps one step before every iteration except the first; an interrupted sleep stops the loop.
	 */
	@Override
	public Poll next() {
		if (! first) {
			if (! Common.sleepQuietly(step, TimeUnit.NANOSECONDS)) stop = true;
		} else {
			first=false;
		}
		return this;
	}

	@Override
	public void remove() {
		throw new AbstractMethodError("Poll.remove");
	}

	public void notice(final String msg) {
		if (msg.equals(asBefore)) return;
		this.asBefore = msg;
		LOG.info(msg);
	}

}
