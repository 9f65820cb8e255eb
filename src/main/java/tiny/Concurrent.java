package tiny;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;

/** Executors with named daemon threads, and thread-scoped settings for try-with-resources. */
public final class Concurrent {
	private Concurrent() {
	}

	/** AutoCloseable whose close() throws no checked exception */
	public interface AC extends AutoCloseable {
		@Override
		void close();
	}

	/** Gives the current thread another name until close() restores the old one. */
	public static final class ThreadName implements AutoCloseable {
		private final Thread thread = Thread.currentThread();
		private final String oldName = thread.getName();

		private ThreadName(String name) {
			thread.setName(name);
		}

		@Override
		public void close() {
			thread.setName(oldName);
		}
	}

	public static ThreadName setThreadName(String name) {
		return new ThreadName(name);
	}

	public static ThreadName appendThreadName(String suffix) {
		return new ThreadName(Thread.currentThread().getName() + " / " + suffix);
	}

	/** Sets the thread local until close() restores the old value. */
	public static <T> AC withThreadLocal(final ThreadLocal<T> threadLocal, T value) {
		final T old = threadLocal.get();
		threadLocal.set(value);
		return new AC() {
			@Override
			public void close() {
				if (old == null) threadLocal.remove();
				else threadLocal.set(old);
			}
		};
	}

	/** @return the future's value; waits, and rethrows its failure unchecked */
	public static <X> X waitForFuture(Future<X> future) {
		try {
			return future.get();
		} catch (ExecutionException e) {
			throw Rethrow.uncheckedThrow(e.getCause());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw Rethrow.uncheckedThrow(e);
		}
	}

	/** Daemon threads named name-1, name-2, ... */
	public static ThreadFactory daemonThreadFactory(final String name) {
		final AtomicInteger count = new AtomicInteger();
		return new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, name + "-" + count.incrementAndGet());
				t.setDaemon(true);
				return t;
			}
		};
	}

	public static ExecutorService newCachedThreadPool(String name) {
		return Executors.newCachedThreadPool(daemonThreadFactory(name));
	}

	public static ExecutorService newFixedThreadPool(int threads, ThreadFactory threadFactory) {
		return Executors.newFixedThreadPool(threads, threadFactory);
	}

	public static ExecutorService newSingleThreadExecutor(String name) {
		return Executors.newSingleThreadExecutor(daemonThreadFactory(name));
	}

	public static ScheduledExecutorService newSingleThreadScheduledExecutor(String name) {
		return Executors.newSingleThreadScheduledExecutor(daemonThreadFactory(name));
	}

	/** First run at the next occurrence of the given time of day, then with the fixed delay. */
	public static ScheduledFuture<?> scheduleWithFixedDelayAtTimeOfDay(ScheduledExecutorService executor, Runnable command,
			LocalTime timeOfDay, long delay, TimeUnit unit) {
		DateTime now = new DateTime();
		DateTime first = now.withTime(timeOfDay);
		if (first.isBefore(now)) first = first.plusDays(1);
		return executor.scheduleWithFixedDelay(command, first.getMillis() - now.getMillis(), unit.toMillis(delay),
				TimeUnit.MILLISECONDS);
	}
}
