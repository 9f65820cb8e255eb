package wellavik.openproxy;

/** Tells whether a client address is an open proxy (still to be written). */
public class OpenProxyDetector
{
}
