package common.xml.tag;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The Map field holds simple key/value pairs, each an empty element with a key and a value attribute. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface XSimpleMap {
	String tagName();

	String keyAttr() default "key";

	String valueAttr() default "value";
}
