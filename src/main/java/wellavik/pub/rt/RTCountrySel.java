/*
 * Builds a country-and-state question and maps the answer onto the country and state fields of
 * RTVars. createContent constructs an Inst group and then calls readFrom, which restores earlier
 * choices from var.countryF and var.stateF. Inst lays out one radio per priority country, with a
 * state drop-down when that country has more than one state. It also adds an "other" radio, whose
 * content is a two-level nested drop-down of the remaining countries and their states, plus two
 * further radios. handleInput reads whichever path was used, works out a country id and a state
 * id, writes them to the var boxes, and invalidates the dependent vars when either one changed.
 */
package wellavik.pub.rt;

import common.Common;
import common.ISO3166;
import common.xml.tag.XChild;
import common.xml.tag.XConstructor;
import common.xml.tag.XOptional;
import common.xml.tag.XSimpleMap;
import common.xml.tag.XType;

import tiny.string.JsString;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;

import rtserver.pub.RTCountry;
import rtserver.pub.RTState;

import wellavik.pub.cond.Conditions;
import wellavik.pub.ctx.Context;
import wellavik.pub.ctx.InputContext;
import wellavik.pub.spec.Alt;
import wellavik.pub.spec.AltField;
import wellavik.pub.spec.AltSet;
import wellavik.pub.spec.DropDown;
import wellavik.pub.spec.Group;
import wellavik.pub.spec.NestedDropDown;
import wellavik.pub.spec.OnOff;
import wellavik.pub.spec.StringField;
import wellavik.pub.spec.WellavikText;
import wellavik.pub.spec.UnitContext;

import tiny.CollUtils;
import tiny.Empty;
import tiny.Predicate;

/**
 * The question where the user chooses a country (and a state, where the
 * country has several), with priority countries listed first and all
 * others available through a nested drop-down.
 */
@XType("rt-intl-country")
public class RTCountrySel extends OnTheFlyContent
{
	/** The guest's country; listed among the priority countries when present. */
	private static final StringField GUEST_COUNTRY_FIELD = new StringField("e_country");
	private static final Log LOG = Common.getLog();
	
	@XChild RTVars var;
	/**
	 * Keyed by ISO3166 constant name; withTranslation falls back to getNameOnly for any code
	 * missing here.
	 */
	@XOptional @XSimpleMap(tagName="translations") Map<String, String> translations = Empty.linkedHashMap();
	
	private RTProvider rtProvider = RTProvider.get();
	
	@XConstructor
	private RTCountrySel()
	{}
	
	public RTCountrySel(RTVars var, Map<String, String> translations)
	{
		this.var = var;
		this.translations = translations;
	}
	
	private class Inst extends Group
	{
		final AltField countryFieldMain;
		final Alt otherAlt;
		final AltField regionAF;
		final Map<Integer, AltField> statefs;
		final NestedDropDown ndd;
		
		private Inst(Context ctx)
		{
			Set<RTCountry> priorityCountries = getPriorityCountries(ctx);
			
			// The alt set only collects alts: each priority country and the fixed keys "-3", "-2"
			// and "-4" are defined into it while the radios are built.
			countryFieldMain = new AltField("--rt-country-main", new AltSet("--dummy"));
			// A single state alt set is shared by every per-country state field; each drop-down
			// adds only the alts of its own country's states.
			AltSet stateAltSet = RTRegionSel.makeStateAltSet("--rt-states", rtProvider.getRTStates().values(), translations);

			Group.LongForm q1 = copyOverrides(new Group.LongForm(countryFieldMain, caption));
			q1.getOrCreatePrez().addTemplateToEnd("rivaltracker");
			statefs = Empty.hashMap();
			for (RTCountry country : priorityCountries)
			{
				String name = withTranslation(country.getISO3166());
				Alt thisAlt = countryFieldMain.altset.define(Integer.toString(country.getKey()), name);
				OnOff.Radio rd = new OnOff.Radio(countryFieldMain, thisAlt, name);
				List<RTState> states = rtProvider.statesFor(country);
				// Countries with zero or one state get a plain radio; handleInput later fills in
				// the only state when there is exactly one.
				if (states != null && states.size() > 1)
				{
					// Stored under getId, which is the key handleInput uses when it looks up
					// statefs with the id derived from the chosen main alt.
					AltField statef = new AltField(("--rt-state-"+country.getId()), stateAltSet);
					statefs.put(country.getId(), statef);
					
					DropDown.SpecifiedDropDown dd = RTRegionSel.createSpecifiedDropdown(statef);
					// Requires a state only while this country's radio is checked, so unchecked
					// countries never block submission.
					dd.setValidation(rd.ifCheckedCondition(Conditions.present(statef)));
					for (RTState st : states)
						dd.addAlt(rtProvider.altFor(st, stateAltSet));
					rd.content = dd;
				}
				rd.caption = name;
				q1.addPart(rd);
			}

			ndd = buildNestedDropDown(priorityCountries);
			regionAF = ndd.getAltField();
			
			// The radio for this alt holds level 1 (countries) of the nested drop-down; its
			// validation rejects the "suffusion_of_yellow" selection, so a country must be picked.
			otherAlt =  countryFieldMain.altset.define("-3", "?");
			OnOff.Radio r = new OnOff.Radio(countryFieldMain, otherAlt, WellavikText.RT_OTHER.asPipe());
			r.content = ndd.getSingle(1, "rt-dropdown", false);
			r.content .setValidation( r.ifCheckedCondition( Conditions.not(Conditions.equal(ndd.getSelectionField(), "suffusion_of_yellow")) ) );
			q1.addPart(r);
			q1.addPart( new OnOff.Radio(countryFieldMain, countryFieldMain.altset.define("-2", "-"), WellavikText.RT_NONE_COUNTRY.asPipe()));
			q1.addPart( new OnOff.Radio(countryFieldMain, countryFieldMain.altset.define("-4", "-"), WellavikText.RT_NONE_COUNTRY_PLEASE.asPipe()));
			addPart(q1);
			// Level 0 (states) sits outside the radio group, followed by the script that links the
			// two levels.
			addPart(ndd.getSingle(0));
			addPart(ndd.getJS());
		}

