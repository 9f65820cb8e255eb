/*
 * Builds a captioned group whose condition is fixed to Condition.FALSE.
 */
package wellavik.pub.spec;

import common.xml.tag.XType;

import wellavik.pub.cond.Condition;

@XType("expiration-page")
public class ExpirationPage extends Group {
	@SuppressWarnings("unused")
	ExpirationPage() {}
	public ExpirationPage(String caption) {
		super(caption);
		setCondition(Condition.FALSE);
	}
}
