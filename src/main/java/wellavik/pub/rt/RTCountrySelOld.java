/*
 * Builds a country-and-state question from the domestic RTProvider data and copies the user's
 * answer into the shared RTVars fields. createContent builds a new Inst and then calls readFrom,
 * so the stored country and state preselect the radios and dropdowns. handleInput later reads
 * those widgets back and resolves a country id and an optional state id. It writes them, together
 * with translated names, into context boxes. When any of these values change, the dependent brand,
 * DMA, property and property-name fields are invalidated. Translation keys are upper-case names,
 * and state keys combine country and state as COUNTRY-STATE.
 */
package wellavik.pub.rt;

import common.Common;
import common.IHasName;
import common.xml.tag.XChild;
import common.xml.tag.XConstructor;
import common.xml.tag.XOptional;
import common.xml.tag.XSimpleMap;
import common.xml.tag.XType;

import tiny.Funcs;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;

import rtserver.pub.RTCountry;
import rtserver.pub.RTLoaderConnector;
import rtserver.pub.RTObject;
import rtserver.pub.RTState;

import wellavik.pub.cond.Conditions;
import wellavik.pub.ctx.Box;
import wellavik.pub.ctx.Context;
import wellavik.pub.ctx.InputContext;
import wellavik.pub.ctx.RenderContext;
import wellavik.pub.spec.Alt;
import wellavik.pub.spec.AltField;
import wellavik.pub.spec.AltSet;
import wellavik.pub.spec.DropDown;
import wellavik.pub.spec.Group;
import wellavik.pub.spec.OnOff;
import wellavik.pub.spec.WellavikText;

import tiny.CollUtils;
import tiny.Empty;

@XType("rt-country")
/**
 * RivalTracker input widget.
 */
public class RTCountrySelOld extends OnTheFlyContent {
    /**
     * Widget tree built for each request: one radio per top-level country, an 'other' radio
     * holding a dropdown of the remaining countries, and two 'none' radios. statefs maps a country
     * id to that country's state field, so input handling and readFrom can find the right
     * dropdown.
     */
    private class Inst extends Group {
        private final AltField countryFieldMain;
        private final AltField countryFieldAll;
        private final Alt otherAlt;
        private final Map<Integer,AltField> statefs = Empty.hashMap();

        private Inst() {
            // The main field starts with a placeholder alt set. The loop below defines one alt on
            // it per top-level country, keyed by the country key as a string.
            countryFieldMain = new AltField("--rt-country-main", new AltSet("--dummy"));
            // The ids of the top-level countries are passed as the excluded set when the full
            // country list for the 'other' dropdown is built.
            countryFieldAll = new AltField("--rt-country-all", rtProvider.makeCountryAltSet(translations, getExcludedCountryIds()));

            // A single state alt set is shared by every per-country state field.
            AltSet stateAltSet = makeStateAltSet();

            Group.LongForm q1 = copyOverrides(new LongForm(countryFieldMain, caption));

            q1.getOrCreatePrez().addTemplateToEnd("rivaltracker"); // TODO: something more flexible

            // Add top-level countries directly to the question...
            for (RTCountry country : rtProvider.getTopLevelCountries()) {
                String name = withTranslation(country.getName());
                // Alt keys come from the country key, while statefs is keyed by the country id.
                Alt thisAlt = countryFieldMain.altset.define(Integer.toString(country.getKey()), name);
                OnOff.Radio rd = new OnOff.Radio(countryFieldMain, thisAlt, name);

                List<RTState> states = rtProvider.statesFor(country);
                if(states != null) {
                    // A country with a state list gets its own field named after its id and a
                    // dropdown holding only its states. Its validation requires a state only while
                    // this country's radio is checked.
                    AltField statef = new AltField("--rt-state-"+country.getId(), stateAltSet);
                    statefs.put(country.getId(), statef);
                    DropDown.SpecifiedDropDown dd = RTRegionSel.createSpecifiedDropdown(statef);
                    dd.setValidation(rd.ifCheckedCondition(Conditions.present(statef)));
                    for(RTState st : states) {
                        dd.addAlt(rtProvider.altFor(st, stateAltSet));
                    }
                    rd.content = dd;
                }
                rd.caption = name;

                q1.addPart(rd);
            }

            // The 'other' radio uses key -3. The country actually chosen lives in countryFieldAll,
            // and handleInput substitutes that alt when this radio is selected.
            otherAlt = countryFieldMain.altset.define("-3", "?");
            OnOff.Radio r = new OnOff.Radio(countryFieldMain, otherAlt, WellavikText.RT_OTHER.asPipe());

            r.content = createDropdown(countryFieldAll);
            // The full list is required only while the 'other' radio is checked.
            r.content.setValidation(r.ifCheckedCondition(Conditions.present(countryFieldAll)));

            q1.addPart(r);

            // Keys -2 and -4 define the two 'none' answers.
            q1.addPart(new OnOff.Radio(countryFieldMain, countryFieldMain.altset.define("-2", "-"), WellavikText.RT_NONE_COUNTRY.asPipe()));
            q1.addPart(new OnOff.Radio(countryFieldMain, countryFieldMain.altset.define("-4", "-"), WellavikText.RT_NONE_COUNTRY_PLEASE.asPipe()));

            addPart(q1);
        }

