/*
 * Holds one survey definition that is read from and written to XML through the MARKUP binding: its
 * fields, alt sets, languages, static translations, ballot listeners and the webUI piece tree.
 * While the spec is read, scope supplies an XContext that turns id references into the AltSet and
 * Field objects registered here, with a fallback from c_ keys to e_ keys. After reading,
 * xAfterRead folds legacy languages into the current map. initialize then injects every piece and
 * listener, and handleInput passes form input down the webUI tree, refusing to run before
 * initialize when the caller requires it.
 */
package wellavik.pub.spec;

import common.Common;
import common.Reflected;
import common.exception.NonFatalErrorException;
import common.xml.XContext;
import common.xml.XInjector;
import common.xml.XMarkup;
import common.xml.XScoper;
import common.xml.tag.XAttr;
import common.xml.tag.XCallback;
import common.xml.tag.XChild;
import common.xml.tag.XConstructor;
import common.xml.tag.XMap;
import common.xml.tag.XOptional;
import common.xml.tag.XSimpleMap;
import common.xml.tag.XType;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.xml.sax.SAXException;

import wellavik.pub.cond.Condition;
import wellavik.pub.ctx.BallotListener;
import wellavik.pub.ctx.Context;
import wellavik.pub.ctx.FeedlessContext;
import wellavik.pub.ctx.Idable;
import wellavik.pub.ctx.InputContext;
import wellavik.pub.ctx.LogContext;
import wellavik.pub.ctx.Space;
import wellavik.pub.rt.RTBrandSel;
import wellavik.pub.rt.RTCountrySel;
import wellavik.pub.rt.RTCountrySelOld;
import wellavik.pub.rt.RTDmaSel;
import wellavik.pub.rt.RTGenericBrandSel;
import wellavik.pub.rt.RTPropertySel;
import wellavik.pub.rt.RTRegionSel;
import wellavik.pub.rt.RTSurveyConfig;
import wellavik.pub.rt.RTVars;

import tiny.Empty;
import tiny.Pair;
import tiny.Utils;

@XType("spec")
public class SurveySpec implements Idable<String>, XScoper, XCallback.AfterRead {
	private static final Log LOG = Common.getLog();

	/**
	 * not included in XML, and therefore never serialized (transient);
	 * use this to store anything that you want to be included 
	 * in the Context that is exposed to link actions and such
	 * that is not part of the spec
	 */
	public transient Object localContext;
	
	@XAttr("id")
	String specId;

	@Override
	public String getId() {
		return specId;
	}

	public void setId(String id) {
		specId = id;
	}
	
	/**
	 * Lists the element classes bound for reading and writing spec XML alongside SurveySpec
	 * itself; OnOff and AutoAltSet go through includeNested rather than include.
	 */
	public static final XMarkup<SurveySpec> MARKUP = 
		XMarkup.forClass(SurveySpec.class).
			include(
				Alt.class,
				AltSet.class,
				AltField.class,
				Grid.class,
				Group.class,
				ExpirationPage.class,
				SurveyPresentation.class,
				MobileSurveyPresentation.class,
				StringField.class,
				StaticText.class,
				IntField.class,
				Group.Page.class,
				TestPager.class,
				MainPager.class,
				Pager.PageInfo.class,
				Button.class,
				LookupField.class,
				FirstMatching.class,
				DropDown.class,
				NestedDropDown.class,
				Calendar.class,
				LargeTextBox.class,
				DateField.class,
				IntListField.class,
				Shuffler.class,
				SmallTextBox.class,
				GridRow.class,
				ServiceReturnFeed.class,
				RTPropertyPrefixSearch.class,
				RTCountrySel.class,
				RTCountrySelOld.class,
				RTRegionSel.class,
				RTBrandSel.class,
				RTGenericBrandSel.class,
				RTSurveyConfig.class,
				RTDmaSel.class,
				RTPropertySel.class,
				RTVars.class,
				PopUp.class,
				NavigationBar.class,
				InvitationErrorFooter.class,
				GoodbyeForm.class,
				BlockInclude.class,
				DuplicateCodeCheckerListener.class,
				Captcha.class,
				FlagSetter.class,
				UnitDataFieldValues.class,
				UnitGroupDataFieldValues.class,
				UnitGroupMembership.class,
				UnitMetadata.class
		).
			includeNested(
				OnOff.class
		).
			includeNested(
				AutoAltSet.class
		)
	;
	
	/**
	 * oldest version this module can read
	 */
	private static final int MIN_VERSION = 10;
	
	/**
	 * what this module knows how to write
	 */
	public static final int WRITE_VERSION = 104;
	
