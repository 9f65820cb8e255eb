/*
 * Builds a JUnit suite from the jsTests.xml resource, which lists JavaScript test files and the
 * scripts each one depends on. For every file, the whole script set is evaluated once in a fresh
 * scope to ask testing.getTestNames() for its test names, and one JsTestCase is added per name.
 * Each case evaluates everything again in its own new scope and calls testing.runTest with its
 * name. A non-empty returned string fails the test with that message.
 */
package common.jsUnit;

import common.Common;
import common.js.RhinoScope;
import common.xml.XMarkup;
import common.xml.tag.XAttr;
import common.xml.tag.XChild;
import common.xml.tag.XOptional;
import common.xml.tag.XType;

import tiny.Rethrow;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextAction;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.xml.sax.SAXException;

/**
 * JS Unit testing utility.
 * 
 */
public class JsTest extends TestSuite {

	/**
	 * Maps the tests root element and the nested jstest and dependency elements onto the classes
	 * below.
	 */
	private static final XMarkup<JsTestList> XML = XMarkup.forClass(JsTestList.class).includeNested(
			JsTest.class);

	//
	// TEST INFRASTRUCTURE
	//
	public JsTest() throws IOException, SAXException {
		JsTestList testxml = XML.instance().reader()
				.read(new BufferedInputStream(Common.getResourceAsStream(JsTest.class, "jsTests.xml")));

		List<JsTestFile> files = testxml.getTests();
		for (JsTestFile file : files) {
			List<JsTestCase> tests = file.getTestCases();
			for (JsTestCase test : tests) {
				addTest(test);
			}
		}
	}

	public static void main(String[] args) throws IOException, SAXException {
		TestRunner.run(new JsTest());
	}

	private static Object evaluateJsFile(Context cx, Scriptable scope, File file) throws IOException {
		return cx.evaluateString(scope, Common.readFileToString(file), file.getPath(), 1, null);
	}

	private static Object evaluateJsResource(Context cx, Scriptable scope, String resource) {
		return cx.evaluateString(scope, Common.readResourceToString(JsTest.class, resource), resource, 1, null);
	}

	/**
	 * The order matters: asserts.js, then dependencies in XML order, then the test file, then
	 * runtests.js. Each script can use what the earlier ones defined, and the testing object used
	 * later must exist once all have run.
	 */
	static Scriptable initJS(Context cx, List<File> jsfiles, File testfile) throws IOException {
		Scriptable scope = RhinoScope.getScopeInstance(cx);
		evaluateJsResource(cx, scope, "asserts.js");
		for (File file : jsfiles) {
			evaluateJsFile(cx, scope, file);
		}
		evaluateJsFile(cx, scope, testfile);
		evaluateJsResource(cx, scope, "runtests.js");
		return scope;
	}

	//
	// XML CLASSES
	//
	@XType("tests")
	private static class JsTestList {
		@XChild
		private List<JsTestFile> tests = new ArrayList<>();

		List<JsTestFile> getTests() {
			return tests;
		}
	}

	@XType("jstest")
	static class JsTestFile {
		@XAttr("file")
		private String filename;

		@XChild
		@XOptional
		private List<JsDependency> dependencies = new ArrayList<>();

		/**
		 * Relative file names resolve against the process's working directory; a missing test or
		 * dependency file fails suite construction with IllegalArgumentException.
		 */
		List<JsTestCase> getTestCases() throws IOException {
			List<JsTestCase> testcases = new ArrayList<>();
			File file = new File(filename);
			if (!file.exists()) {
				throw new IllegalArgumentException("File not found: " + filename);
			}

			List<File> files = new ArrayList<>();
			for (JsDependency dep : dependencies) {
				files.add(dep.getFile());
			}

			List<String> names = getTestNames(file, files);
			for (String name : names) {
				testcases.add(new JsTestCase(name, file, files));
			}
			return testcases;
		}

		private List<String> getTestNames(final File testfile, final List<File> jsfiles) throws IOException {
			return RhinoScope.callGeneric(new RhinoScope.ContextActionGenericThrowing<List<String>, IOException>() {
                        public List<String> run(Context cx) throws IOException {
                                Scriptable scope = initJS(cx, jsfiles, testfile);
                                // testing.getTestNames() must return an array-like object with a
                                // length property.
                                Scriptable result = (Scriptable) cx.evaluateString(scope, "result = testing.getTestNames();", "gettests", 1, null);
                                // JavaScript numbers are doubles, so the length arrives as text
                                // such as 3.0 and is parsed and truncated to 3.
                                int length = (int) Double.parseDouble(ScriptableObject.getProperty(result, "length").toString());

                                List<String> names = new ArrayList<>();
                                for (int i = 0; i < length; i++) {
                                        names.add(result.get(i, result).toString());
                                }
                                return names;
                        }
                });
		}

		private JsTestFile() {
		}
	}

	@XType("dependency")
	private static class JsDependency {
		@XAttr("file")
		String filename;

		File getFile() {
			File file = new File(filename);
			if (!file.exists()) {
				throw new IllegalArgumentException("File not found: " + filename);
			}

			return file;
		}
	}

	static class JsTestCase extends TestCase {
		List<File> jsfiles;
		File testfile;
		String name;

		public JsTestCase(String name, File testfile, List<File> jsfiles) {
			// The JUnit name is prefixed with the file name, as in math.js: testAdd, so equal test
			// names in different files stay distinct.
			super.setName(testfile.getName() + ": " + name);
			this.name = name;
			this.jsfiles = jsfiles;
			this.testfile = testfile;
		}

		@Override
		public void runTest() throws IOException {
			RhinoScope.call(new ContextAction() {
                public Object run(Context cx) {
                        Scriptable scope = null;
                        try {
                                scope = initJS(cx, jsfiles, testfile);
                        } catch (IOException e) {
                                // ContextAction.run cannot declare IOException, so it is passed to
                                // Rethrow.rethrow.
                                Rethrow.rethrow(e);
                        }
                        // Evaluating the bare expression testing fetches the object defined by the
                        // loaded scripts.
                        Scriptable obj = (Scriptable) cx.evaluateString(scope, "testing", "preparetest", 1, null);
                        Function fn = (Function) ScriptableObject.getProperty(obj, "runTest");
                        // runTest is called with testing as this; an empty string means the test
                        // passed.
                        String result = fn.call(cx, scope, obj, new Object[] { name }).toString();
                        if (!"".equals(result))
                                fail(result);
                        return null;
                }
        });
		}
	}
}
