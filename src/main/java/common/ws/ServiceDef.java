package common.ws;

import common.xml.XMarkup;

/**
 * All the information about a certain type of service.
 *  
 *
 * @param <Q> XMarkup Q request class
 * @param <A> XMarkup A response class
 * @param <Z> exception class
 */
public class ServiceDef<Q, A, Z extends Throwable> {

  /**
   * The q and a markups read the request XML and write the response XML. The key selects the
   * service in ServiceServlet.
   */
  private final XMarkup<Q> q;
  private final XMarkup<A> a;
  private final Class<Z> z;
  private final String key;
  private final String name;

  public ServiceDef(XMarkup<Q> q, XMarkup<A> a, Class<Z> z, String key, String name) {
    this.q = q;
    this.a = a;
    this.z = z;
    this.key = key;
    this.name = name;
  }

  public String getKey() {
    return key;
  }

  public String getName() {
    return name;
  }

  public XMarkup<Q> getQmarkup() {
    return q;
  }

  public XMarkup<A> getAmarkup() {
    return a;
  }

  public Class<Z> getExceptionClass() {
    return z;
  }

  @Override
  public String toString() {
    return new StringBuilder("ServiceDef: ").append(getKey()).toString();
  }

  /** Sugar factory method with an explicit ID key and name. */
  public static <Q,A,Z extends Exception> ServiceDef<Q, A, Z> define(XMarkup<Q> q, XMarkup<A> a, Class<Z> z, String key, String name) {
    return new ServiceDef<Q, A, Z>(q, a, z, key, name);
  }

  /** Marker exception for services that declare no exception of their own. */
  @SuppressWarnings("serial")
  public static class NoException extends RuntimeException {}
  /**
   * For services with no exception of their own: NoException stands in for Z.
   */
  public static <Q,A> ServiceDef<Q, A, NoException> define(XMarkup<Q> q, XMarkup<A> a, String key, String name) {
    return new ServiceDef<Q, A, NoException>(q, a, NoException.class, key, name);
  }

  /** Sugar factory method that uses the markup's name as the ID key. */
  public static <Q,A> ServiceDef<Q, A, NoException> define(XMarkup<Q> q, XMarkup<A> a) {
    // The key is the simple class name and the name is the full one, so common.ws.Foo gets key
    // "Foo". Two request classes with the same simple name get the same key, and register()
    // rejects the second.
    Class<Q> baseClass = q.getBaseClass();
    return define(q, a, baseClass.getSimpleName(), baseClass.getName());
  }

  /** Sugar factory method that uses the markup's name as the ID key. */
  public static <Q,A> ServiceDef<Q, A, NoException> define(Class<Q> qc, Class<A> ac) {
    return define(qc, ac, NoException.class);
  }
  /**
   * Uses the same key rule as above, deriving both markups from the classes.
   */
  public static <Q,A,Z extends Throwable> ServiceDef<Q, A, Z> define(Class<Q> qc, Class<A> ac, Class<Z> ez) {
    XMarkup<Q> q = XMarkup.forClass(qc);
    XMarkup<A> a = XMarkup.forClass(ac);
    String key = qc.getSimpleName();
    String name = qc.getName();
    return new ServiceDef<Q, A, Z>(q, a, ez, key, name);
  }
  
  /**
   * Creates a new request object through the request class's no-arg constructor.
   */
  public Q getEmptyObject() {
    // The request class needs an accessible no-arg constructor. Any failure to build one becomes
    // an AssertionError.
    try {
      return getQmarkup().getBaseClass().newInstance();
    } catch (Exception e) {
      throw new AssertionError(e);
    }

  }
}
