/*
 * Holds a survey's presentation settings, mapped to and from XML by the annotations: a
 * colon-separated chain of template names and a map of named string parameters.
 */
package wellavik.pub.spec;

import common.xml.tag.XAttr;
import common.xml.tag.XOptional;
import common.xml.tag.XSimpleMap;
import common.xml.tag.XType;

import java.util.Map;

import tiny.Empty;
import tiny.Strings;
import tiny.Utils;

@XType("presentation")
public class SurveyPresentation
{
    private static final String TEMPLATE_SEPARATOR = ":";
    public static final String FILE_MANAGER_PREFIX = "file-prefix";

    @XAttr("template-chain") @XOptional
    public String templateChain = "";

    @XOptional
    @XSimpleMap(keyAttr = "name", valueAttr = "value", tagName = "parameter")
    private final Map<String, String> values = Empty.linkedHashMap();

    public SurveyPresentation(final SurveyPresentation pres)
    {
        templateChain = pres.templateChain;
        values.putAll(pres.values);
    }

    public SurveyPresentation()
    {
    }

    public void setParam(final String attributeName, final String attributeValue)
    {
        values.put(attributeName, attributeValue);
    }

    public String getParam(final String attribute)
    {
        return values.get(attribute);
    }

    public boolean hasValues()
    {
        return !values.isEmpty();
    }

    public void addTemplateToEnd(final String chain)
    {
        // Appends only when chain has content: with templateChain "a", adding "b" gives "a:b",
        // while on an empty chain "b" becomes the whole chain, so no leading colon appears.
        if (Strings.hasContent(chain))
            if (Strings.hasContent(templateChain))
                templateChain += TEMPLATE_SEPARATOR + chain;
            else
                templateChain = chain;
    }

    public String[] getTemplates()
    {
        // An empty chain splits to a single empty string, not an empty array, so callers see one
        // blank template name.
        return templateChain.split(TEMPLATE_SEPARATOR);
    }

    public String getWellavikFileManagerPrefix()
    {
        return Utils.coalesce(new String[]{getParam(FILE_MANAGER_PREFIX),
                              "/sfilemanager"});
    }

    @Override
    public String toString()
    {
        return values.values().toString();
    }

}
