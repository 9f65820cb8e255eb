package common.jsUnit;

/**
 * The JavaScript tests that jsTests.xml lists, run in Rhino by {@link JsTest}. JsTest is a TestSuite without a
 * suite() method, which surefire does not run by itself: this class hands it over.
 */
public class JsUnitTest {
	/**
	 * JUnit 3 style runners look up this static suite() by name.
	 */
	public static junit.framework.Test suite() throws Exception {
		return new JsTest();
	}
}
