package common.xml.tag;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The class is bound to the XML element of this name. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface XType {
	/** The tag name. */
	String value();

	String desc() default "";

	/** Classes to include in a markup along with this one. */
	Class<?>[] needs() default {};
}
