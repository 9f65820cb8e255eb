/*
 * Holds XML-bound survey settings; a BrandRule pairs country ids with an optional condition, a
 * list of brand ids and an and-up-to count.
 */
package wellavik.pub.rt;

import common.xml.tag.XAttr;
import common.xml.tag.XCallback;
import common.xml.tag.XConstructor;
import common.xml.tag.XOptional;
import common.xml.tag.XType;

import java.util.Arrays;

import org.xml.sax.SAXException;

import wellavik.pub.cond.Condition;

@XType("rt-config")
public class RTSurveyConfig {
	
	@XType("brand-rule")
	public static class BrandRule implements XCallback.Verify {
		
		@XAttr("countries") public int[] countryIds = new int[0];
		@XAttr("conditon") @XOptional public Condition cond = Condition.TRUE;
		@XAttr("brands") @XOptional public int[] brandIds = new int[0];
		@XAttr("and-up-to") public int andUpTo;
		
		@XConstructor private BrandRule() {}
		public BrandRule(int[] countryIds, Condition cond, int[] brandIds, int andUpTo) {
			this.countryIds = countryIds;
			this.cond = cond;
			this.brandIds = brandIds;
			this.andUpTo = andUpTo;
			// Keeps both id arrays in ascending order when a rule is built in code.
			sort();
		}
		
		public String toString() {
			return "BrandRule" + Arrays.deepToString(new Object[]{countryIds, cond, brandIds, andUpTo});
		}

		@Override
		public void xVerify() throws SAXException {sort();}
		
		private void sort() {
			Arrays.sort(countryIds);
			Arrays.sort(brandIds);
		}
		
	};
	
}