		/** The countries listed first: the unit's country and the guest's country (US and Canada as fallback). */
		private Set<RTCountry> getPriorityCountries(Context ctx)
		{
			Set<RTCountry> priorityCountries = Empty.linkedHashSet();
			// The linked set keeps insertion order, so the unit's country comes first and the
			// guest's second, and a shared country appears once; on failure, countries already
			// added stay and US and CA are appended.
			try
			{
				CollUtils.addNonNulls(priorityCountries, rtProvider.getCountry(ISO3166.valueOf(UnitContext.UNIT_COUNTRYSTATES.valueIn(ctx))));
				String guestCountry = GUEST_COUNTRY_FIELD.valueIn(ctx);
				if (guestCountry != null)
					CollUtils.addNonNulls(priorityCountries, rtProvider.getCountry(ISO3166.valueOf(guestCountry)));
			}
			catch (RuntimeException e)
			{
				LOG.warn("RT failed to retrieve countries from " + ctx, e);
				CollUtils.addNonNulls(priorityCountries, rtProvider.getCountry(ISO3166.US));
				CollUtils.addNonNulls(priorityCountries, rtProvider.getCountry(ISO3166.CA));
			}
			return priorityCountries;
		}
		
		private NestedDropDown buildNestedDropDown(Set<RTCountry> priorityCountries)
		{
			AltSet countryAS = new AltSet("country");
			for (RTCountry country : rtProvider.getRTCountries().values())
				if (!priorityCountries.contains(country))
					countryAS.define(String.valueOf(country.getId()), withTranslation(country.getISO3166()));
			
			// Keeps only the states of non-priority countries that have more than one state,
			// mirroring the per-radio drop-downs.
			List<RTState> regions = CollUtils.filteredCopy(rtProvider.getRTStates().values(), new Predicate<RTState>() {
				@Override
				public boolean accept(RTState r) throws RuntimeException
				{
					RTCountry rtc = rtProvider.getCountry(Integer.valueOf(r.getCountryId()));
					if (priorityCountries.contains(rtc))
						return false;
					
					// only list states of countries that have several states
					if(rtProvider.statesFor(rtc).size() > 1) 
						return true;
					
					return false;
				}
			});
			
			
			AltSet regionAS = new AltSet("region");
			for (RTState region : regions)
				regionAS.define(String.valueOf(region.getId()), withTranslation(region.getISO3166()));
			
			// Index order matters: 0 is states and 1 is countries, matching ddCaptions, ddIds and
			// setHiddenInitially(0).
			List<AltSet> altSets = Arrays.asList(regionAS, countryAS);
			AltField raf = new AltField("rtState", regionAS);
			
			List<String> ddCaptions = Arrays.asList(WellavikText.RT_SELECT_STATE.asPipe(), "");
			List<String> ddIds = Arrays.asList(NestedDropDown.getDropDownId(raf.id, 0), NestedDropDown.getDropDownId(raf.id, 1));
			Map<String, Map<String, List<String>>> ddMaps = Empty.hashMap();
			
			// Maps each country id to its state ids, for example a country 7 with states 70 and 71
			// gives {"7": ["70","71"]}; it is stored under the level-1 id so that picking a
			// country fills the state level.
			Map<String, List<String>> links = Empty.hashMap();
			for (RTState region : regions)
				CollUtils.addToMapList(links, String.valueOf(region.getCountryId()), String.valueOf(region.getId()));
			ddMaps.put(ddIds.get(1), links);
			
			NestedDropDown ndd = new NestedDropDown(raf, altSets, ddCaptions, JsString.forArray(ddIds).inScript().asString(), JsString.forMap(ddMaps, ",").inScript().asString(), false, Empty.<Integer>list());
			ndd.setHideEmpty(true);
			ndd.setShowAll(false);
			ndd.setHiddenInitially(Arrays.asList(0)); // the state level starts out hidden
			return ndd;
		}
		
