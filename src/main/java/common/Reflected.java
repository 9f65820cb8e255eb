package common;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.reflect.ConstructorUtils;

import tiny.Empty;
import tiny.Rethrow;

/** Reflection helpers. */
public final class Reflected {
	private Reflected() {
	}

	/** Calls the public constructor whose parameters accept the given arguments. */
	@SuppressWarnings("unchecked")
	public static <T> T newInstanceUsingAssignableArgs(Class<T> c, Object... args) throws Exception {
		return (T) ConstructorUtils.invokeConstructor(c, args);
	}

	/** The values of the static final fields of holder that are instances of type, in declaration order. */
	public static <X> List<X> allConstantsOfTypeInClass(Class<X> type, Class<?> holder) {
		List<X> l = Empty.list();
		for (Field f : holder.getDeclaredFields()) {
			if (!Modifier.isStatic(f.getModifiers()) || !Modifier.isFinal(f.getModifiers())) continue;
			try {
				f.setAccessible(true);
				Object v = f.get(null);
				if (type.isInstance(v)) l.add(type.cast(v));
			} catch (IllegalAccessException e) {
				throw Rethrow.rethrowWithComment(e, "reading " + f);
			}
		}
		return l;
	}

	/** The field of that name declared by c or its superclasses. */
	public static Field getDeclaredField(Class<?> c, String name) {
		for (Class<?> k = c; k != null; k = k.getSuperclass()) {
			for (Field f : k.getDeclaredFields())
				if (f.getName().equals(name)) return f;
		}
		throw new IllegalArgumentException("No field " + name + " in " + c);
	}

	/**
	 * Whether a value of type from may be stored in a place of type to, looking at type arguments too.
	 * Type arguments compare covariantly; a wildcard compares with its bound; raw types and unresolved
	 * type variables match anything.
	 */
	public static boolean assignableFrom(Type to, Type from) {
		if (to instanceof WildcardType) {
			WildcardType w = (WildcardType) to;
			boolean toSuper = w.getLowerBounds().length > 0;
			Type bound = toSuper ? w.getLowerBounds()[0] : w.getUpperBounds()[0];
			if (!toSuper && bound == Object.class) return true;
			if (from instanceof WildcardType) {
				WildcardType f = (WildcardType) from;
				boolean fromSuper = f.getLowerBounds().length > 0;
				return toSuper == fromSuper && assignableFrom(bound, fromSuper ? f.getLowerBounds()[0] : f.getUpperBounds()[0]);
			}
			return toSuper ? assignableFrom(from, bound) : assignableFrom(bound, from);
		}
		if (from instanceof WildcardType) {
			WildcardType f = (WildcardType) from;
			return f.getLowerBounds().length > 0 ? assignableFrom(to, f.getLowerBounds()[0]) : assignableFrom(f.getUpperBounds()[0], to);
		}
		if (from instanceof TypeVariable) return true;
		Class<?> toRaw = raw(to);
		if (!toRaw.isAssignableFrom(raw(from))) return false;
		if (!(to instanceof ParameterizedType)) return true;
		Type[] want = ((ParameterizedType) to).getActualTypeArguments();
		Type[] have = typeArguments(toRaw, raw(from), from instanceof ParameterizedType ? ((ParameterizedType) from).getActualTypeArguments() : raw(from).getTypeParameters());
		for (int i = 0; have != null && i < want.length; i++)
			if (!assignableFrom(want[i], have[i])) return false;
		return true;
	}

	/** The type arguments that c, parameterized with args, gives to its supertype target. */
	private static Type[] typeArguments(Class<?> target, Class<?> c, Type[] args) {
		if (c == target) return args;
		List<Type> supers = Empty.list(Arrays.asList(c.getGenericInterfaces()));
		if (c.getGenericSuperclass() != null) supers.add(c.getGenericSuperclass());
		List<TypeVariable<?>> vars = Arrays.asList(c.getTypeParameters());
		for (Type sup : supers) {
			Class<?> sc = raw(sup);
			if (!target.isAssignableFrom(sc)) continue;
			Type[] supArgs = sup instanceof ParameterizedType ? ((ParameterizedType) sup).getActualTypeArguments().clone() : sc.getTypeParameters();
			for (int i = 0; i < supArgs.length; i++) {
				int k = vars.indexOf(supArgs[i]);
				if (k >= 0 && k < args.length) supArgs[i] = args[k];
			}
			return typeArguments(target, sc, supArgs);
		}
		return null;
	}

	private static Class<?> raw(Type t) {
		if (t instanceof Class) return (Class<?>) t;
		if (t instanceof ParameterizedType) return (Class<?>) ((ParameterizedType) t).getRawType();
		if (t instanceof GenericArrayType) return Array.newInstance(raw(((GenericArrayType) t).getGenericComponentType()), 0).getClass();
		if (t instanceof TypeVariable) return raw(((TypeVariable<?>) t).getBounds()[0]);
		return raw(((WildcardType) t).getUpperBounds()[0]);
	}
}