	/**
	 * what this module can handle reading
	 */
	private static final int MAX_VERSION = WRITE_VERSION + 96;
	
	/**
	 * Writing always emits WRITE_VERSION (104), whatever version the spec was read with.
	 */
	@XAttr("version")
	String xmlGetVersion() {
		return String.valueOf(WRITE_VERSION);
	}
	@XAttr("version")
	void xmlSetVersion(String text) throws SAXException {
		int number = Integer.parseInt(text);
		if (number < MIN_VERSION) {
			throw new SAXException("Ancient spec");
		}
		if (number > MAX_VERSION) {
			throw new SAXException("Unreadable spec");
		}
	}
	
	@XOptional @XChild
	public ServiceReturnFeed returnFeed = null;

	@XOptional @XChild 
	public SurveyPresentation presentation = new SurveyPresentation();

	@XOptional @XChild
	public MobileSurveyPresentation mobilePresentation;

	@XOptional @XAttr("isTabletDesktop")
	public Boolean isTabletDesktop;

	public UnitMetadata getUnitMetadata() {
		return this.unitMetadata;
	}

	/**
	 * One selectable language keyed by its iso code; cond defaults to Condition.TRUE when the
	 * attribute is absent.
	 */
	@XType("language")
	public static class SurveyLang {
		@XAttr("iso")
		public String iso;
		@XAttr("name")
		public String name;
		@XConstructor
		SurveyLang() {}
		SurveyLang(String iso, String name, Condition c) {
			this.iso = iso;
			this.name = name;
			this.cond = c;
		}
		@XOptional @XAttr("condition")
		public Condition cond = Condition.TRUE;
	}
	/**
	 * Languages read from older specs; merged into languages after reading.
	 */
	@XOptional @XMap(keyAttr="iso")
	private Map<String,SurveyLang> languagesOld = Empty.linkedHashMap();
	
	/**
	 * Static translations, keyed by text name.
	 */
	@XOptional @XSimpleMap(tagName="translate-static",keyAttr="key",valueAttr="text")
	public Map<String,String> translations = Empty.linkedHashMap();
	
	@XOptional @XMap(keyAttr="id")
	private Map<String,AltSet> altsets = Empty.linkedHashMap();

	/**
	 * Spec-declared fields by key, in insertion order. add() replaces an entry when the same key
	 * is added once for output and once for input, and getField consults INTERNAL_FIELDS_BY_KEY
	 * before this map.
	 */
	@XOptional @XMap(keyAttr="id")
	private Map<String,Field<?>> fields = Empty.linkedHashMap();
	
	@XOptional @XMap(keyAttr="iso")
	private Map<String,SurveyLang> languages = Empty.linkedHashMap();
	
	@XOptional @XChild
	private List<BallotListener> listeners = Empty.list();

	@XOptional @XChild
	private final UnitMetadata unitMetadata = new UnitMetadata();
	
	@XChild
	public Piece webUI;

	@XOptional @XAttr("title")
	public String title = "Survey";
	
	@XOptional @XAttr("cookie")
	private String cookieName;
	
	public void setCookieName(String name) {
		cookieName = name;
	}
	
	/**
	 * With no cookie name set the result is 'sEc.none'; a name of 'abc' gives 'sEc.abc'.
	 */
	public String getCookieName() {
		return "sEc."+Utils.coalesce(cookieName,ACE_COOKIE_NO_NAME);
	}

	private static final String ACE_COOKIE_PREFIX = "sEc";

	private static final String ACE_COOKIE_NO_NAME = "none";
		
	/**
	 * Keys already added, one set per direction, so add() can reject a second output or a second
	 * input registration of a key while allowing one of each.
	 */
	private Set<String> usedForOutput = Empty.hashSet();
	private Set<String> usedForInput = Empty.hashSet();
	
	public void dump() {
		System.out.println(""+altsets+" "+fields);
		webUI.dump();
	}
	
	/**
	 * Replaces any alt set already stored under the same id; the id check is an assert and only
	 * fires when assertions are enabled.
	 */
	public AltSet add(AltSet as) {
		assert as.id != null : as+" needs id";
		altsets.put(as.id,as);
		return as;
	}
	
	public void addListener(BallotListener listener) {
		listeners.add(listener);
	}
	
	/**
	 * Callers get a read-only view; new listeners go through addListener.
	 */
	public List<BallotListener> getListeners() {
		return Collections.unmodifiableList(listeners);
	}
	
