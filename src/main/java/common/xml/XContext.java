package common.xml;

import common.Tiny;

import org.xml.sax.SAXException;

/**
 * An object passed down the read or write stack to handle dereferencing of
 * objects.
 */
public interface XContext {
    /**
     * locate an object of type c identified by this id. id may be a symbol, so
     * this isn't necessarily a cast to (c) ...
     * 
     * @throws SAXException
     *             if the object can't be found.
     */
    Object getObject(String id, Class<?> c) throws SAXException;

    /**
     * find the id for this object. Note that this method does not need to
     * create the object if it was not found, unlike the
     * {@link #getObject(String, Class)} call.
     * 
     * @throws SAXException
     *             if the object can't be found
     */
    String getKey(Object obj, Class<?> t) throws SAXException;

    /** get an injector object from this context tree. */
    public XInjector getInjector();

    /** a base class that provides a default getInjector method. */
    public abstract class XContextBase implements XContext {

        // this is where we would define like a TypeRegistry type of object,
        // that we could use to lookup a special feature like this... The idea
        // being, someone asks for an injector, we go, "aha, there is a
        // InjectionService type of injector available -- is it loaded? is it
        // registered? yes? ok then.".
        //
        // this ties us strongly to some kind of service concept like that. Do we want to do that?
        //
        private final XInjector injector;

        public XContextBase(final XInjector injector) {
            this.injector = injector;
        }

        public XContextBase() {
            this(XInjector.DEFAULT);
        }

        @Override
        public XInjector getInjector() {
            return injector;
        }
    }

    /** a base class for one that only handles a single type */
    public abstract class SingleType<T> extends XContextBase {

        // context enabled by the (objects
        // containing subObjects) thing.. I guess this provides the key,
        // dereference
        // services. this is only relevant when constructing objects for writing
        // them out to a stream.

        protected final Class<T> clazz;
        private final XContext parent;

        public SingleType(final XContext parent, final Class<T> clazz) {
            // A single-type context always uses its parent's injector.
            super(parent.getInjector());
            this.parent = parent;
            this.clazz = clazz;
        }

        @Override
        public final String getKey(Object obj, final Class<?> type) throws SAXException {
            // Classes are compared by identity, so a subclass of clazz is passed to the parent,
            // not handled here.
            if (clazz == type) {
                try {
                    // The type may match while obj is not a T; that case is reported as an
                    // XException.
                    return find(clazz.cast(obj));
                } catch (final ClassCastException cce) {
                    throw new XException("Object " + Tiny.longName(obj) + " should have been of type " + type);
                }
            } else {
                return parent.getKey(obj, type);
            }
        }

        protected abstract String find(T obj);

        protected abstract T get(String id) throws SAXException;

        @Override
        public final Object getObject(final String id, final Class<?> type) throws SAXException {
            if (clazz == type) {
                return get(id);
            } else {
                return parent.getObject(id, type);
            }
        }
    }

    /** a context that handles no types, and simply raises an error. */
    public class XContextEmpty extends XContextBase {

        public XContextEmpty(final XInjector injector) {
            super(injector);
        }

        public XContextEmpty() {
            super();
        }

        @Override
        public String getKey(final Object obj, final Class<?> type) throws SAXException {
            // Ends any lookup chain with an error, for every type.
            throw new XException("Attempting to write a reference to " + Tiny.longName(obj) + ", but there is no registered scope handler for type " + type);
        }

        @Override
        public Object getObject(final String id, final Class<?> c) throws SAXException {
            throw new XException("No " + c + " found for id " + id);
        }
    }

    /**
     * Shared context using XInjector.DEFAULT, also used by ClusterRPCBase for calls made without a
     * context.
     */
    public static XContext EMPTY = new XContextEmpty();
}
