/*
 * Builds lookup tables from an RTLoaderConnector's countries, states, brands, properties and DMAs,
 * and answers survey lookups from them. reload sets the connector and rebuilds every derived
 * field, while the get* accessors read the connector directly. makeBrandList joins
 * getBrandFrequencies with a caller's eligible brand ids to choose brands. getProperties narrows
 * properties by country, state, brand, DMA and time. Static get hands out one shared provider per
 * RTSource.
 */
package wellavik.pub.rt;

import common.IHasName;
import common.ISO3166;

import tiny.Func;
import tiny.Funcs;
import org.joda.time.DateTime;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rtserver.pub.RTBrand;
import rtserver.pub.RTCountry;
import rtserver.pub.RTDMA;
import rtserver.pub.RTLoaderConnector;
import rtserver.pub.RTObject;
import rtserver.pub.RTProperty;
import rtserver.pub.RTState;

import wellavik.pub.ctx.Context;
import wellavik.pub.spec.Alt;
import wellavik.pub.spec.AltField;
import wellavik.pub.spec.AltSet;
import wellavik.pub.spec.IntField;

import tiny.CollUtils;
import tiny.Compare;
import tiny.DeprecatedMemoizerMap;
import tiny.Empty;
import tiny.IntBox;
import tiny.MemoizingMap;
import tiny.Pair;
import tiny.Predicate;

public class RTProvider {
	/**
	 * Assigned first in reload; every get* accessor reads through it.
	 */
	private RTLoaderConnector source;
	
	private Map<Integer, RTCountry> countries;
	/**
	 * Only countries with at least one state get a key, which is how statesFor tells stateless
	 * countries apart.
	 */
	private Map<RTCountry, List<RTState>> stateByCountry;
	
	private List<RTCountry> fullPropertyCountries;

	/**
	 * Unmodifiable; if two countries share a code, the one iterated later wins.
	 */
	private Map<ISO3166, RTCountry> countryByISO3166;
	
	/**
	 * Rebuilt on each reload; keys are ids as decimal text, so alt2i can parse them back.
	 */
	public AltSet brandA, dmaA;
	
	private RTProvider(RTLoaderConnector.RTSource rts) {
		this(RTLoaderConnector.getInstance(rts));
	}
	
	public RTProvider(RTLoaderConnector instance) {
	    reload(instance);
	}
	
	/**
	 * Order matters: source must be set before countries are read, and countries must be loaded
	 * before each state is placed by looking up its country id.
	 */
	public void reload(RTLoaderConnector instance) {
	    source = instance;
	    countries = source.getRTCountries();
	    
	    stateByCountry = DeprecatedMemoizerMap.makingLists();
	    for (RTState s : source.getRTStates().values()) 
	    	stateByCountry.get(countries.get(s.getCountryId())).add(s);
	    for (List<RTState> l : stateByCountry.values())
	    	Collections.sort(l, IHasName.NAME_COMPARATOR);
	    
	    brandA = makeAltSet("--rt-brands", getRTBrands().values());
	    brandA.define(RTBrand.SpecialBrand.OTHER_BRAND.id(), "-");
	    brandA.define(RTBrand.SpecialBrand.NO_ANSWER.id(), "-");

	    // A set, so a DMA shared by many properties is defined once.
	    Set<RTDMA> dmas = Empty.hashSet();
	    
	    for (RTProperty p: getRTProperties().values()) 
	    	dmas.addAll(p.getDMAs());

	    dmaA = makeAltSet("--rt-dmas", dmas);
	    // alt2i turns this non-numeric key into its default of -1, which the DMA filter in
	    // getProperties treats as matching nothing.
	    dmaA.define("-", "-");
	    
	    fullPropertyCountries = CollUtils.filteredCopy(countries.values(), new Predicate<RTCountry>() {
	    	@Override
	    	public boolean accept(RTCountry rtc) throws RuntimeException {
	    		return rtc.hasFullPropertyInfo();
	    	}
    	});
	    countryByISO3166 = makeCountryByISO3166();
	}
	
	private AltSet makeAltSet(String name, Collection<? extends RTObject> wh) {
		AltSet as = new AltSet(name);
		for (RTObject c: CollUtils.sortedCopy(wh, IHasName.NAME_COMPARATOR))
			as.define(c.getId() + "", c.getName());
		return as;
	}

