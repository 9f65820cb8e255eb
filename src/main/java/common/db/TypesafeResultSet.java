/*
 * Presents the rows of a JDBC ResultSet as instances of a caller-supplied interface. Iteration
 * advances the shared cursor one row per next call. Each returned row is a dynamic proxy whose
 * method calls read the column named by the lower-cased method name at the moment of the call.
 * Because every proxy reads the same ResultSet, a row object reflects whatever row the cursor is
 * on, so its values must be read before advancing. SQL and conversion failures become unchecked
 * exceptions through the ErrorHandler.
 */
package common.db;

import common.Common;

import org.joda.time.DateTime;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Iterator;
import java.util.NoSuchElementException;

import tiny.Clock;

public class TypesafeResultSet<X> implements Iterable<X> {

	/**
	 * Both methods return an exception for callers to throw; the default handler throws directly
	 * instead.
	 */
	public interface ErrorHandler {
		RuntimeException rethrow(String msg, SQLException e);
		RuntimeException throwSomething(String msg);
	}

	private final ErrorHandler errorHandler;
	private final String context;
	private final Class<X> rowClass;
	private final ResultSet rs;

	public TypesafeResultSet(Class<X> rowClass, ResultSet rs, String context, ErrorHandler handler) {
		// Proxy can only implement interfaces, so a class argument is rejected up front.
		if(!rowClass.isInterface()) {
			throw new IllegalArgumentException("Not an interface: " + rowClass.getName());
		}
		this.rowClass = rowClass;
		this.rs = rs;
		this.context = context;
		this.errorHandler = handler;
	}

	public TypesafeResultSet(Class<X> rowClass, ResultSet rs, String context) {
		this(rowClass, rs, context, new ErrorHandler() {
			@Override public RuntimeException rethrow(String msg, SQLException e) {
				throw new RuntimeException(msg, e);
			} @Override
            public RuntimeException throwSomething(String msg) {
				throw new RuntimeException(msg);
			}
		});
	}

	@Override public Iterator<X> iterator() {
		return new Iterator<X>() {
			// hasNextCalled caches one rs.next() result so repeated hasNext calls don't skip rows;
			// next clears it so the following hasNext advances again.
			private boolean hasNextCalled = false, hasNextRow;
			@Override public boolean hasNext() {
				try {
					if(!hasNextCalled) {
						hasNextRow = rs.next();
						hasNextCalled = true;
					}
					return hasNextRow;
				} catch(SQLException e) {
					throw errorHandler.rethrow("Error getting next row, context=" + context, e);
				}
			}

			@Override public X next() {
				if(!hasNext()) {
					throw new NoSuchElementException("No elements left in results, context=" + context);
				}
				hasNextCalled = false;
				return makeProxy();
			}

			@Override public void remove() {
				throw new UnsupportedOperationException("remove() is not allowed, context=" + context);
			}
		};
	}

	private X makeProxy() {
		return rowClass.cast(Proxy.newProxyInstance(rowClass.getClassLoader(), new Class<?>[] { rowClass }, makeDataFetcher(rs)));
	}