	/**
	 * The direction check runs before the map is touched, so a rejected duplicate leaves fields
	 * unchanged. When a key passes the check but is already in fields because it was added for the
	 * other direction, the new field replaces the old one and only a class mismatch is logged.
	 * Example: StringField 'x' for output, then IntField 'x' for input, keeps the IntField and
	 * logs a warning.
	 */
	public <X extends Field<?>> X add(X field, boolean forOutput) {
		assert field.getKey() != null : field+" needs id";
		if (!(forOutput ? usedForOutput : usedForInput).add(field.getKey())) {
			throw new IllegalArgumentException(
					(forOutput ? 
							"Output" :
							"Input"
					) + " field already exists: " + field
			);
		}

		final Field<?> lastField = fields.put(field.getKey(),field);
		if (lastField != null) {
			this.assertSameFieldType(lastField,field);
		}
		
		return field;
	}
	
	// Warns when a key is redeclared with a different field class.
	private void assertSameFieldType(final Field<?> lastField, final Field<?> field) {
		// Compares runtime class names only, so a subclass and its parent class count as different
		// types.
		final String lastFieldClass = lastField.getClass().getName();
		final String thisFieldClass = field.getClass().getName();
		if (!lastFieldClass.equals(thisFieldClass)) {
			LOG.warn(new StringBuilder()
				.append("Field ").append(field)
				.append(" (").append(thisFieldClass)
				.append(") was already declared with another type (").append(lastFieldClass)
				.append(")")
			.toString());
		}
	}

	/**
	 * Stored fields declared by the built-in contexts, by key.
	 */
	private static final Map<String, Context.Stored<?>> INTERNAL_FIELDS_BY_KEY = new HashMap<String, Context.Stored<?>>() {{
		for (Context.Stored<?> stored : Reflected.allConstantsOfTypeInClass(Context.Stored.class, Context.class)) {
			put(stored.getKey(), stored);
		}

		for (Context.Stored<?> stored : Reflected.allConstantsOfTypeInClass(Context.Stored.class, FeedlessContext.class)) {
			put(stored.getKey(), stored);
		}
		
		for (Context.Stored<?> stored : Reflected.allConstantsOfTypeInClass(Context.Stored.class, LogContext.class)) {
			put(stored.getKey(), stored);
		}

		for (Context.Stored<?> stored : Reflected.allConstantsOfTypeInClass(Context.Stored.class, RTPropertyPrefixSearch.RTContext.class)) {
			put(stored.getKey(), stored);
		}
		
		for(final RTVars.RTInField val : RTVars.RTInField.values()) {
			final Context.Stored<?> field = val.getField();
			put(field.getKey(), field);
		}
	}};

	public boolean hasField(String field) {
		return fields.containsKey(field) || INTERNAL_FIELDS_BY_KEY.containsKey(field);
	}
	
	public Field<?> getField(String key) {

		// Internal fields are checked first, so a spec field declared under a built-in key is
		// never returned here.
		final Field<?> internal = INTERNAL_FIELDS_BY_KEY.get(key);
		if (null != internal) {
			return internal;
		}

		Field<?> found = fields.get(key);
		if (found == null) {
			// Unknown keys throw rather than return null; call hasField first to probe.
			throw new NoSuchElementException(key+" in "+this);
		}
		return found;
	}
	
	@Override
	public XContext scope(XContext parent) {
		return scope(parent, false);
	}
	
	public XContext strictScope(XContext parent) {
		return scope(parent, true);
	}
	
	/**
	 * Builds the XContext used while reading spec XML: references of AltSet or Field type resolve
	 * against this spec, and every other type goes to the parent context.
	 */
	private XContext scope(final XContext parent, final boolean strict) {
		return new XContext.XContextBase(parent.getInjector()) {
			@Override
			public String getKey(Object obj, Class<?> type) throws SAXException {
				if (AltSet.class.isAssignableFrom(type)) {
					return ((AltSet)obj).id;
				}
				if (Field.class.isAssignableFrom(type)) {
					return ((Field<?>)obj).getKey();
				}
				return parent.getKey(obj, type);
			}
			@Override
			public Object getObject(String id, Class<?> type) throws SAXException {
				if (AltSet.class.isAssignableFrom(type)) {
					return this.strictGet(id,altsets,"an altset");
				}
				if (Field.class.isAssignableFrom(type)) {
					// Lookup order for a missing id is the c_-to-e_ fallback, then a made-up
					// StringField in non-strict mode only, else a SAXException. Example: 'c_age'
					// absent but 'e_age' present returns the 'e_age' field.
					if (!hasField(id)) {
						// a 'c_' key falls back to the matching 'e_' field
						final String cfieldKey = expressCfieldKeyOrNull(id);
						if (cfieldKey != null && hasField(cfieldKey)) {
							return getField(cfieldKey);
						}
						
						if (!strict) {
							// non-strict scopes make up a missing field instead of failing
							LOG.error(new StringBuilder()
								.append("No field ").append(id)
								.append(" was available in spec ").append(getId())
								.append(" -- making one up [this should not happen] -- well apparently it does, see [[case13811]].")
							.toString());
							// The made-up field is registered as input, so a later add of the same
							// key for input throws.
							return add(new StringField(id), false);
						}
						
						throw new SAXException("No field "+id);
					}
					return getField(id);
				}
				return parent.getObject(id,type);
			}
			// Alt sets get no fallback in either mode; an unknown id always fails.
			private <X> X strictGet(String id, Map<String,X> map, String err) throws SAXException {
				X x = map.get(id);
				if (x == null) {
					throw new SAXException("'"+id+"' is not the identifier of "+err);
				}
				return x;
			}
		};
	}
	