    /**
     * Built on the first get for a source and reused afterwards, so a reload on a cached instance
     * affects every caller.
     */
    private static final MemoizingMap<RTLoaderConnector.RTSource, RTProvider> it = new MemoizingMap<RTLoaderConnector.RTSource, RTProvider>() {
        protected RTProvider loadValueForKey(RTLoaderConnector.RTSource rts) {
            return new RTProvider(rts);
        }       
    };
    
    public static RTProvider get(RTLoaderConnector.RTSource rts) {
        return it.get(rts);
    }
    
    public static RTProvider get() {
        return get(RTLoaderConnector.RTSource.INTERNATIONAL);
    }
    
    /**
     * Countries with states, plus the one under key 2 if missing, in name order, with the one
     * under key 0 moved to the front. For example, names B, A, C with C under key 0 give C, A, B.
     */
    public List<RTCountry> getTopLevelCountries() {
    	List<RTCountry> l = Empty.list(stateByCountry.keySet());
    	
    	RTCountry m = getRTCountries().get(2);
    	
    	if (!l.contains(m)) 
    		l.add(m);
    	
    	Collections.sort(l, IHasName.NAME_COMPARATOR);

    	RTCountry us = countries.get(0);
    	l.remove(us);
    	l.add(0, us);
    	
    	return l;
    }
    
    private  Map<ISO3166, RTCountry> makeCountryByISO3166(){
    	Map<ISO3166, RTCountry> countries= Empty.hashMap();
    	for(RTCountry country: getRTCountries().values()){
    		countries.put(country.getISO3166(), country);
    	}
    	return Collections.unmodifiableMap(countries);
    }
    
    public RTCountry getCountry(ISO3166 code) {
    	return countryByISO3166.get(code);
    }
    
    public List<RTCountry> getFullPropertyCountries(){
    	return fullPropertyCountries;
    }
    
    public List<RTState> statesFor(RTCountry c) {
    	// containsKey comes first because get would create an empty list; a stateless country
    	// yields null.
    	return stateByCountry.containsKey(c) ? stateByCountry.get(c) : null;
    }
    
    public Alt altFor(RTObject st, AltSet as) {
    	return as.getByKey(st.getId() + "");
    }
    
    public static Integer alt2i(Alt a) {
    	return alt2i(a, -1);
    }
    
    public static Integer alt2i(Alt a, Integer def) {
    	// Only an optional minus and digits parse, so "-" gives def; a digit string beyond int
    	// range makes parseInt throw NumberFormatException.
    	if (a != null && a.key.matches("-?\\d+"))
    		return Integer.parseInt(a.key);
    	return def;
    }
    
    public Map<Integer, RTBrand> getRTBrands() {
        return source.getRTBrands();
    }

    public Map<Integer, RTCountry> getRTCountries() {
        return source.getRTCountries();
    }

    public Map<Integer, RTProperty> getRTProperties() {
        return source.getRTProperties();
    }
    
    public Map<Integer, RTProperty> getAllRTProperties() {
        return source.getAllRTProperties();
    }

    public Map<Integer, RTState> getRTStates() {
        return source.getRTStates();
    }
    
    public Map<Pair<RTObject, RTBrand>, Integer> getRTBrandFrequencies() {
        Map<Pair<RTObject, RTBrand>, Integer> freq = source.getRTBrandFrequencies();
        if (freq == null) {
            throw new NullPointerException("'Brand Frequencies' not present. Did you load an old rt gz file?");
        }
        return freq;
    }
    
 // Ad Hoc Rules
	List<RTBrand> findBrands(List<Integer> brandIds, RTCountry country, RTState state) {
		Map<Integer, RTBrand> brands = getRTBrands();
		
		Set<RTBrand> ltb = Empty.hashSet();		
		for (Integer i: brandIds)
			ltb.add(brands.get(i));

		return CollUtils.sortedCopy(ltb, IHasName.NAME_COMPARATOR);		
	}

