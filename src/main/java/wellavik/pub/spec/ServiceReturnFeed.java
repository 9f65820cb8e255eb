/*
 * XML-bound holder for a return feed: a required URL and an optional time that stays 600 when the
 * attribute is absent.
 */
package wellavik.pub.spec;

import common.xml.tag.XAttr;
import common.xml.tag.XConstructor;
import common.xml.tag.XOptional;
import common.xml.tag.XType;

import java.net.URL;

@XType("return-feed")
public class ServiceReturnFeed
{
    @XConstructor
    ServiceReturnFeed()
    {
        /* no-op */
    }

    public ServiceReturnFeed(URL url)
    {
        this.url = url;
    }

    @XAttr("url")
    public URL url;

    @XAttr("time")
    @XOptional
    public int time = 600;
}
