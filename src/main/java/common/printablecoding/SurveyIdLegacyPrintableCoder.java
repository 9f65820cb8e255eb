/*
 * Survey-id coder with a 33-character lowercase alphabet whose order fixes digit values.
 */
package common.printablecoding;

public class SurveyIdLegacyPrintableCoder  extends SurveyIdPrintableCoder {
	
	@Override
	protected String printableChars() {
		return "abcdefghijkmonpqrstuvwxyz23456789";
	}

}
