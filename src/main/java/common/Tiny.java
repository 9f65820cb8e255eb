package common;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.mail.internet.AddressException;

import com.google.common.base.Defaults;

import org.junit.Assert;

import tiny.CollUtils;
import tiny.DeprecatedMemoizerMap;
import tiny.Empty;
import tiny.Format;
import tiny.MapDecorator;
import tiny.MimeMessageUtils;
import tiny.Strings;
import tiny.exception.NotValidException;

public class Tiny {

	/**
	 * Runnable that runs another throwing runnable, but wraps up any checked
	 * exceptions
	 * */
	public static abstract class Crashable implements Runnable {

		@Override
		final public void run() {
			try {
				body();
			} catch (RuntimeException t) {
				throw t;
			} catch (Exception t) {
				throw new RuntimeException(t);
			}
		}

		protected abstract void body() throws Exception;
	}

	/**
	 * Get nicer-format name for object, including id comment.
	 * 
	 * @see longName(Class)
	 */
	public static String longName(Object o) {
		if (o == null)
			return "[a null]";
		String tname = longName(o.getClass());
		return String.format("%s (%s #%s)", o, tname,
				Integer.toString(System.identityHashCode(o), 36));
	}

	public static String idString(Object o) {
		return Integer.toString(System.identityHashCode(o), 36);
	}

	/**
	 * nested longName
	 */
	public static String longName(Object[] o) {
		if (o == null)
			return "[a null array]";
		String tname = longName(o.getClass());
		return String.format("%s (%s)", Arrays.asList(o), tname);
	}

	/**
	 * Create longName that includes enclosing contexts so anonymous classes
	 * become comprehensible.
	 */
	public static String longName(Class<?> c) {
		// Catch an InternalError that decides it doesn't like $'s.. for some
		// reason.
		String s;
		try {
			s = c.isAnonymousClass() ? c.getName().replaceAll(".+\\$", "\\$")
					: c.getSimpleName();
		} catch (InternalError ie) {
			s = c.getName().replaceAll(".+\\$", "*host*");
		}

		Constructor ec = c.getEnclosingConstructor();
		if (ec != null)
			return longName(ec) + "." + s;
		Method m = c.getEnclosingMethod();
		if (m != null)
			return longName(m) + "." + s;
		Class<?> cc = c.getEnclosingClass();
		if (cc != null)
			return longName(cc) + "." + s;
		return s;
	}

	/**
	 * Like longName, but for a method.
	 */
	public static String longName(Method m) {
		return longName(m.getDeclaringClass()) + "." + m.getName() + "()";
	}

	/**
	 * Like longName, but for a constructor.
	 */
	public static String longName(Constructor c) {
		return longName(c.getDeclaringClass()) + ".<>()";
	}

	/**
	 * Get nicer-format but abbreviated name for class.
	 * 
	 * @see longName(Class)
	 */
	public static String shortName(Class<?> c) {
		return toShortName(longName(c));
	}

	/**
	 * Get nicer-format but abbreviated name for object, via LongName of its
	 * class.
	 */
	public static String shortName(Object o) {
		return toShortName(longName(o));
	}

	private static String toShortName(String longName) {
		int k = longName.indexOf(".$");
		return k < 0 ? longName : longName.substring(0, k)
				+ (longName.endsWith(")") ? ")" : "");

	}

	private Tiny() {
		// nobody can instantiate
	}

	/**
	 * Create an iterable that will only iterate once
	 */
	public static <T> Iterable<T> onceIterable(final Iterator<T> it) {
		return new Iterable<T>() {
			Iterator<T> g = it;

			@Override
			public Iterator<T> iterator() {
				if (g == null)
					throw new IllegalStateException("Only iterable once");
				Iterator<T> t = g;
				g = null;
				return t;
			}

		};
	}

