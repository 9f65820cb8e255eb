/*
 * Builds the rival-tracker brand question. It reads the chosen country and state from the shared
 * variables, picks a brand rule, and lays the matching brands out as radio buttons in one to three
 * columns, followed by "other" and "no answer" choices. On input it stores the chosen brand, and
 * when that changes it clears the dependent dma and property variables and recomputes the generic
 * property name.
 */
package wellavik.pub.rt;

import common.xml.tag.XAttr;
import common.xml.tag.XChild;
import common.xml.tag.XConstructor;
import common.xml.tag.XOptional;
import common.xml.tag.XType;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import rtserver.pub.RTBrand;
import rtserver.pub.RTCountry;
import rtserver.pub.RTLoaderConnector;
import rtserver.pub.RTState;

import wellavik.pub.ctx.Context;
import wellavik.pub.ctx.InputContext;
import wellavik.pub.spec.AltField;
import wellavik.pub.spec.Group;
import wellavik.pub.spec.OnOff;
import wellavik.pub.spec.Piece;
import wellavik.pub.spec.WellavikText;

import tiny.CollUtils;
import tiny.Empty;
import tiny.Predicate;

/** The question where they choose what brand they're interested in. */
@XType("rival-tracker-brand")
public class RTBrandSel extends OnTheFlyContent
{
	@XChild RTVars var;
	@XChild List<RTSurveyConfig.BrandRule> ruleset = Empty.list();
	@XOptional @XAttr boolean isNewRT;
	
	private RTProvider rtProvider = null;
	
	@XConstructor
	private RTBrandSel()
	{}
	
	public RTBrandSel(RTVars var, List<RTSurveyConfig.BrandRule> ruleset, boolean isNewRT)
	{
		this.var = var;
		this.ruleset = ruleset;
		this.isNewRT = isNewRT;
	}
	
	/** Visits the rules in the default rule set (in the order they're tried). */
	public void visitRules(Predicate<RTSurveyConfig.BrandRule> visitor)
	{
		CollUtils.find(ruleset, Predicate.Predicates.not(visitor));
	}

	private RTProvider getRTProvider()
	{
		if(rtProvider != null) {
			return rtProvider;
		}
		else {
			// Fetched on first use and cached; isNewRT selects the international source, otherwise
			// the domestic one.
			rtProvider = RTProvider.get(isNewRT ? RTLoaderConnector.RTSource.INTERNATIONAL : RTLoaderConnector.RTSource.DOMESTIC);
		}
		return rtProvider;
	}
	
	private class Inst extends Group
	{
		private AltField af;
		public Inst init(Context ctx, RTCountry ctry, RTState state)
		{
			RTSurveyConfig.BrandRule match = getRTProvider().chooseRule(ctx, ctry, ruleset);
			// Returns null when no rule matches or the country is unknown; createContent turns
			// that into empty content.
			if (match == null || ctry == null)
				return null;
			Collection<RTBrand> list = getRTProvider().makeBrandList(match.andUpTo, ctry, state, match.brandIds, isNewRT);
			if (list.isEmpty())
				return null;
			// Fewer than 10 brands use one column, 10 to 24 use two, and 25 or more use three; for
			// 30 brands nPerCol is (30 + 1) / 3 + 1 = 11, so the columns hold 11, 11 and 8.
			int nCols = list.size() < 10 ? 1 : (list.size() < 25 ? 2 : 3);
			int nPerCol = (list.size() + 2 - 1) / nCols + 1;
			af = new AltField("--rt-brand", getRTProvider().brandA);
			List<Group> lc = Empty.list();
			Iterator<RTBrand> it = list.iterator();
			for (int c = 1; c <= nCols; c++)
			{
				Group g = new Group();
				lc.add(g);
				// Counts down nPerCol slots and stops early when the brands run out, so the last
				// column may be shorter.
				for (int n = nPerCol; n-- > 0 && it.hasNext(); )
				{
					RTBrand brand = it.next();
					g.addPart( new OnOff.Radio(af, getRTProvider().altFor(brand, getRTProvider().brandA), brand.getName()));
				}
			}
			// The "other" and "no answer" choices always go at the end of the last column.
			lc.get(lc.size() - 1).addPart( new OnOff.Radio(af, af.altset.getByKey(RTBrand.SpecialBrand.OTHER_BRAND.id()), WellavikText.RT_NONE_BRAND.asPipe()));
			lc.get(lc.size() - 1).addPart( new OnOff.Radio(af, af.altset.getByKey(RTBrand.SpecialBrand.NO_ANSWER.id()), WellavikText.RT_NONE_BRAND_PLEASE.asPipe()));
			Group outer = copyOverrides(new Group.LongForm(var.brandF, caption));
			outer.makeColumns(lc);
			addPart(outer);
			return this;
		}
	
		@Override
		public void handleInput(InputContext ctx)
		{
			super.handleInput(ctx);
			// Converts the chosen alternative with alt2i, passing NO_ANSWER's id as its second
			// argument, and refreshes the dependents only when set on the brand box returns true.
			if (ctx.getBox(var.brandF).set(RTProvider.alt2i(af.valueIn(ctx), RTBrand.SpecialBrand.NO_ANSWER.intId())))
			{	
				// Need to reevaluate dma and generic properties if brand changes.
				// We need to invalidate the propF too in order to do any lookup in
				// setGenericPropName.
				var.invalidate(ctx, var.dmaF, var.propF, var.propNameF);
				var.setGenericPropName(ctx, getRTProvider());
			}
		}
	}

	@Override
	public Piece createContent(Context ic)
	{
		Integer cid = var.countryF.valueIn(ic);
		Integer sid = var.stateF.valueIn(ic);
		RTCountry country = getRTProvider().getCountry(cid);
		if (country == null)
			return noContent();
		RTState state = getRTProvider().getState(cid, sid);
		// A missing state is accepted only when the country has no state list; otherwise nothing
		// is shown.
		if (state == null && getRTProvider().statesFor(country) != null)
			return noContent();
		Inst i = new Inst().init(ic, country, state);
		if (i == null)
			return noContent();
		getRTProvider().setFrom(i.af, var.brandF, ic);
		return i;
	}
}
