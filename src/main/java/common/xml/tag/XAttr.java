package common.xml.tag;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The field (or an xmlGetX() method paired with xmlSetX(String)) is an XML attribute. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.METHOD })
public @interface XAttr {
	/** The attribute name; empty means the field name. */
	String value() default "";

	String desc() default "";
}