	/**
	 * Create iterator from a value, then perform cleanup after it's done. It
	 * can only be iterated once. The abstract class is designed so that it can
	 * referred to in a single expression, like an anonymous inner class, just
	 * not with new Foo() {- construction, but in the (next().iterator())
	 * fashion.
	 * 
	 */
	abstract public static class CleanupIter<V> implements Iterable<V>,
			Iterator<V> {

		/**
		 * Say: Iterator<Z> f = new Cleanup<>() { protected void cleanup() {
		 * ... }}.iterator(Z));
		 * 
		 * @param obj
		 */
		public CleanupIter(V obj) {
			this.obj = obj;
		}

		/**
		 * States of this: 0 - before you look state++ - before hasNext() after
		 * last. state++ - after hasNext.
		 */
		int state = 0;
		private final V obj;

		/**
		 * Poor man's finally - this will be called after last data item is
		 * consumed. (Next time hasNext() is called).
		 */
		protected abstract void cleanup();

		/**
		 * Do something before you return an object (nothing by default).
		 */
		protected void before() {
		};

		@Override
		public Iterator<V> iterator() {
			// never iterated twice.
			return this;
		}

		@Override
		public boolean hasNext() {
			if (state == 1) {
				cleanup();
				state++;
			}
			if (state == 0)
				return true;
			else
				return false;
		}

		@Override
		public V next() {
			if (state == 0) {
				state++;
				before();
				return obj;
			} else
				throw new NoSuchElementException("CleanupIter used twice");
		}

		@Override
		public void remove() {
			throw new AbstractMethodError();
		}
	}

	/**
	 * Abstract Iterator/Iterable decorator. This iterator has the option of
	 * peeking into the base iterator and examining and cleaning up any input
	 * elements as the iteration goes, and/or it can just pass through the
	 * values to populate the mapped version of the collection. It can be used
	 * several times, but not concurrently. Using it concurrently (hasNext/next
	 * interleaved) will cause facts to be unacknowledged.
	 * 
	 */
	abstract public static class IteratorDecorator<In, Out> implements
			Iterable<Out>, Iterator<Out> {
		private Iterator<In> iter;
		private In prev;
		private Out prew;

		/**
		 * Construct mapped collection using an iterator which will be consumed
		 * in this process. Be careful.
		 */
		public IteratorDecorator(Iterator<In> iter) {
			this.iter = iter;
		}

		/**
		 * Create mapped collection from another collection.
		 */
		public IteratorDecorator(Iterable<In> iter) {
			this.iter = iter.iterator();
		}

		protected void cleanup() {
			// go ahead and implement
		}

		protected void before(In v) {
		}

		protected void after(In v, Out w) {
		};

		abstract protected Out map(In v);

		@Override
		public Iterator<Out> iterator() {
			return this;
		}

		/**
		 * copy out, bad idea on unbounded collections
		 */
		public List<Out> asList() {
			return CollUtils.toList(this);
		};

		@Override
		public boolean hasNext() {
			// already exhausted and cleaned up
			if (iter == null)
				return false;
			if (prev != null) {
				after(prev, prew);
				prev = null;
				prew = null;
			}
			boolean b = iter.hasNext();
			if (!b) {
				cleanup();
				iter = null;
			}
			return b;
		}

		@Override
		public Out next() {
			// if there's a backlog it's ok to remember and check them again,
			// they take up no memory. Just delay the cleanup.
			if (prev != null) {
				after(prev, prew);
				prev = null;
				prew = null;
			}
			prev = iter.next();
			before(prev);
			prew = map(prev);
			return prew;
		}

		@Override
		public void remove() {
			throw new AbstractMethodError();
		}
	}

	/**
	 * Convenience class which doesn't need a map() method, doesn't alter type
	 * and doesn't need in/out distinction..
	 */
	public static class SimpleIteratorDecorator<T> extends
			IteratorDecorator<T, T> {
		public SimpleIteratorDecorator(Iterable<T> iter) {
			super(iter);
		}

		protected void after(T a) {
		}

		@Override
		protected void after(T a, T b) {
			after(a);
		};

		@Override
		public T map(T t) {
			return t;
		};
	};