        /**
         * Looks the name up upper-cased and falls back to the name unchanged. For example,
         * 'France' uses a 'FRANCE' entry if one exists, and otherwise stays 'France'.
         */
        private String withTranslation(String name) {
            String upper = name.toUpperCase();
            if (translations.containsKey(upper)) {
                return translations.get(upper);
            } else {
                return name;
            }
        }

        private Set<Integer> getExcludedCountryIds() {
            return Empty.hashSet(Funcs.map(rtProvider.getTopLevelCountries(), RTObject.RT_OBJECT_TO_ID));
        }

        /**
         * Reads the stay date as epoch milliseconds from the raw request field and always writes
         * the stay-date box. A missing value, the literal compared against below, or an unparsable
         * number all store null; a parse failure is only logged.
         */
        private void setRTStayDate(InputContext ctx) {
            Date d = null;

            String input = ctx.getString("dd_q_h_rt_prev_stay");
            if(input != null && !input.equals("suffusion_of_yellow")) {
                try {
                    d = new Date(Long.parseLong(input));
                }
                catch(NumberFormatException e) {
                    LOG.warn("failed to parse long value dd_q_h_rt_prev_stay="+input, e);
                }
            }

            ctx.getBox(Context.RIVALTRACKER_STAY_DATE).set(d);
        }

        /**
         * Writes the translated country and state names into the optional name fields and reports
         * whether either box changed. A box is skipped when its field is not configured. The state
         * is looked up as country plus '-' plus state: 'USA' and 'Texas' give 'USA-TEXAS' for the
         * lookup, or 'USA-Texas' as the fallback. The state name is null when either the country
         * or the state is unknown.
         */
        private boolean setTranslatedCountryAndState(InputContext ctx, Integer cid, Integer sid) {
            Box<String> countryBox = var.translatedCountryNameF == null ? null : ctx.getBox(var.translatedCountryNameF);
            RTCountry country = rtProvider.getCountry(cid);
            boolean countryChanged = countryBox != null &&
                    countryBox.set(country == null ? null : withTranslation(country.getName()));

            Box<String> stateBox = var.translatedStateNameF == null ? null : ctx.getBox(var.translatedStateNameF);
            RTState state = rtProvider.getState(cid, sid);
            boolean stateChanged = stateBox != null &&
                    stateBox.set(state == null || country == null ? null : withTranslation(country.getName() + "-" + state.getName()));

            if(!countryChanged && !stateChanged) {
                return false;
            }

            return true;
        }

