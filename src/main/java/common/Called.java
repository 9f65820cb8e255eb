/*
 * Annotation with an optional text value and an optional class.
 */
package common;

public @interface Called {
  String value() default "";

  Class<?> from() default Object.class;
}