	/**
	 * Iterator that just calls an override method has next and next()
	 * 
	 */
	public abstract static class NextOrNullIterator<T> implements Iterator<T> {

		private T next;

		@Override
		public boolean hasNext() {
			return next == null ? (next = nextOrNull()) != null : true;
		}

		@Override
		public T next() {
			if (!hasNext())
				throw new NoSuchElementException();
			T tmp = next;
			next = null;
			return tmp;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

		/**
		 * code that computes and retrieves next element in the iterator. If
		 * there's no next element, return null (unlike rest of java).
		 * 
		 * @return next element, or null if no more data.
		 */
		protected abstract T nextOrNull();

	}

	/**
	 * Tiny map decorator that returns some feature as the value when it
	 * otherwise is unset (and this is set).
	 * 
	 * 
	 */
	public static class DefaultMap<K, V> extends MapDecorator<K, V> {
		V defV;

		public DefaultMap(Map<K, V> map, V defV) {
			super(map);
			this.defV = defV;
		}

		public DefaultMap(Class<? extends Map> mclass, V defV) {
			super(mclass);
			this.defV = defV;
		}

		@Override
		public V get(Object k) {
			return get(k, defV);
		}

		public V get(Object k, V def) {
			V v = super.get(k);
			return v == null ? def : v;
		}
	}

	/**
	 * Construct a default map that returns the given value when there was no
	 * value in the map.
	 * 
	 * @param m
	 * @param v
	 * @return
	 */
	public static <K, V> DefaultMap<K, V> defaultMap(Map<K, V> m, V v) {
		return new DefaultMap<K, V>(m, v);
	}

	/**
	 * Get an array that is the rest of this one (shifted i elements to the
	 * left).
	 */
	public static <T> T[] shiftedArray(T[] arr, int i) {
		// argh, would be nicer to be able to do this lazily via views
		// based on java.util.Arrays view wrapper
		try {
			int s = Math.max(arr.length - i, 0);
			Object[] ny = (Object[]) Array.newInstance(arr.getClass()
					.getComponentType(), s);
			if (s == 0)
				return (T[]) ny;
			return Arrays.asList(arr).subList(i, arr.length).toArray((T[]) ny);
		} catch (Exception e) {
			throw new RuntimeException("This should have been perfectly safe",
					e);
		}

	}

	/**
	 * Time several runs of a piece of code, prints out.
	 */
	public abstract static class Timer implements Runnable {

		long first;

		public Timer(int i, String s) {
			say(i, s);
		}

		public Timer(String s) {
			this(1, s);
		}

		public Timer() {
		}

		public Object res;
		long sum;
		long sum2;
		long ant;

		public void run() {
		}

		public Object call() {
			run();
			return null;
		};

		public double time() {
			return time(1);
		}

		long min = Long.MAX_VALUE;
		long max;

		long oneRun() {
			long start = System.nanoTime();
			res = call();
			return System.nanoTime() - start;
		}

		public double time(int reps) {

			first = oneRun();

			if (res != null) {
				System.out.println(res);
			}

			long tot = 0;
			for (int i = reps; i-- > 0;) {
				long b = oneRun();

				tot += b;
				ant++;
				min = Math.min(min, b);
				max = Math.max(max, b);
				sum += b;
				sum2 += b * b;

			}
			return 1.0e-9 * tot / reps;
		}

		public void say(int n, String arg) {
			time(n);
			System.out.printf("%-30s %8.5f %8.5f %8.5f (first=%.5f)\n", arg,
					min * 1.0e-9, sum * 1.0e-9 / ant, max * 1.0e-9,
					first * 1.0e-9);
		}
	}

