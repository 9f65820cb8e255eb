package tiny.test;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** What a test (or a class it starts) may leave behind without failing the test run. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Leaks {
	/** Kinds of threads that may outlive the test. */
	enum LeakingThreadType {
		FUBAR, HTMLUNIT, JETTY, PROXOOL
	}

	LeakingThreadType[] threads() default {};

	/** Whether database connections may stay open. */
	boolean database() default false;
}
