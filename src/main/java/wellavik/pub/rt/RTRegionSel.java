/*
 * Builds, on the fly, a drop-down for picking a state or region once a country is known but no
 * state has been chosen yet. createContent reads the country and state fields from the context and
 * builds an Inst group only when the state is still -1 and the provider lists at least one state
 * for that country. Inst turns those states into alternatives labelled by translation or by state
 * name, and the drop-down shows them sorted by the locale's collation. On input, Inst writes the
 * chosen state id into the shared RTVars state field and, when that write reports a change, clears
 * the brand, DMA, property and property-name fields.
 */
package wellavik.pub.rt;

import common.xml.tag.XChild;
import common.xml.tag.XConstructor;
import common.xml.tag.XOptional;
import common.xml.tag.XSimpleMap;
import common.xml.tag.XType;

import tiny.CollUtils;
import tiny.Func;
import tiny.Funcs;

import java.text.CollationKey;
import java.text.Collator;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import rtserver.pub.RTCountry;
import rtserver.pub.RTState;

import wellavik.i18n.WellavikI18N;
import wellavik.pub.cond.Conditions;
import wellavik.pub.ctx.Context;
import wellavik.pub.ctx.InputContext;
import wellavik.pub.ctx.RenderContext;
import wellavik.pub.ctx.StringTools;
import wellavik.pub.spec.Alt;
import wellavik.pub.spec.AltField;
import wellavik.pub.spec.AltSet;
import wellavik.pub.spec.DropDown;
import wellavik.pub.spec.Group;
import wellavik.pub.spec.Piece;

import tiny.Empty;
import tiny.Pair;

@XType("rt-region")
public class RTRegionSel extends OnTheFlyContent {
	
	// map from ISO-3166-Code to translation
	@XChild RTVars var;
	/**
	 * Looked up by the name of each state's ISO-3166 code in makeStateAltSet; a state with no
	 * entry keeps its own name.
	 */
	@XOptional @XSimpleMap(tagName = "translations") Map<String,String> translations = Empty.linkedHashMap();
	RTProvider rtProvider = RTProvider.get();
	
	private class Inst extends Group {

		private final AltField regionAF;

		private Inst(RTCountry country, List<RTState> states) {
			AltSet regionAS = makeStateAltSet("region", states, translations);
			// The key embeds the hash of the state list, so the same list of states always yields
			// the same field key.
			this.regionAF = new AltField("--rt-region-"+states.hashCode(), regionAS);
			Group g = copyOverrides(new Group.LongForm(regionAF, "-"));
			// Alternatives are copied in one by one; the drop-down re-sorts them at render time
			// through getSortedAlts.
			DropDown.SpecifiedDropDown dd = createSpecifiedDropdown(regionAF);
			for (Alt alt : regionAS.getAlternatives()) {
				dd.addAlt(alt);
			}
			// The form does not validate until a region is selected.
			dd.setValidation(Conditions.present(regionAF));
			g.addPart(dd);
			addPart(g);
		}

		@Override
		public void handleInput(InputContext ctx) {
			super.handleInput(ctx);
			Alt region = this.regionAF.valueIn(ctx);
			// Nothing is selected yet, so the state field and its dependent fields stay as they
			// are.
			if (region == null) return;
			Integer sid = RTProvider.alt2i(region);
			// Brand, DMA and property values depend on the state, so they are cleared only when
			// the state value actually changed.
			if (ctx.getBox(var.stateF).set(sid)) {
				var.invalidate(ctx, var.brandF, var.dmaF, var.propF, var.propNameF);
			}
		}
		
		public void readFrom(Context ctx) {
			// Pre-fills the selection from the state field's current value in the context.
			rtProvider.setFrom(regionAF, var.stateF, ctx);
		}
		
	}
	
	@XConstructor
	private RTRegionSel() {}
	
	public RTRegionSel(RTVars var, Map<String,String> translations) {
		this.var = var;
		this.translations = translations;
	}

	@Override
	public Piece createContent(Context ctx) {
		int cid = var.countryF.valueIn(ctx);
		int sid = var.stateF.valueIn(ctx);
		// A state is already set, so no selector is needed.
		if (sid != -1) {
			return noContent();
		}
		RTCountry country = rtProvider.getCountry(cid);
		if (country == null) {
			return noContent();
		}
		List<RTState> states = rtProvider.statesFor(country);
		if (states == null || states.isEmpty()) {
			return noContent();
		}
		Inst i = new Inst(country, states);
		// The field is filled from the context before the group is returned, so a rendered form
		// starts from the stored value.
		i.readFrom(ctx);
		return i;
	}
	
	/**
	 * Each alternative's key is the state id as text; for example, state id 12 with no translation
	 * gives key "12" labelled with the state's name.
	 */
	static AltSet makeStateAltSet(String name, Collection<RTState> states, Map<String,String> translations) {
		AltSet as = new AltSet(name);
		for (RTState state : states) {
			String translation = translations.get(state.getISO3166().name());
			as.define(state.getId()+"", translation != null ? translation : state.getName());
		}
		return as;
	}
	
	/**
	 * Each name is interpolated and turned into a collation key once, so sorting compares
	 * precomputed keys instead of collating strings again on every comparison.
	 */
	static Collection<Alt> getSortedAlts(Collection<Alt> alts, final RenderContext ctx) {
		final Collator coll = WellavikI18N.getCollator(ctx);
		List<Pair<Alt,CollationKey>> withCollKeys = Funcs.map(alts, new Func<Alt,Pair<Alt,CollationKey>>() {
			public Pair<Alt,CollationKey> call(Alt alt) {
				return Pair.cons(alt, coll.getCollationKey(StringTools.interpolate(alt.name, ctx)));
			}
		});
		return Pair.getKeys(CollUtils.sorted(withCollKeys, new Comparator<Pair<Alt,CollationKey>>() {
			public int compare(Pair<Alt,CollationKey> o1, Pair<Alt,CollationKey> o2) {
				return o1.second.compareTo(o2.second);
			}
		}));
	}
	
	static DropDown.SpecifiedDropDown createSpecifiedDropdown(AltField altField) {
		return new DropDown.SpecifiedDropDown(altField, "") {
			@Override
			protected Collection<Alt> getAlts(RenderContext ctx) {
				return getSortedAlts(super.getAlts(ctx), ctx);
			}
		};
	}
	
}
