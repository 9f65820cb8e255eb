/*
 * Survey-id coder over a 25-character alphabet without vowels, 0 or 1.
 */
package common.printablecoding;

public class SurveyIdNoVowelPrintableCoder extends SurveyIdPrintableCoder {
	
	public static final String PRINTABLE_CHARS = "bcdfhkmnprstvwxyz23456789";

	@Override
	protected String printableChars() {
		return PRINTABLE_CHARS;
	}

}
