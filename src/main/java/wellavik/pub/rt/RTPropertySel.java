/*
 * Renders and reads a property choice narrowed by the country, state, brand and DMA stored in
 * RTVars and by the stay date in the context. getProperties asks the provider for open properties
 * on each call, so hasContent, rendering and input handling all filter against the current
 * context. A posted property id stores that property's id and name. A posted '-' stores
 * OTHER_PROPERTY with a generic name, and anything else clears the property field.
 */
package wellavik.pub.rt;

import common.Called;
import common.Common;
import common.xml.tag.XAttr;
import common.xml.tag.XChild;
import common.xml.tag.XConstructor;
import common.xml.tag.XOptional;
import common.xml.tag.XType;

import org.joda.time.DateTime;

import java.util.Date;
import java.util.List;

import rtserver.pub.RTLoaderConnector;
import rtserver.pub.RTProperty;

import wellavik.pub.ctx.Context;
import wellavik.pub.ctx.InputContext;
import wellavik.pub.ctx.RenderContext;
import wellavik.pub.ctx.Template;
import wellavik.pub.spec.Piece;

import tiny.Compare;

@XType("rival-tracker-property")
public class RTPropertySel extends Piece {

    private static final String FIELD_NAME = "--rt-property";
    /**
     * Value stored in propF when the '-' row is chosen; rendering checks for it to mark that row
     * as checked.
     */
    public static final int OTHER_PROPERTY = -1;

    /**
     * Resolved on first use so that isNewRT, set by a constructor or the XML mapping, picks the
     * international or domestic source; the result is then cached.
     */
    private RTProvider rtProvider = null;
    private RTProvider getRTProvider(){
        RTProvider provider;
        if (rtProvider == null) {
            provider = RTProvider.get(isNewRT ? RTLoaderConnector.RTSource.INTERNATIONAL : RTLoaderConnector.RTSource.DOMESTIC);
            rtProvider = provider;
        }else{
            provider = rtProvider; //already set up by last hit of this method
        }
        return provider;
    }

    @XChild
    RTVars var;

    @XOptional @XAttr
    boolean isNewRT;

    @SuppressWarnings("unused")
    @XConstructor
    private RTPropertySel() {
    }

    public RTPropertySel(RTVars var, boolean isNewRT) {
        this.var = var;
        this.isNewRT = isNewRT;
    }

    /**
     * Row contract for the rtPropList template: the id posted back, whether the row is prechecked,
     * and its display columns.
     */
    @Called
    public static interface Entry {
        boolean isChecked();
        String getId();
        String[] getCols();
    }

    @Override
    public void handleInput(InputContext s) {
        String chosen = s.getString(FIELD_NAME);
        // get the RTProperty out of the data manager, as we're going to
        // store stuff from it to the session vars...
        RTProperty property = getRTProvider().getRTProperties().get(Common.parsePositiveOr0Int(chosen));

        if("-".equals(chosen)) {
            s.getBox(var.propF).set(OTHER_PROPERTY);
            var.setGenericPropName(s, getRTProvider());
        } else if(getProperties(s).contains(property)) {
            s.getBox(var.propF).set(property.getId());
            s.getBox(var.propNameF).set(property.getName());
        } else {
            s.getBox(var.propF).clear();
        }
    }

    @Override
    public Object renderInstance(final RenderContext s) {
        List<RTProperty> plist = getProperties(s);

        // Renders nothing when no property matches, so the '-' row is not offered either.
        if(plist == null || plist.isEmpty())
            return s.nothing();

        Template t = s.makeBlock("rtPropList");

        t.setTextAttribute("caption", caption, s);
        t.setAttribute("inputname", FIELD_NAME);

        // One Entry per property is set under the same 'properties' attribute. Each reads propF
        // when it is asked whether it is checked, and the columns are city, name and street.
        for(final RTProperty p : plist) {

            t.setAttribute("properties", new Entry() {
                @Override
                public String getId() {
                    return "" + p.getId();
                }

                @Override
                public String[] getCols() {
                    return new String[] { p.getCity(), p.getName(), p.getStreet() };
                }

                @Override
                public boolean isChecked() {
                    return Compare.equals(var.propF.valueIn(s), p.getId());
                }
            });
        }

        // The final '-' row has no columns and is checked when propF holds OTHER_PROPERTY.
        t.setAttribute("properties", new Entry() {
            @Override
            public String[] getCols() {
                return null;
            }

            @Override
            public String getId() {
                return "-";
            }

            @Override
            public boolean isChecked() {
                return Compare.equals(OTHER_PROPERTY, var.propF.valueIn(s));
            }
        });

        return t;
    }

    /**
     * Converts the stay date stored by the country selector into a DateTime, or null when none was
     * stored.
     */
    private static DateTime getStayDate(Context ctx) {
        Date date = Context.RIVALTRACKER_STAY_DATE.valueIn(ctx);
        return date != null ? new DateTime(date) : null;
    }

    private List<RTProperty> getProperties(Context s) {
        return getRTProvider().getOpenProperties(
                var.countryF.valueIn(s),
                var.stateF.valueIn(s),
                var.brandF.valueIn(s),
                var.dmaF.valueIn(s),
                getStayDate(s));
    }

    @Override
    public boolean hasContent(Context s) {
        // Reports content exactly when the filtered open-property list is non-empty.
        return !getProperties(s).isEmpty();
    }
}
