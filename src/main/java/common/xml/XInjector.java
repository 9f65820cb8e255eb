package common.xml;

import java.lang.reflect.Constructor;
import java.util.Map;

import tiny.Empty;

/**
 * used to inject dependency services into newly constructed objects. This may
 * not be thread-safe. This is because some injectors may need to parse xml
 * files and so on, which might be a little racy. Note that the default injector
 * is thread-safe.
 */
public interface XInjector {
    public void inject(Object x);

    public Object create(Class<?> clazz) throws XException;

    /** the default injector fills in nothing (uses an empty constructor) */
    public final static XInjector DEFAULT = new XInjectorDefault();

    // -- impl: a default facade for injecting services ----------------------

    public static class XInjectorDefault implements XInjector {

        /**
         * Caches one constructor per class. Two threads may both look one up; each finds the same
         * constructor, so the second put is harmless.
         */
        private final Map<Class<?>, Constructor> consMap = Empty.concurrentMap();

        @Override
        public Object create(final Class<?> clazz) throws XException {
            Constructor cons = consMap.get(clazz);
            if (cons == null) {
                cons = findOrMakeConstructor(clazz);
                // Needed so private zero-arg constructors can be called.
                cons.setAccessible(true);
                consMap.put(clazz, cons);
            }
            try {
                return cons.newInstance();
            } catch (final Exception e) {
                // Any failure while constructing, including an exception thrown by the constructor
                // itself, surfaces as an XException.
                throw new XException(e);
            }
        }

        @Override
        public void inject(final Object obj) {
            // nop
        }

        private Constructor<?> findOrMakeConstructor(final Class<?> targ) {
            for (final Constructor c : targ.getDeclaredConstructors()) {
                if (c.getParameterTypes().length == 0) {
                    return c;
                }
            }
            // Thrown outside the try in create, so a class with no zero-arg constructor fails with
            // this Error, not an XException.
            throw new AssertionError("No suitable constructor found in " + targ + ". Add a zero-arg constructor.");
        }
    }
}
