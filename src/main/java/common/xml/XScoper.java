package common.xml;

/** Something which has a context to either import into or read from. */
public interface XScoper {
	/** Scope this context, either import this into the given context, or setup another context from this context. */
	XContext scope(XContext context);
}
