package wellavik.pub.spec;

/**
 * A source of named parameters whose values come back without conversion to any type.
 */
public interface ParamSource {
	/** @return untyped parameter */
	CharSequence getParam(String name);
}
