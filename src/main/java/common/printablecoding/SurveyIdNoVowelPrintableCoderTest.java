/*
 * Pins no-vowel survey-id strings, prefixed 'c' for ordinal 2, to the same 8-byte ids as the
 * legacy test; the smaller radix of 25 makes each string one character longer, 15 against 14.
 */
package common.printablecoding;

public class SurveyIdNoVowelPrintableCoderTest extends SurveyIdPrintableCoderTest {

	@Override
	protected PrintableCoderSelector getSelector() {
		return PrintableCoderSelector.SURVEY_ID_NO_VOWEL;
	}

	public void testBackwardCompatibility() throws Exception {
		// these sequences must be valid and their enoding should never change
		checkBackwardCompatibility("c97wn2t7mwnk7n2", 0x01,0x38,0x4f,(byte)0x80,0x7f,0x00,(byte)0xc8,0x64);
		checkBackwardCompatibility("ctp648br8x837f7", 0x01,0x00,0x00,0x00,0x00,0x00,0x00,0x00);
		checkBackwardCompatibility("c3bhxx55ns5vs66", 0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00);
		checkBackwardCompatibility("chdwdsffr3rhyt9", 0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x01);
	}

}