	public Collection<AltSet> getAltSets() {
		return altsets.values();
	}
	
	public Collection<Field<?>> getFields() {
		return fields.values();
	}
	
	public String debugFieldList() {
		return fields.keySet().toString(); 
	}
	
	public boolean hasLanguage(String lang) {
		return languages.containsKey(lang);
	}

	public void setLanguage(String key, String name, Condition c) {
		languages.put(key,new SurveyLang(key, name, c));
	}
	public Collection<SurveyLang> getLanguages() {
		return languages.values();
	}

	/**
	 * Falls back to the text's default when the spec has no 'translate-static' entry for its name.
	 */
	public String getTranslationFor(WellavikText trans) {
		final String translation = this.translations.get(trans.name());
		return (translation == null) ? trans.getDefaultText() : translation;
	}
	
	/**
	 * Only the prefix 'c' maps: 'c_age' gives 'e_age', while 'e_age' and 'age' give null.
	 */
	private static String expressCfieldKeyOrNull(String id) {
		final Pair<String, String> pair = splitMangledKey(id);
		if (pair != null && pair.first.equals("c"))
			return "e_" + pair.second;
		return null;
	}
	
	/**
	 * The prefix is one or two lowercase letters and matches() needs the whole key, so 'c_a_b'
	 * splits into 'c' and 'a_b' while 'abc_x' does not split at all.
	 */
	private static final Pattern MANGLED_KEY_PATTERN = Pattern.compile("([a-z]{1,2})_(.+)");
	private static Pair<String,String> splitMangledKey(String mangledKey) {
		final Matcher matcher = MANGLED_KEY_PATTERN.matcher(mangledKey);
		if (matcher.matches()) {
			return Pair.cons(matcher.group(1), matcher.group(2));
		}
		return null;
	}

	@Override
	public void xAfterRead() throws SAXException {
		// Legacy entries overwrite current ones with the same iso code; clearing languagesOld
		// leaves languages as their only holder.
		languages.putAll(languagesOld);
		languagesOld.clear();
	}
	
	/**
	 * Volatile so that handleInput, which is not synchronized, sees the flag set at the end of
	 * initialize.
	 */
	private volatile boolean initialized = false;
	
    /**
     * Walks the webUI tree depth-first. For each piece a Pager first resolves its block includes
     * from specStore, then the piece is injected and its children are visited through accept.
     * Listeners are injected after the tree, and the flag is set only at the end, so an exception
     * part way through leaves the spec uninitialized.
     */
    public synchronized void initialize(final XInjector xInjector, final Space<SurveySpec> specStore) {
    	final long nanos = System.nanoTime();
    	new Piece.PieceVisitor() {
    		@Override
    		public void visitChild(Piece piece) {
    			if (piece instanceof Pager) {
    				((Pager)piece).resolveBlockIncludes(specStore);
    			}
    			xInjector.inject(piece);
    			piece.accept(this);
    		}
    	}.visitChild(this.webUI);
    	
    	for(BallotListener listener : this.listeners) {
    		xInjector.inject(listener);
    	}
    	
    	final long time = System.nanoTime() - nanos;
    	LOG.trace(new StringBuilder().append("Spec initialized in ").append(Common.nanoToMicro(time)).append(" us.").toString());
    	this.initialized = true;
    }

	/**
	 * With initRequired false, input reaches the tree even before initialize has run.
	 */
	public void handleInput(InputContext input, boolean initRequired) {
		if(initRequired && !this.initialized) {
			throw new NonFatalErrorException("Survey Spec has not been initialized");
		}
		webUI.handleInput(input);
	}

}
