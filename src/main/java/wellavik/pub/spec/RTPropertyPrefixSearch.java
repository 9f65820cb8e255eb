/*
 * Lets a respondent choose a property by prefix search, with or without JavaScript. handleInput
 * copies the typed no-JS query, the chosen property id and the search-button state from the
 * request into context boxes. It also stores the property's name, looked up from the provider.
 * Validation fails while a search is requested or no property is chosen. renderInstance reads the
 * same boxes, plus the country and state, and takes one of two paths: it shows the current choice,
 * or it renders server-built HTML of matching properties with an offset for the next page.
 */
package wellavik.pub.spec;

import common.xml.tag.XConstructor;
import common.xml.tag.XType;

import tiny.string.HtmlString;

import java.util.Map;

import rtserver.pub.RTLoaderConnector;
import rtserver.pub.RTObject;

import wellavik.pub.ctx.Context;
import wellavik.pub.ctx.ContextWithArgs;
import wellavik.pub.ctx.InputContext;
import wellavik.pub.ctx.RenderContext;
import wellavik.pub.ctx.StringTools;
import wellavik.pub.ctx.Template;
import wellavik.pub.rt.RTProvider;
import wellavik.pub.rt.RTVars;
import wellavik.web.ajax.st.RtAjaxTask;

import tiny.Strings;

@XType("rival-tracker-property-prefix-search")
public class RTPropertyPrefixSearch extends Piece
{
    /**
     * Per-request search state kept in context boxes. Each field's key is the matching form field
     * name.
     */
    public static interface RTContext
    {
        public static final StringField NO_JS_QUERY = new StringField(NO_JS_QUERY_FORM_FIELD_NAME);
        public static final BoolField SEARCH_BUTTON_CLICKED = new BoolField(SEARCH_BUTTON_FORM_FIELD_NAME);
        /**
         * Read at render time as the starting offset for the no-JS result list.
         */
        public static final IntField QUERY_OFFSET = new IntField(QUERY_OFFSET_FORM_FIELD_NAME);
    }

    private static final String NO_JS_QUERY_FORM_FIELD_NAME = "rtpps_no_js_prop_query";
    private static final String PROPERTY_ID_FORM_FIELD_NAME = "rtpps_property_id";
    public static final String PROPERTY_ID_NO_JS_FORM_FIELD_NAME = "rtpps_property_id_no_js";
    private static final String SEARCH_BUTTON_FORM_FIELD_NAME = "rtpps_search_button";
    public static final String QUERY_OFFSET_FORM_FIELD_NAME = "rtpps_query_offset";

    /**
     * These are the same fields the RT variables use, so the country and state chosen elsewhere
     * drive the search scope here.
     */
    private static final IntField RT_PROPERTY_ID = RTVars.RTInField.PROPERTY.getField();
    private static final IntField RT_COUNTRY_ID = RTVars.RTInField.COUNTRY.getField();
    private static final IntField RT_STATE_ID = RTVars.RTInField.STATE.getField();
    
    /**
     * Supplies the id-to-object maps for properties, countries and states used for name lookups.
     */
    private RTProvider rtProvider = RTProvider.get(RTLoaderConnector.RTSource.DOMESTIC);

    @XConstructor
    public RTPropertyPrefixSearch()
    {
    
    }

    @Override
    public void handleInput(InputContext ic)
    {
        String noJSQuery = ic.getString(NO_JS_QUERY_FORM_FIELD_NAME);
        // Any non-empty query is stored. Otherwise the box is cleared so it never keeps an earlier
        // query after an empty submission.
        if (Strings.hasContent(noJSQuery))
        {
            ic.getBox(RTContext.NO_JS_QUERY).set(noJSQuery);
        }
        else
        {
            ic.getBox(RTContext.NO_JS_QUERY).clear();
        }
        
        // The JavaScript id field wins. The no-JS field is read only when the first yields null.
        Integer pId = Strings.parseIntOrNull(ic.getString(PROPERTY_ID_FORM_FIELD_NAME));
        if (pId == null)
        {
            pId = Strings.parseIntOrNull(ic.getString(PROPERTY_ID_NO_JS_FORM_FIELD_NAME));
        }
        
        if (pId != null)
        {
            ic.getBox(RT_PROPERTY_ID).set(pId);
            // The name is null when the id is not in the provider's property map.
            ic.getBox(RTVars.RT_PROPERTY_NAME_FIELD).set(getRTObjectName(rtProvider.getAllRTProperties(), pId));
        }
        else
        {
            ic.getBox(RT_PROPERTY_ID).clear();
            ic.getBox(RTVars.RT_PROPERTY_NAME_FIELD).clear();
        }
        
        // Any non-empty value in the button's parameter counts as a click.
        boolean searchButtonClicked = Strings.hasContent(ic.getString(SEARCH_BUTTON_FORM_FIELD_NAME));
        if (searchButtonClicked)
        {
            ic.getBox(RTContext.SEARCH_BUTTON_CLICKED).set(true);
        }
        else
        {
            ic.getBox(RTContext.SEARCH_BUTTON_CLICKED).clear();
        }
    }