        @Override
        public void handleInput(InputContext ctx) {
            // Runs the parts' own input handling before their fields are read below.
            super.handleInput(ctx);

            setRTStayDate(ctx);

            Alt ctryMain = countryFieldMain.valueIn(ctx);
            // otherCountry option is selected, check if something was chosen by the user...
            if(ctryMain != null && ctryMain.equals(otherAlt)) {
                Alt ctryOther = countryFieldAll.valueIn(ctx);
                if(ctryOther != null) {
                    ctryMain = ctryOther;
                }
            }

            Integer cid = RTProvider.alt2i(ctryMain);
            // The state is read only from the field registered for the resolved country id. A
            // country without an entry in statefs therefore gives a null state.
            AltField sf = statefs.get(cid);
            Alt state = sf != null ? sf.valueIn(ctx) : null;
            Integer sid = RTProvider.alt2i(state);

            // Each result is stored before the test, so all three setters run even when an earlier
            // one already reported a change.
            boolean c1 = ctx.getBox(var.countryF).set(cid);
            boolean c2 = ctx.getBox(var.stateF).set(sid);
            boolean c3 = setTranslatedCountryAndState(ctx, cid, sid);

            if (c1 || c2 || c3) {
                var.invalidate(ctx, var.brandF, var.dmaF, var.propF, var.propNameF);
            }
        }

        /**
         * Restores the widgets from the stored country id. A top-level country selects its own
         * radio and clears the full list. A country found only in the full list selects 'other'
         * plus the matching dropdown entry. Otherwise the main radio is cleared.
         */
        public void readFrom(Context ctx) {
            Integer i = var.countryF.valueIn(ctx);

            Alt mainAlt = countryFieldMain.altset.getByKey(""+i);
            if (mainAlt != null) {
                ctx.getBox(countryFieldMain).set(mainAlt);
                ctx.getBox(countryFieldAll).clear();
            } else {
                Alt allAlt = countryFieldAll.altset.getByKey(""+i);
                if (allAlt != null) {
                    ctx.getBox(countryFieldMain).set(otherAlt);
                    ctx.getBox(countryFieldAll).set(allAlt);
                    rtProvider.setFrom(countryFieldAll, var.countryF, ctx);
                } else {
                    ctx.getBox(countryFieldMain).clear();
                }
            }

            // The state dropdown is restored from the stored state. statefs.get returns null for a
            // country without states, and that null is passed on to setFrom.
            rtProvider.setFrom(statefs.get(var.countryF.valueIn(ctx)), var.stateF, ctx);
        }
    }

    @SuppressWarnings("unused")
    @XConstructor
    private RTCountrySelOld() {
    }

    /**
     * Programmatic constructor; the no-argument one is for the XML mapping, which fills the
     * annotated fields.
     */
    public RTCountrySelOld(RTVars var, Map<String, String> translations) {
        this.var = var;
        this.translations = translations;
    }

    @XChild
    RTVars var;

    /**
     * Optional map from upper-case names to display names. It defaults to empty, so lookups fall
     * back to the original names.
     */
    @XOptional
    @XSimpleMap(tagName="translations")
    Map<String, String> translations = Empty.linkedHashMap();

    /**
     * This selector always uses the domestic source.
     */
    RTProvider rtProvider = RTProvider.get(RTLoaderConnector.RTSource.DOMESTIC);

    // -----------------------------------------------------------------------------------------------------------------
    // INSTANCE

    @Override
    public Inst createContent(Context s) {
        // A fresh Inst is built on every call and prefilled from the context before it is
        // returned.
        Inst i = new Inst();
        i.readFrom(s);
        return i;
    }

    // -----------------------------------------------------------------------------------------------------------------
    // HELPER STUFF

    private AltSet makeStateAltSet() {
        // Defines every known state, sorted by name and keyed by state id. The display name is
        // replaced by the translation under the COUNTRY-STATE key when one exists, for example
        // 'CANADA-ONTARIO'.
        AltSet as = new AltSet("--rt-states");
        for (RTState s : CollUtils.sortedCopy(rtProvider.getRTStates().values(), IHasName.NAME_COMPARATOR)) {
            String name = s.getName();
            String key =rtProvider.getRTCountries().get(s.getCountryId()).getName().toUpperCase() +"-" + name.toUpperCase();
            if (translations.containsKey(key))  {
                name = translations.get(key);
            }
            as.define(""+s.getId(), name);
        }
        return as;
    }

    static DropDown createDropdown(AltField altField) {
        // keep the list sorted:
        return new DropDown(altField, "", false) {
            @Override protected Collection<Alt> getAlts(RenderContext ctx) {
                return RTRegionSel.getSortedAlts(super.getAlts(ctx), ctx);
            }
        };
    }

    private static final Log LOG = Common.getLog();

}