	/**
	 * Safe conversion long->int
	 * 
	 */
	public static int toInt(long l) {
		int i = (int) l;
		if (i != l) {
			throw new IllegalArgumentException(l
					+ " doesn't fit an int -- oops");
		}
		return i;

	}

	/**
	 * Take every nth element of a list, starting at i=ofs.
	 * 
	 * @param ofs
	 *            is offset within list to start, 0-nth
	 */
	public static <T> T[] everyNth(Object[] list, Class<T> type, int ofs, int n) {
		int len = list.length;
		if (len % n != 0) {
			throw new IllegalArgumentException(
					"Arguments must come in groups of " + n + " - received "
							+ Arrays.toString(list));
		}
		T[] t = CollUtils.newArray(type, len / n);
		for (int i = 0; i < t.length; i++) {
			t[i] = type.cast(list[i * n + ofs]);
		}
		return t;
	}

	/**
	 * How much memory we currently use, in total. Probably includes some that
	 * if GC were run would be collected.
	 */
	public static long usedMemory() {
		return Runtime.getRuntime().totalMemory()
				- Runtime.getRuntime().freeMemory();
	}

	/**
	 * Create a dummy implementation of an object that blows up with an error
	 * when you call anything on it at all.
	 */
	public static <X> X bomb(Class<X> x, final String message) {
		@SuppressWarnings("unchecked")
		X proxy = (X) Proxy.newProxyInstance(x.getClassLoader(),
				new Class[] { x }, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method,
							Object[] args) throws Throwable {
						throw new Error(method + " shouldn't be called on this object: "
								+ message);
					}
				});
		return proxy;
	}

	/**
	 * Create a dummy implementation of an object that throws a new instance of
	 * the given exception class when you call anything on it at all.
	 */
	public static <X> X bombWithException(Class<X> x,
			final Class<? extends Exception> exceptionClass) {
		@SuppressWarnings("unchecked")
		X proxy = (X) Proxy.newProxyInstance(x.getClassLoader(),
				new Class[] { x }, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method,
							Object[] args) throws Throwable {
						throw exceptionClass.newInstance();
					}
				});
		return proxy;
	}

	/**
	 * Create a dummy implementation of an object X, such that probably nothing
	 * important happens. Method call semantics: <br>
	 * void: no-op <br>
	 * int: returns 0
	 */
	public static <X> X dead(final Class<X> x) {
		return dead(x, false);
	}

	/**
	 * Create a dummy implementation of an object X, such that probably nothing
	 * important happens. Method call semantics: <br>
	 * void: no-op <br>
	 * int: returns 0 <br>
	 * other numbers: return 0 <br>
	 * boolean: returns that value
	 */
	public static <X> X dead(Class<X> x, final boolean booleanDefaultValue) {

		return x.cast(Proxy.newProxyInstance(x.getClassLoader(),
				new Class[] { x }, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method,
							Object[] args) throws Throwable {

						Class<?> c = method.getReturnType();
						if (c.isInterface()) {
							Common.log.debug("Dummy " + c + " for " + method);
							return dead(c);
						} else if (c == Integer.TYPE) {
							return 0;
						} else if (c == Long.TYPE) {
							return 0L;
						} else if (c == Character.TYPE) {
							return '0';
						} else if (c == Boolean.TYPE) {
							return booleanDefaultValue;
						} else
							return Defaults.defaultValue(c);
					}

				}));
	}

	/**
	 * Wrap target in a proxy that records all method calls and their results,
	 * forwarding them to target when it is not null. toString() returns the
	 * record.
	 */
	public static <X> X logProxy(final Class<X> x, final X target) {
		final StringBuffer sb = new StringBuffer();
		return x.cast(Proxy.newProxyInstance(x.getClassLoader(),
				new Class[] { x }, new InvocationHandler() {

					@Override
					public Object invoke(Object proxy, Method method,
							Object[] args) throws Throwable {
						if (method.getName().equals("toString"))
							return sb.toString();
						sb.append(method.getName() + "(" + Arrays.toString(args)
								+ ") -> ");
						if (target == null)
							return Defaults.defaultValue(method.getReturnType());
						Object o = method.invoke(target, args);
						sb.append(String.valueOf(o));
						sb.append("\n");
						return o;
					}

				}));
	}

	/**
	 * Create proxy that calls the methods of notX which match this interface,
	 * allowing you to change classes.
	 */
	public static <X> X retrofitInterface(Class<X> x, final Object notX) {
		return x.cast(Proxy.newProxyInstance(x.getClassLoader(),
				new Class[] { x }, new InvocationHandler() {

					@Override
					public Object invoke(Object o, Method m, Object[] args)
							throws Throwable {
						return notX.getClass().getMethod(m.getName(),
								m.getParameterTypes()).invoke(notX, args);
					}
				}));
	}

	/***************************************************************************
	 * Map manipulation
	 **************************************************************************/
	/**
	 * Create flipped version of map (from value to key). OVERWRITES entries on
	 * key->value collisions.
	 */
	public static <X, Y> Map<Y, X> flipMap(Map<X, Y> m) {
		Map<Y, X> m2 = Empty.hashMap();
		for (Map.Entry<X, Y> e : m.entrySet())
			m2.put(e.getValue(), e.getKey());
		return m2;
	}

	/**
	 * Get strict HashMap
	 */
	public static <K, V> StrictMap<K, V> strictMap() {
		return new StrictHashMap<>(Empty.<K, V> hashMap());
	}

	/**
	 * Construct a strict HashMap from another map
	 */
	public static <K, V> StrictMap<K, V> strictMap(Map<K, V> m) {
		return new StrictHashMap<>(Empty.<K, V> hashMap(m));
	}

	/**
	 * Get strict LinkedHashMap
	 */
	public static <X, Y> StrictMap<X, Y> linkedStrictMap() {
		return new StrictHashMap<>(new LinkedHashMap<X, Y>());
	}

	/**
	 * Create map from X to List[Y]
	 */
	public static <X, Y> Map<X, List<Y>> mapToList() {
		return new DeprecatedMemoizerMap<X, List<Y>>() {
			public List<Y> generate(X k) {
				return Empty.list();
			};
		};
	}

	/**
	 * Create a map such that all constants of an enum type are a part of it.
	 * Use with caution.
	 */
	@SafeVarargs
	public static <X extends Enum<X>, Y> Map<X, Y> constantEnumMap(Class<X> top,
			Y... list) {
		EnumMap<X, Y> ey = new EnumMap<>(top);
		if (list.length != top.getEnumConstants().length) {
			throw new AssertionError("Constant enumMap is not complete");
		}
		for (X x : top.getEnumConstants()) {
			ey.put(x, list[x.ordinal()]);
		}
		return Collections.unmodifiableMap(ey);
	}

	/**
	 * Builder class that constructs a list Supports add(X), addAll(X), and
	 * get...
	 */
	static public class BuildList<X> {
		/** underlying list */
		public List<X> list = new ArrayList<>();

		public BuildList<X> add(X x) {
			list.add(x);
			return this;
		}

		public BuildList<X> addAll(Collection<X> x) {
			list.addAll(x);
			return this;
		}

		public List<X> get() {
			return list;
		}

		public X[] get(X[] x) {
			return list.toArray(x);
		}
	}

	/**
	 * Annotation for fields of objects as configuration properties. When used
	 * in conjunction with loadPropsReflective(props, object), iterates over the
	 * fields of object and sets them to the value specified in the property.
	 * Types supported are int, String, double, boolean, etc. (see the code in
	 * loadPropsReflective)
	 * 
	 * <br>
	 * <br>
	 * 
	 * For instance, one might say: <br>
	 * <br>
	 * 
	 * <pre>
	 * <tt>
	 * <b>&#064;Prop</b>
	 * public String smtpHost = "localhost";
	 * </tt></pre>
	 */
	@Retention(RetentionPolicy.RUNTIME)
	public @interface Prop {
	}

	/**
	 * Load properties into an object, via reflection. NOTE - this is black
	 * magic/hacking and many IDE's won't notice that the variables are used.
	 * 
	 * @param props
	 *            property bag
	 * @param ob
	 *            object to fill up with all properties
	 * 
	 */
	public static void loadPropsReflective(Properties props, Object ob) {
		if (props == null)
			return;
		Class<?> claz = ob.getClass();
		Set<Object> left = new HashSet<>(props.keySet());
		for (Field f : claz.getDeclaredFields()) {
			try {
				if (f.isAnnotationPresent(Prop.class)) {
					f.setAccessible(true);
					left.remove(f.getName());
					String s = props.getProperty(f.getName());
					if (s == null)
						continue;

					Class<?> c = f.getType();
					if (c == Integer.TYPE) {
						f.set(ob, Integer.valueOf(s));
					} else if (c == String.class) {
						f.set(ob, s);
					} else if (c == Double.TYPE) {
						f.set(ob, Double.valueOf(s));
					} else if (c == Boolean.TYPE) {
						f.set(ob, Boolean.valueOf(s));
					} else if (c == URL.class) {
						f.set(ob, new URL(s));
					} else if (c == URI.class) {
						f.set(ob, new URI(s));
					} else if (c == File.class) {
						File fi = Workdir.openFileInWorkdir(s);
						if (!fi.exists()) {
							throw new IllegalArgumentException("File " + fi
									+ " doesn't exist");
						} else
							f.set(ob, fi);
					} else if (c.isEnum()) {
						f.set(ob, c.getMethod("valueOf", String.class).invoke(
								null, s));
					} else {
						throw new IllegalArgumentException(
								"Can't decode property for " + f);
					}
				}
			} catch (Exception e) {
				Common.log.error("Couldn't read property " + f + " for " + ob
						+ ": " + e);
			}
		}
		if (left.size() > 0) {
			Common.log.error("Unknown property " + left + " in " + ob);
		}
	}

	/**
	 * Inverse loadPropsReflective - fill property object with info from
	 * annotated fields.
	 * 
	 * @param ob
	 *            - the object set up
	 * @param props
	 *            - property object
	 */
	public static void storePropsReflective(Object ob, Properties props) {
		if (ob == null)
			return;
		Class<?> claz = ob.getClass();
		for (Field f : claz.getDeclaredFields()) {
			try {
				if (f.isAnnotationPresent(Prop.class)) {
					f.setAccessible(true);
					Object v = f.get(ob);
					if (v == null)
						continue;

					String s;
					Class<?> c = f.getType();
					if (c == Integer.TYPE) {
						s = ((Integer) v).toString();
					} else if (c == String.class) {
						s = (String) v;
					} else if (c == Double.TYPE) {
						s = ((Double) v).toString();
					} else if (c == Boolean.TYPE) {
						s = ((Boolean) v).toString();
					} else if (c == URL.class) {
						s = ((URL) v).toExternalForm();
					} else if (c == URI.class) {
						s = ((URI) v).toString();
					} else if (c.isEnum()) {
						s = ((Enum<?>) v).name();
					} else {
						throw new IllegalArgumentException(
								"Can't encode property for " + f);
					}
					props.put(f.getName(), s);
				}
			} catch (Exception e) {
				Common.log.error("Couldn't read property " + f + " for " + ob
						+ ": " + e);
			}
		}
	}

	/**
	 * Create new, blank ThreadLocal
	 */
	public static <X> ThreadLocal<X> tl() {
		return new ThreadLocal<>();
	}

	public static <K, V> SortedMap<K, V> sortedMap() {
		return new TreeMap<>();
	}

	public static <X> SortedSet<X> sortedSet() {
		return new TreeSet<>();
	}

	/**
	 * Check that a date format is usable; formats without content are
	 * accepted.
	 */
	public static void verifyDateFormat(String format) throws NotValidException {
		if (Strings.hasContent(format)) {
			try {
				Format.simpleDateFormatterUnsync(format);
			} catch (Exception ex) {
				throw new NotValidException("Invalid format: " + ex.getMessage(),
						ex);
			}
		}
	}

	/***************************************************************************
	 * Math ops that might be considered small.
	 **************************************************************************/
	public static double modFloor(double value, double radix) {
		return Math.floor(value / radix) * radix;
	}

	public static double modCeil(double value, double radix) {
		return Math.ceil(value / radix) * radix;
	}

	public static double modRound(double value, double radix) {
		return Math.rint(value / radix) * radix;
	}

	public static double roundToDecimals(double value, int decimals) {
		long base = (long) Math.pow(10, decimals);
		return Math.rint(value * base) / base;
	}

	/***************************************************************************
	 * Interop things, interface transforms and such
	 **************************************************************************/

	/**
	 * Produce forcibly grubby access to a private field.
	 * 
	 * @param o
	 *            contains the object(s) your looking for.
	 * @param fld
	 *            name of the field
	 * @return the object
	 */
	@SuppressWarnings("unchecked")
	public static <X> X grubbyGrab(Object o, String fld) {
		return (X) grubbyGrab0(o.getClass(), o, fld);
	}

	/**
	 * Access static field
	 */
	@SuppressWarnings("unchecked")
	public static <X> X grubbyGrab(Class<?> c, String fld) {
		return (X) grubbyGrab0(c, null, fld);
	}

	/**
	 * Grubz - iterate down through inheritance hierarchy.
	 * 
	 * @param c
	 * @param o
	 * @param fld
	 * @return
	 */
	public static Object grubbyGrab0(Class<?> c, Object o, String fld) {
		try {
			if (c == null)
				throw new RuntimeException("No " + fld + " in " + o);
			Field f;
			f = c.getDeclaredField(fld);
			f.setAccessible(true);
			return f.get(o);
		} catch (NoSuchFieldException e) {
			return grubbyGrab0(c.getSuperclass(), o, fld);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static String getHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException uhe) {
			throw new RuntimeException("Could not find localhost");
		}
	}

	public static class Test {

		@org.junit.Test
		public void internetAddress() throws AddressException {
			String a = "ab-123+34.56#45z$@example.com";
			Assert.assertEquals(a, MimeMessageUtils.ia(a).getAddress());
			String e = "quote\"ba[=ng]!eq=t\\'ick'back`><&amp;\u2603 $etc ";
			Assert.assertEquals(e, MimeMessageUtils.ia(a, e).getPersonal());
		}

		@org.junit.Test(expected = AddressException.class)
		public void noPersonal() throws AddressException {
			MimeMessageUtils.ia("John Doe <jonny@example.com>");
		}
	}

	/** compose two comparators by trying a, if same then b */
	public static <X> Comparator<X> chainedComparator(
			final Comparator<? super X> a, final Comparator<? super X> b) {
		return new Comparator<X>() {
			public int compare(X o1, X o2) {
				int i = a.compare(o1, o2);
				return i == 0 ? b.compare(o1, o2) : i;
			}
		};
	}

	static public Map things = Empty.hashMap();

	public static List<Map.Entry<Thread, StackTraceElement[]>> getAllStackTracesSorted() {
		return CollUtils.sortedCopy(
				Thread.getAllStackTraces().entrySet(),
				new Comparator<Map.Entry<Thread, StackTraceElement[]>>() {
					public int compare(Map.Entry<Thread, StackTraceElement[]> o1,
							Map.Entry<Thread, StackTraceElement[]> o2) {
						return o1.getKey().getName().compareToIgnoreCase(o2.getKey().getName());
					}
				});
	}

}
