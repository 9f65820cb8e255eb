package wellavik.pub.ctx;

/**
 * A Context that also carries a TypedMap of arguments.
 */
public interface ContextWithArgs extends Context, HasArguments { }