	/**
	 * Returns the first rule, in list order, whose condition holds and whose countryIds is empty
	 * (any country) or holds the id; binarySearch needs countryIds sorted ascending. Returns null
	 * if none matches.
	 */
	public RTSurveyConfig.BrandRule chooseRule(Context ctx, RTCountry country, List<RTSurveyConfig.BrandRule> ruleset) {
		for (RTSurveyConfig.BrandRule br: ruleset) 
			if (br.cond.trueFor(ctx))
				if (br.countryIds.length == 0 || Arrays.binarySearch(br.countryIds, country.getId()) >= 0) 
					return br;
		return null;
	}
	
	/** @return A map of brandId->frequency. Keys not in map have 0 frequency. */
	private Map<Integer, IntBox> getBrandFrequencies(RTCountry country, RTState state, boolean isOldRT) {
        Map<Integer, RTBrand> brands = getRTBrands();
		Map<Integer, IntBox> im = DeprecatedMemoizerMap.makingClass(IntBox.class);
		// Stored counts are used only for new data and a country without full property info.
		// Otherwise properties are counted per brand, narrowed to the state when one is given.
		if (!isOldRT && !country.hasFullPropertyInfo() ) {
		    Map<Pair<RTObject, RTBrand>, Integer> freqs = getRTBrandFrequencies();
		    for (Map.Entry<Pair<RTObject, RTBrand>, Integer> entry: freqs.entrySet()) 
                if (country.equals(entry.getKey().first)) 
                    im.get(entry.getKey().second.getId()).val = entry.getValue();
		} else {
		    for (RTProperty p : getRTProperties().values()) 
	            if (Compare.equals(country.getId(), p.getCountryId()))
	                if (state == null || Compare.equals(state.getId(), p.getStateId())) {
	                    RTBrand b = brands.get(p.getBrandId());
	                    im.get(b.getId()).val++;
	                }
		}
		return im;
	}
	
	/**
	 * @param upto Minimum number of brands to return, topped up with the most frequent brands.
	 * @param country The current country.
	 * @param state The current state.
	 * @param brandIds: Set of eligible brands.
	 * @return List of RTBrand: the eligible brands found, plus the most frequent ones until upto is reached.
	 * */
	public List<RTBrand> makeBrandList(int upto, RTCountry country, RTState state, int[] brandIds, boolean isNewRT) {
	    Map<Integer, RTBrand> brands = getRTBrands();
	    
        if (country == null)
            return Collections.emptyList();

        final Map<Integer, IntBox> im = getBrandFrequencies(country, state, !isNewRT);

        Set<RTBrand> resultSet = Empty.hashSet();

		// Example: country 1, state 1 counts brand 1:2, 2:2, 3:1, 4:1. Ids 1, 4, 5 keep 1 and 4,
		// and upto 3 then adds brand 2.
		for (Integer i : brandIds)
			if (im.containsKey(i))
				resultSet.add(brands.get(i));
		
		if (resultSet.size() < upto) {
			List<Integer> li = Empty.list(im.keySet());
			// Sort by popularity, descending.
			Funcs.sortBy(li, new Func<Integer, Integer>() {
				public Integer call(Integer obj) {
					// ~v equals -v-1, so an ascending sort puts the highest counts first. A brand
					// already in the set adds nothing, and the loop moves on.
					return ~im.get(obj).val;
				}
			});
			for (Integer i : li) {
				if (resultSet.size() >= upto)
					break;
				resultSet.add(brands.get(i));
			}
		}
		// Callers see name order, not frequency order.
		return CollUtils.sortedCopy(resultSet, IHasName.NAME_COMPARATOR);
	}
	
	public boolean isGenericBrandsShown(Integer cid, Integer bid) {
	    RTCountry country = getCountry(cid);
	    if (country != null && !country.hasFullPropertyInfo())
	        return RTBrand.SpecialBrand.OTHER_BRAND.intId().equals(bid);
	    return false;
	}

	/**
	 * Empty when the country is unknown, when a country that has states gets no matching state, or
	 * when bid is negative. A bid naming no brand, null included, applies no brand filter.
	 */
	List<RTProperty> getProperties(Integer cid, Integer sid, Integer bid) {
		List<RTProperty> list = Empty.list();
		RTCountry country = getCountry(cid);
		if (country == null)
			return list;

		RTState state = getState(cid, sid);
		if (state == null)
			if (statesFor(country) != null) 
				return list;
		
		RTBrand rtb = getRTBrands().get(bid);
		if (bid != null && bid < 0)
			return list;
		
		for (RTProperty prop: getRTProperties().values()) {
			if (Compare.equals(cid, prop.getCountryId())
					&& (state == null || Compare.equals(state.getId(), prop.getStateId()))
						&& (rtb == null || Compare.equals(bid, prop.getBrandId())))
				list.add(prop);
		}
		return list;
	}
	