		private String withTranslation(ISO3166 code)
		{
			return translations.containsKey(code.name()) ? translations.get(code.name()) : code.getNameOnly();
		}
		
		private boolean isOtherSelected(Context ctx)
		{
			Alt ctryMain = countryFieldMain.valueIn(ctx);
			if (ctryMain != null && ctryMain.equals(otherAlt))
				return true;
			return false;
		}
		
		private boolean isOtherCountrySelected(Context ctx)
		{
			// "suffusion_of_yellow" means no country was picked in the nested dropdown
			String[] selectionIds = ndd.getSelection(ctx);			
			// The first selection entry is the country id; handleInput parses it as an integer
			// only after this check passes.
			String cid = selectionIds[0];
			return ! "suffusion_of_yellow".equals(cid);
		}
		
		@Override
		public void handleInput(InputContext ctx)
		{
			// Runs first so that every child field holds the submitted value before it is read
			// below.
			super.handleInput(ctx);

			Integer cid;
			Alt region;
			Alt ctryMain = countryFieldMain.valueIn(ctx);
			
			// Otherwise the main radio's alt gives the country, and the state comes from that
			// country's own state field when it has one; "other" without a country also takes this
			// branch.
			if (isOtherSelected(ctx) && isOtherCountrySelected(ctx)) // use the nested dropdown when "other" is chosen with a country
			{
				String[] selections = ndd.getSelection(ctx);
				cid = Integer.parseInt(selections[0]);
				region = regionAF.valueIn(ctx);
			}
			else
			{
				cid = RTProvider.alt2i(ctryMain);
				AltField sf = statefs.get(cid);
				region = (sf != null ? sf.valueIn(ctx) : null);
			}
			
			Integer sid = RTProvider.alt2i(region);
			// A country with exactly one state gets that state automatically; otherwise stateF is
			// invalidated, but sid is still written below.
			if (sid == -1)
			{
				List<RTState> states = rtProvider.statesFor(rtProvider.getCountry(cid));
				if (states != null && states.size() == 1)
					sid = states.get(0).getId();
				else
				{
					var.invalidate(ctx, var.stateF);
				}
			}

			boolean c1 = ctx.getBox(var.countryF).set(cid);
			boolean c2 = ctx.getBox(var.stateF).set(sid);
			
			// set reports whether the box changed, so brand, DMA and property vars are cleared
			// only when the location actually changed.
			if (c1 || c2)
			{
				var.invalidate(ctx,
						var.brandF,
						var.dmaF,
						var.propF,
						var.propNameF);
			}
		}
		
		public void readFrom(Context ctx)
		{
			// Restore the country and state selections from the stored ids.
			Integer cid = var.countryF.valueIn(ctx);
			// Priority countries match a main alt directly; other known countries select "other"
			// and put the id in the nested selection field; unknown ids leave the main field
			// unset.
			Alt mainAlt = countryFieldMain.altset.getByKey(String.valueOf(cid));
			if (mainAlt != null)
				ctx.getBox(countryFieldMain).set(mainAlt);
			else if (rtProvider.getRTCountries().containsKey(cid))
			{
				ctx.getBox(countryFieldMain).set(otherAlt);
				ctx.getBox(ndd.getSelectionField()).set(String.valueOf(cid));
			}
			Integer sid = var.stateF.valueIn(ctx);
			ctx.getBox(regionAF).set(regionAF.altset.getByKey(String.valueOf(sid)));
			// Restores the per-country state drop-down when the stored country has one.
			rtProvider.setFrom(statefs.get(cid), var.stateF, ctx);
		}
	}
	
	@Override
	public Inst createContent(Context s)
	{
		// readFrom has to run after construction because it looks up the alts and fields the
		// constructor defines.
		Inst i = new Inst(s);
		i.readFrom(s);
		return i;
	}
}
