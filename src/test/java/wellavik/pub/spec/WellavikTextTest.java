package wellavik.pub.spec;

import org.junit.Assert;
import org.junit.Test;

/** The engine's UI texts: a spec's static translations over the defaults. */
public class WellavikTextTest {
	@Test
	public void testTranslations() throws Exception {
		SurveySpec spec = SurveySpec.MARKUP.reader().read(
			"<spec id='t' version='104'><translate-static key='NEXT_BUTTON' text='Weiter'/><page pagename='p'/></spec>");
		// NEXT_BUTTON found by key takes the spec's translation; BACK_BUTTON, untranslated, keeps
		// its default.
		Assert.assertEquals("Weiter", spec.getTranslationFor(WellavikText.forKey("NEXT_BUTTON")));
		Assert.assertEquals("Back", spec.getTranslationFor(WellavikText.BACK_BUTTON));
		// "as above" takes the comment of the text before; an unknown key is the dash
		Assert.assertEquals("Navigation buttons", WellavikText.FINISH_BUTTON.getInstructionsForTranslator());
		Assert.assertEquals("-", spec.getTranslationFor(WellavikText.forKey("NO_SUCH_TEXT")));
	}
}