	/**
	 * A property with several DMAs is listed under each; one with none appears nowhere.
	 */
	public Map<RTDMA, List<RTProperty>> byDMA(List<RTProperty> ps) {
		Map<RTDMA, List<RTProperty>> m = DeprecatedMemoizerMap.makingLists();
		for (RTProperty p: ps) 
			for (RTDMA d: p.getDMAs())
				m.get(d).add(p);
		
		return m;
		
	}
	
	// Find possible properties of which a consumer might have stayed.
	public List<RTProperty> getOpenProperties(final Integer cid, final Integer sid, final Integer bid, final Integer did, final DateTime dateTime) {
		List<RTProperty> properties = getProperties(cid, sid, bid, did);
		// A null dateTime skips the time filter.
		return dateTime == null ? properties: CollUtils.filtered(properties, new Predicate<RTProperty>() {
			public boolean accept(RTProperty property) {
				return property.getTimeInterval().contains(dateTime);
			}
		});
	}
	

	// Find properties given search parameters
	public List<RTProperty> getProperties(Integer cid, Integer sid, Integer bid, Integer did) {
		// A did value of -1 may come from a 'No Answer' option; nothing matches it.
		if (did != null && did < 0)
			return Collections.emptyList();

		// This list is filtered in place with Iterator.remove and then sorted, so it must be
		// mutable.
		List<RTProperty> p = getProperties(cid, sid, bid);
		// filter by DMA
		if (did != null) {
			for (Iterator<RTProperty> it = p.iterator(); it.hasNext();) {
				RTProperty next = it.next();
				boolean found = false;
				for (RTDMA dma : next.getDMAs()) {
					if (dma.getId() == did.intValue()) {
						found = true;
						break;
					}
				}
				if (!found)
					it.remove();
			}
		}

		// Sort by city, then name, then id descending
		Collections.sort(p, new Comparator<RTProperty>() {
			@Override
			public int compare(RTProperty o1, RTProperty o2) {
				// Appending "" turns a null city or name into the text "null", which then sorts as
				// that word.
				String a = o1.getCity() + "";
				String b = o2.getCity() + "";
				int i = a.compareToIgnoreCase(b);
				if (i != 0) return i;
				a = o1.getName() + "";
				b = o2.getName() + "";
				i = a.compareToIgnoreCase(b);
				if (i != 0) return i;
				return o2.getId() - o1.getId();
			}
		});
		return p;
	}
    
	public RTCountry getCountry(Integer cid) {
		return getRTCountries().get(cid);
	}
	
	/**
	 * Returns null if sid is unknown or belongs to another country; cid must be non-null whenever
	 * sid resolves.
	 */
	public RTState getState(Integer cid, Integer sid) {
		RTState state = getRTStates().get(sid);
        if (state != null && !cid.equals(state.getCountryId()))
        	return null;
        return state;
	}
	
	public void setFrom(AltField af, IntField cf, Context ctx) {
		if (af == null) return;
		
		// A null value leaves the box unchanged.
		Integer i = cf.valueIn(ctx);
		if (i != null)
			ctx.getBox(af).set(af.altset.getByKey(i + ""));
	}
	
	/**
	 * Sorting uses the untranslated names, so translated labels may not be alphabetical. A
	 * translation applies when the upper-cased name is a key.
	 */
	public AltSet makeCountryAltSet(Map<String, String> translations, Set<Integer> excludedCountryIds) {
		AltSet as = new AltSet("--rt-countries");
		for (RTCountry c: CollUtils.sortedCopy(getRTCountries().values(), IHasName.NAME_COMPARATOR)) {
			if (excludedCountryIds.contains(c.getId())) {
				continue;
			}
			String name = c.getName();
			String uc = name.toUpperCase();
			if (translations.containsKey(uc)) {
				name = translations.get(uc);
				
			}
			as.define(c.getId() + "", name);
		}
		return as;
	}
	
}
