/*
 * Runs one lookup-and-store sequence against the persistent fixture for each combination of case
 * sensitivity and primary-store choice, four runs in all. Each run builds a fresh injector, checks
 * that the code is unused, stores it, finds it again and sees a second store refused. When
 * case-insensitive it looks up the uppercased code, so MYCODE matches the stored mycode. Each run
 * then confirms that another domain does not see the code.
 */
package wellavik.pub.spec;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Stage;

import wellavik.pub.test.SETestUtils;
import wellavik.test.PersistentSEFixture;

import tiny.test.TestCaseWithFixtures;

public class DuplicateCodeCheckerTest extends TestCaseWithFixtures {

	private static final String TEST_CODE = "myCode";
	private static final String TEST_BALLOT_ID = "ballotId";
	private PersistentSEFixture persistentSEFixture = new PersistentSEFixture();

	public DuplicateCodeCheckerTest() {
		addFixture(persistentSEFixture);
	}

	public void testLookupAndStore() throws Exception {
		testLookupAndStore(false);
	}

	public void testLookupAndStoreInsensitive() throws Exception {
		testLookupAndStore(true);
	}

	private void testLookupAndStore(boolean caseInsensitive) throws Exception {
		testLookupAndStore(caseInsensitive, false);
		// Both runs use the same code, so each starts by asserting it is unused in whichever
		// backend the module makes primary.
		testLookupAndStore(caseInsensitive, true);
	}

	private void testLookupAndStore(boolean caseInsensitive, boolean storePrimary) throws Exception {
		Injector injector = Guice.createInjector(Stage.DEVELOPMENT,
				new SETestUtils.SpecRenderModulePersistentTst(persistentSEFixture, storePrimary));

		DuplicateCodeCheckerImpl.DuplicateCodeCheckerFactory factory = injector.getInstance(DuplicateCodeCheckerImpl.DuplicateCodeCheckerFactory.class);

		DuplicateCodeChecker dcc = factory.create("myDomain", caseInsensitive);
		assertFalse(dcc.isCodeUsed(TEST_CODE));
		assertTrue(dcc.storeCode(TEST_CODE, TEST_BALLOT_ID));
		String code = caseInsensitive ? TEST_CODE.toUpperCase() : TEST_CODE;
		assertTrue(dcc.isCodeUsed(code));
		assertFalse(dcc.storeCode(code, TEST_BALLOT_ID));

		assertFalse(factory.create("anotherDomain", false).isCodeUsed(code));
	}
}
