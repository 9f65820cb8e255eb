package wellavik.pub.spec;

import common.Common;
import common.xml.tag.XAttr;
import common.xml.tag.XConstructor;
import common.xml.tag.XType;

import java.util.MissingResourceException;

import org.apache.commons.logging.Log;

import wellavik.pub.ctx.RenderContext;
import wellavik.pub.ctx.Space;
import wellavik.pub.feed.Ballot;
import wellavik.pub.rt.RTUtils;

import tiny.exception.TinyException;

/**
 * class BlockInclude -- blocks can include a survey specification
 */
@XType("blockinclude")
public class BlockInclude extends PieceNoInput
{
    private static final Log LOG = Common.getLog();

    @XAttr("company")
    public String company;

    @XAttr("surveySpecId")
    public String surveySpecId;

    @XConstructor
    public BlockInclude()
    {
        this("No company", "No survey id");
    }

    @XConstructor
    public BlockInclude(String company, String surveySpecId)
    {
        this.company = company;
        this.surveySpecId = surveySpecId;
    }

    public Object renderInstance(RenderContext s)
    {
        // Renders nothing itself.
        return null;
    }
    
    public String getSurveySpecId()
    {
        return surveySpecId;
    }

    public String getCompany()
    {
        return company;
    }
    
    @Override
    public String toString()
    {
        // This text becomes the key in MissingBlockIncludeException.
        return String.format("%s[%s/%s]", super.toString(), company, surveySpecId);
    }

    /**
     * Creates a ballot for the survey spec included by the passed ballot.
     * @param ss store to look up the included survey spec in
     * @param ballot ballot with an included survey spec
     * @return the new ballot, or null if there is no included survey spec or it can't be retrieved.
     */
    public static Ballot createIncludedBallot(final Space<SurveySpec> ss, Ballot ballot) {
        // A ballot without an included spec id gives null without touching the store.
        if (ballot.includedSurveySpecId != null) {
            Ballot newBallot;
            try {
                SurveySpec spec = ss.getByKey(ballot.includedSurveySpecId);
                // The id joins the company prefix, included spec id and original ballot id, so
                // each source ballot gets its own included ballot.
                newBallot = new Ballot(RTUtils.getRivalTrackerPrefix(ballot.includedCompany) + "-" + ballot.includedSurveySpecId + "-" + ballot.getId(), spec);
                ballot.copyInto(newBallot);
                // Status is set explicitly after copyInto.
                newBallot.setStatus(ballot.getStatus());
                return newBallot;
            }
            catch (TinyException e)
            {
                // A lookup failure is only logged, and the method returns null.
                LOG.warn("Failed to retrieve included survey spec for ballot "+ballot, e);
            }
        }
        return null;
    }
    @SuppressWarnings("serial")
    private static class MissingBlockIncludeException extends MissingResourceException
    {
        MissingBlockIncludeException(Exception cause, String key)
        {
            super("Unable to resolve BlockInclude reference " + key, SurveySpec.class.getName(), key);
            this.initCause(cause);
        }
    }

    public SurveySpec resolveSurveySpec(Space<SurveySpec> specStore)
    {
        try
        {
            // The store key is company and spec id joined by a hyphen, e.g. "c1-s1".
            return specStore.getByKey(company + "-" + surveySpecId);
        }
        catch (TinyException e)
        {
            // Rethrows as an unchecked MissingResourceException that keeps the store failure as
            // its cause.
            throw new MissingBlockIncludeException(e, toString());
        }
    }
}
