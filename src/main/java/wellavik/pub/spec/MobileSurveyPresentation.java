/*
 * Presentation type for the mobilePresentation tag, with a copy constructor from another
 * SurveyPresentation and nothing of its own.
 */
package wellavik.pub.spec;

import common.xml.tag.XType;

@XType("mobilePresentation")
public class MobileSurveyPresentation extends SurveyPresentation
{
    public MobileSurveyPresentation() { }

    public MobileSurveyPresentation(SurveyPresentation pres) { super(pres); }
}
