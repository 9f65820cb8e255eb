/*
 * Pins legacy survey-id strings, prefixed 'a' for ordinal 0, to their 8-byte ids in both
 * directions; even all-zero bytes give a varied string because the ids are encrypted before
 * encoding.
 */
package common.printablecoding;

public class SurveyIdLegacyPrintableCoderTest extends SurveyIdPrintableCoderTest {

	@Override
	protected PrintableCoderSelector getSelector() {
		return PrintableCoderSelector.SURVEY_ID_LEGACY;
	}
	
	public void testBackwardCompatibility() throws Exception {
		// these byte sequences must be valid and their encoding should never change
		checkBackwardCompatibility("argrqj4yjs2rqq", 0x01,0x38,0x4f,(byte)0x80,0x7f,0x00,(byte)0xc8,0x64);
		checkBackwardCompatibility("a487cchbsvuh3u", 0x01,0x00,0x00,0x00,0x00,0x00,0x00,0x00);
		checkBackwardCompatibility("aizpzj6xbzdnsu", 0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00);
		checkBackwardCompatibility("aek6bhb6fr9i5w", 0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x01);
	}

}