    @Override
    protected boolean customValidate(ContextWithArgs ctx)
    {
        // A search submission is never valid, even with a property already chosen, so the step
        // cannot pass while results are being requested.
        if (RTContext.SEARCH_BUTTON_CLICKED.valueIn(ctx)) return false;
        // valid if a property was selected
        if (ctx.getBox(RT_PROPERTY_ID).getOr(null) != null) return true;
        // otherwise invalid
        return false;
    }
    
    /**
     * Returns null both for a null id and for an id that is not in the map.
     */
    private static String getRTObjectName(Map<Integer, ? extends RTObject> rtMap, Integer id)
    {
        if (id == null) return null;
        else
        {
            RTObject rtObj = rtMap.get(id);
            return rtObj == null ? null : rtObj.getName();
        }
    }

    @Override
    public Object renderInstance(RenderContext ctx)
    {
        if (!getCondition().trueFor(ctx))
        {
            return ctx.nothing();
        }

        Template st = ctx.makeBlock("rtPrefixSearch");
        
        // Passing the property id field means a failed, message-less validation with no property
        // chosen also marks the field as empty.
        showValidation(ctx, st, RT_PROPERTY_ID);

        Integer countryId = ctx.getBox(RT_COUNTRY_ID).getOr(null);
        st.setAttribute("countryId", countryId);
        // A translated country name in the box takes precedence over the provider's name. The
        // provider lookup still runs, because Java evaluates the getOr argument before the call.
        st.setAttribute("countryName", StringTools.interpolate(ctx.getBox(RTVars.RT_TRANSLATED_COUNTRY_NAME_FIELD).getOr(
                        getRTObjectName(rtProvider.getRTCountries(), countryId)), ctx));
        
        Integer stateId = ctx.getBox(RT_STATE_ID).getOr(null);
        // A negative state id is treated as no state; for example, -1 becomes null for both the
        // template and the lookup.
        if (stateId != null && stateId < 0) stateId = null;
        st.setAttribute("stateId", stateId);
        st.setAttribute("stateName", StringTools.interpolate(ctx.getBox(RTVars.RT_TRANSLATED_STATE_NAME_FIELD).getOr(
                        getRTObjectName(rtProvider.getRTStates(), stateId)), ctx));
        
        Integer propId = ctx.getBox(RT_PROPERTY_ID).getOr(null);
        st.setAttribute("propIdFormKey", PROPERTY_ID_FORM_FIELD_NAME);

        String language = Context.LANGUAGE_FIELD.valueIn(ctx);
        st.setAttribute("language", language);
        
        String noJSQuery = RTContext.NO_JS_QUERY.valueIn(ctx);
        int queryOffset = RTContext.QUERY_OFFSET.valueIn(ctx);
        
        // if there's no search request yet, just render the currently selected property
        if (!RTContext.SEARCH_BUTTON_CLICKED.valueIn(ctx) && !Strings.hasContent(noJSQuery))
        {
            st.setAttribute("propId", propId);
            st.setAttribute("propName", getRTObjectName(rtProvider.getAllRTProperties(), propId));
        }
        // otherwise search for the results if called for
        else
        {
            // Results are fetched only when there is query text and a country. Otherwise a
            // zero-count result is used; for example, pressing search with an empty query gives 0
            // returned and takes the no-results branch.
            RtAjaxTask.PrefixSearchHtmlResult results = Strings.hasContent(noJSQuery) && countryId != null
                    ? RtAjaxTask.getPropertyResultsAsHTML("propertyListNoJS", countryId, stateId, noJSQuery, propId, queryOffset)
                            : new RtAjaxTask.PrefixSearchHtmlResult("", 0, 0, 0);
            st.setAttribute("noJSResultsCount", results.getPropertiesMatched());
            if (results.getPropertiesReturned() == 0)
            {
                st.setAttribute("loadRTNoJSNoResults", true);
                st.setAttribute("noResultsFound", ctx.getTranslationFor(WellavikText.RT_NO_RESULTS));
                st.setAttribute("noJSResultsHTML", "");
            }
            else
            {
                // Wrapped as raw HTML, so the template inserts the markup as is, without escaping.
                st.setAttribute("noJSResultsHTML", HtmlString.rawUnsafe(results.getHtml()));
            }
            // The next offset adds the matched count to the current one; for example, 20 plus 10
            // matched gives 30.
            st.setAttribute("queryOffset", queryOffset + results.getPropertiesMatched());
            // In the search case the name box echoes the typed query instead of a stored property
            // name.
            st.setAttribute("propName", noJSQuery);
        }

        // The form keys go to the template so the field names it renders match the ones
        // handleInput reads.
        st.setAttribute("propIdNoJSFormKey", PROPERTY_ID_NO_JS_FORM_FIELD_NAME);
        st.setAttribute("queryOffsetFormKey", QUERY_OFFSET_FORM_FIELD_NAME);
        st.setAttribute("noJSQueryFormKey", NO_JS_QUERY_FORM_FIELD_NAME);
        st.setAttribute("searchButtonFormKey", SEARCH_BUTTON_FORM_FIELD_NAME);

        return st;
    }
}