	private InvocationHandler makeDataFetcher(final ResultSet rs) {
		return new InvocationHandler() {
			@Override public Object invoke(Object proxy, Method method, Object[] args) {
				// Object methods are answered by identity instead of reading columns: equals
				// compares proxy references, hashCode is the identity hash, and toString is the
				// interface name plus the hex hash.
				if(method.getDeclaringClass() == Object.class) {
					if("equals".equals(method.getName())) return proxy == args[0];
					if("hashCode".equals(method.getName())) return System.identityHashCode(proxy);
					return rowClass.getName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
				}
				// Example: a method userId reads column userid; findColumn throws SQLException
				// when no such column exists, which reaches the error handler.
				final String colName = method.getName().toLowerCase();
				// A method with no arguments uses its declared return type; a method given an
				// argument uses that argument, cast to a Class, as the target type, e.g. a call
				// passing Integer.class.
				final Class<?> retType = (args == null || args.length == 0) ? method.getReturnType() : (Class<?>) Common.uncheckedCast(args[0]);
				Object raw = null;
				try {
					int colIndex = rs.findColumn(colName);
					//wrapper types; SQL NULL is detected with wasNull()
					if(isType(retType, Boolean.class)) {
						raw = rs.getBoolean(colIndex);
					} else if(isType(retType, Byte.class)) {
						raw = rs.getByte(colIndex);
					} else if(isType(retType, Integer.class)) {
						raw = rs.getInt(colIndex);
					} else if(isType(retType, Long.class)) {
						raw = rs.getLong(colIndex);
					} else if(isType(retType, Short.class)) {
						raw = rs.getShort(colIndex);
					} else if(isType(retType, Float.class)) {
						raw = rs.getFloat(colIndex);
					} else if(isType(retType, Double.class)) {
						raw = rs.getDouble(colIndex);
					}
					// These getters box a primitive, so raw is non-null only when a wrapper type
					// was requested, and wasNull turns SQL NULL back into null; primitive types
					// get the getter's default such as 0 or false.
					if(raw != null) {
						//wrappable primitive was used.
						return rs.wasNull() ? null : raw;
					} else {
						//primitive types
						if(isType(retType, boolean.class)) {
							return rs.getBoolean(colIndex);
						} else if(isType(retType, byte.class)) {
							return rs.getByte(colIndex);
						} else if(isType(retType, int.class)) {
							return rs.getInt(colIndex);
						} else if(isType(retType, long.class)) {
							return rs.getLong(colIndex);
						} else if(isType(retType, short.class)) {
							return rs.getShort(colIndex);
						} else if(isType(retType, float.class)) {
							return rs.getFloat(colIndex);
						} else if(isType(retType, double.class)) {
							return rs.getDouble(colIndex);
						}

						if(isType(retType, BigDecimal.class)) {
							return rs.getBigDecimal(colIndex);
						} else if(isType(retType, String.class)) {
							return rs.getString(colIndex);
						} else if(isType(retType, Date.class)) {
							return rs.getTimestamp(colIndex);
						} else if(isType(retType, DateTime.class)) {
							return Clock.toDateTime(rs.getTimestamp(colIndex));
						} else if(isType(retType, java.sql.Date.class)) {
							return rs.getDate(colIndex);
						} else if(isType(retType, Timestamp.class)) {
							return rs.getTimestamp(colIndex);
						} else if(isType(retType, Time.class)) {
							return rs.getTime(colIndex);
						} else {
							// Any other type takes the column's JDBC object as-is when assignable,
							// converts it for enum types, and otherwise falls through to the
							// conversion error below.
							raw = rs.getObject(colIndex);
							if(raw == null) {
								return null;
							} else if(retType.isAssignableFrom(raw.getClass())) {
								return raw;
							} else if(retType.isEnum()) {
								return toEnum(retType.asSubclass(Enum.class), raw);
							}
						}
					}
				} catch(SQLException e) {
					throw errorHandler.rethrow("Unable to fetch data for " + method.getName(), e);
				}
				throw errorHandler.throwSomething("Do not know how to convert return type for '" + method.getName() + ": " + retType.getName());
			}
		};
	}

	/**
	 * Compares by identity, so Integer and int are distinct, which keeps the wrapper and primitive
	 * branches apart.
	 */
	private boolean isType(Class<?> clazz, Class<?>... target) {
		for(Class<?> candidate : target) {
			if(clazz == candidate) return true;
		}
		return false;
	}

	private <T extends Enum<T>> T toEnum(Class<T> enumClass, Object raw) {
		Enum<?>[] enums = enumClass.getEnumConstants();
		// Numbers map by ordinal after intValue, e.g. 2 selects the third constant and anything
		// outside 0 to length-1 fails; strings must match a constant name exactly.
		if(raw instanceof Number) {
			int ordinal = ((Number)raw).intValue();
			if(ordinal >= 0 && ordinal < enums.length) {
				return enumClass.cast(enums[ordinal]);
			} else {
				throw errorHandler.throwSomething("Cannot convert '" + raw + "' to " + enumClass.getName() + ".");
			}
		} else if(raw instanceof String) {
			try {
				return Enum.valueOf(enumClass, (String)raw);
			} catch(IllegalArgumentException e) {
				throw errorHandler.throwSomething("Cannot convert '" + raw + "' to " + enumClass.getName() + ": " + e.getMessage());
			}
		} else {
			throw errorHandler.throwSomething("Cannot convert '" + raw + "' to " + enumClass.getName() + ".");
		}
	}
}
