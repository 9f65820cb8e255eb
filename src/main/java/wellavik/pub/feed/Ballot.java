package wellavik.pub.feed;

import com.google.common.annotations.VisibleForTesting;

import common.Called;
import common.Common;
import common.xml.XContext;
import common.xml.XMarkup;
import common.xml.XScoper;
import common.xml.tag.XAttr;
import common.xml.tag.XChild;
import common.xml.tag.XConstructor;
import common.xml.tag.XMap;
import common.xml.tag.XOptional;
import common.xml.tag.XType;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.xml.sax.SAXException;

import wellavik.pub.cond.ValidationScript;
import wellavik.pub.ctx.Box;
import wellavik.pub.ctx.Context;
import wellavik.pub.ctx.Idable;
import wellavik.pub.ctx.InputContextAdapter;
import wellavik.pub.ctx.InputData;
import wellavik.pub.ctx.PlainBox;
import wellavik.pub.spec.Alt;
import wellavik.pub.spec.AltField;
import wellavik.pub.spec.AltSet;
import wellavik.pub.spec.Button;
import wellavik.pub.spec.Field;
import wellavik.pub.spec.MobileSurveyPresentation;
import wellavik.pub.spec.Piece;
import wellavik.pub.spec.SurveyPresentation;
import wellavik.pub.spec.SurveySpec;

import tiny.Clock;
import tiny.DeprecatedMemoizerMap;

@XType("survey")
/**
 * A ballot represents the information that an external user has entered into a Survey web page. 
 */
public class Ballot implements Context, Idable<String>, XScoper {
	/**
	 * An object that is associated with a ballot during request processing.  When the
	 * request is complete, the {@link #close()} method is called that disassociates the
	 * ballot.
	 */
    public interface RequestHandler extends AutoCloseable {
        @Override
        void close();
    }
    
    public enum Status {
        NEW, //Ballot was just created, nothing is set
        IN_PROGRESS, 
        FINISHED, 
        DELIVERED, 
        BOGUS, //Ignore all ballots in this state.
        DIRTY,
        @Deprecated PARTIALLY_DIRTY,
        INTEGRITY_FAILURE,
        FINISHED_SKIP_INTEGRITY_CHECK,
        INTEGRITY_FAILURE_VERIFIED
        ;
        /**
         * shouldBeReturned and isReturnProcessed both read this set and are exact opposites. A
         * status is either waiting to be returned (FINISHED, DIRTY or
         * FINISHED_SKIP_INTEGRITY_CHECK) or counts as processed.
         */
        public final static EnumSet<Status> READY_FOR_RETURN = EnumSet.of(FINISHED, DIRTY, FINISHED_SKIP_INTEGRITY_CHECK);
        public boolean shouldBeReturned() {
            return READY_FOR_RETURN.contains(this);
        }
        public boolean handlesInput() {
            return !isFinished();
        }
        /**
         * Every finished status, including DELIVERED and BOGUS, becomes FINISHED when dirtied.
         * Every other status, DIRTY included, becomes DIRTY.
         */
        public Status whenDirty() {
            return isFinished() ? FINISHED : DIRTY;
        }
        /**
         * A ballot is considered finished for purposes of input processing if it's
         * finished, delivered, labeled bogus, or finished with the integrity check skipped.
         */
        public boolean isFinished() {
            return this==FINISHED 
                    || this==DELIVERED 
                    || this == BOGUS 
                    || this==FINISHED_SKIP_INTEGRITY_CHECK
                    ;
        }
        /**
         * FINISHED_SKIP_INTEGRITY_CHECK and BOGUS also become DELIVERED here. DIRTY and NEW become
         * IN_PROGRESS.
         */
        public Status whenCleaned() {
            return isFinished() ? DELIVERED : IN_PROGRESS;
        }
        public boolean isReturnProcessed() {
            return !READY_FOR_RETURN.contains(this);
        }
        
        /**
         * Returns an updated Status for an ballot that has failed an integrity check
         * 
         * @param optedOut True if the ballot is opted out
         */
        public Status whenIntegrityFailed(boolean optedOut) {
        	return optedOut ?  INTEGRITY_FAILURE_VERIFIED : INTEGRITY_FAILURE;
        }
    }
    @XAttr("id")
    String ballId;
    /**
     * Returns the ballot id of this Ballot
     */
    @Override
    public String getId() {
        return ballId;
    }
    
    public void setId(String id) {
		ballId = id;
	}
    @XAttr("spec")
    SurveySpec spec;
    @XOptional
    @XAttr("version")
    int changeCount;
    /**
     * Pre-increment returns the new value. The optional "version" attribute leaves the count at 0
     * when it is absent, so the first call returns 1.
     */
    public synchronized int incChangeCount() {
        return ++changeCount;
    }
    public synchronized int getChangeCount() {
        return changeCount;
    }
    @VisibleForTesting
    public synchronized void resetChangeCount() {
        changeCount = 1;
    }
    
    /**
     * Volatile so reads need no lock. setStatus is not synchronized, so setDirty's read-then-write
     * is atomic only against other synchronized methods.
     */
    public volatile Status status = Status.NEW;
    @XOptional
    @XAttr("included_survey_spec_id")
    public String includedSurveySpecId;
    @XOptional
    @XAttr("included_company")
    public String includedCompany;
    
    public Status getStatus() {
        return status;
    }
    
    public void setStatus(Status newStatus)
    {
        status = newStatus;
    }
    
    public synchronized SurveySpec getSpec() {
        return spec;
    }
    /**
     * Only replaces an existing spec with one of the same id. It cannot give a spec to a ballot
     * built by the no-argument constructor.
     */
    public synchronized void setSpec(SurveySpec spec) {
        if (spec == null)
            throw new IllegalArgumentException("New spec cannot be null");
        if (this.spec == null)
            throw new IllegalArgumentException("You cannot update an empty spec");
        
        if (!spec.getId().equals(this.spec.getId()))
            throw new IllegalArgumentException("You should update the same spec");
        
        this.spec = spec;
    }


    @XOptional
    @XMap(keyAttr="field")
    public Map<Stored<?>, PlainBox<?>> data = makeFieldMap();
    
    private static final String TEMP_FIELD_PREFIX = "--";
    /**
     * Holds fields whose keys start with TEMP_FIELD_PREFIX. It has no XML mapping, so these values
     * stay out of the ballot markup.
     */
    private final Map<Stored<?>, PlainBox<?>> tempData = makeFieldMap();

    /**
     * A lookup of a field with no entry gets a fresh PlainBox from generate, so get never needs a
     * null check.
     */
    private Map<Stored<?>, PlainBox<?>> makeFieldMap() {
        return new DeprecatedMemoizerMap<Stored<?>, PlainBox<?>>(
                new ConcurrentHashMap<Stored<?>, PlainBox<?>>(50, 0.75F, 1) //Concurrency level at the moment is 1
        ) {

            @Override
            public PlainBox<?> generate(Stored<?> key) {
                return newBox(key);
            }
            private <X> PlainBox<X> newBox(Stored<X> key) {
                return new PlainBox<X>(key);
            }};
    }


    @XChild @XOptional
    SurveyPresentation presentation;
    @XChild @XOptional
    MobileSurveyPresentation mobilePresentation;
    public SurveyPresentation getPresentation() {
        return presentation;
    }
    public void setPresentation(SurveyPresentation presentation) {
        this.presentation = presentation;
    }
    
    public MobileSurveyPresentation getMobilePresentation() {
    	return mobilePresentation;
    }
    public void setMobilePresentation(SurveyPresentation presentation) {
    	// A null presentation clears the mobile one. Any other presentation is wrapped in a new
    	// MobileSurveyPresentation, including one that is already mobile (see the copy
    	// constructor).
    	this.mobilePresentation = presentation==null ? null : new MobileSurveyPresentation(presentation);
    }
    
    /**
     * Returns the id, status and the fields set in this ballot.
     */
    @Override
    public synchronized String toString() {
        return new StringBuilder()
            .append("ballot ").append(ballId)
            .append(";status=").append(status)
            .append(";data=").append(data.toString()).toString();
    }
    
    /**
     * Returns the box holding the value of the given field; the ballot id and finished
     * fields are computed from the ballot itself.
     */
    
    @Override
    public synchronized <X> Box<X> getBox(Stored<X> field) {
    	// The synthetic fields are checked before the maps, so BALLOT_ID, ALTERNATIVE_EVAL_FIELD
    	// and FINISHED_FIELD never get stored boxes.
    	if ( BALLOT_ID.equals(field) ) {
    		return Box.ReadBox.constant((X)getId());
    	}
        if ( ALTERNATIVE_EVAL_FIELD.equals(field) ) {
            return Box.ReadBox.constant(null);
        }
        
        if ( FINISHED_FIELD.equals(field) ) {
            // getOr ignores the fallback and reports 1 or 0 from the status. A non-zero set
            // finishes the ballot; null or 0 is ignored and cannot unfinish it. clear throws.
            return (Box<X>) new Box<Integer>() {
                @Override
                public void clear() {
                    throw new Error("Can't");
                }
                @Override
                public Integer getOr(Integer fallback) {
                    return isFinished() ? 1 : 0;
                }
                @Override
                public boolean set(Integer setTo) {
                    if ( setTo != null && setTo != 0) {
                        setFinished();
                    }
                    
                    return true;
                }
            };
        }
        
        
        // Temporary fields bypass unit wrapping.
        if ( field.getKey().startsWith(TEMP_FIELD_PREFIX) ) {
            return (Box<X>) tempData.get(field);
        }
        Box<X> box = (Box<X>) data.get(field);
        
        // The wrapper is built anew on each call, so unit listeners fire only for writes made
        // through a box returned here.
        return unitBallotHelper.wrapUnitBox(box, field);
    }
    
    private final UnitBallotHelper unitBallotHelper = new UnitBallotHelper(this);

	@Override
	public Field<?> getField(String name) {
		return getSpec().getField(name);
	}

    /**
     * Determines if a ballot is invitation error or not.
     */
    public boolean isInvitationError() {
        if ( INVITATION_ERROR_FIELD.valueIn(this)!=0){
            return true;
        } else {
           return false;
        }
    }
    public boolean isFinished() {
        return getStatus().isFinished();
    }

    public void integrityFailed() {
        setStatus(getStatus().whenIntegrityFailed(isOptOut()));
    } 
	
    public final static XMarkup<Ballot> MARKUP = XMarkup.forClass(Ballot.class).include(PlainBox.class, 
    		SurveyPresentation.class, MobileSurveyPresentation.class,
    		SurveySpec.class);

    /**
     * Parses string to assign a value to a field.
     * @throws IllegalArgumentException If the given field does not exist or if the field is not settable, or if
     * value cannot be interpreted as an appropriate value.
     */
    public synchronized void setAsString(String field, String val) throws IllegalArgumentException {
        // An unknown or non-stored name gives IllegalArgumentException. An unparseable value fails
        // in parseValue.
        Field<?> fld = spec.getField(field);
        if (fld instanceof Stored) {
            Stored<?> sf = (Stored<?>) fld;
            setAsString(sf,val);
        } else {
            throw new IllegalArgumentException("No such stored field '"+field+"' / "+fld);
        }
    }
    /**
     * For the given field, parses and sets the value corresponding with the given string.
     */
    private <X> void setAsString(Stored<X> field, String val) {
        getBox(field).set(field.parseValue(val));
    }
    


    /**
     * Functions on this ballot that validation scripts can call.
     */
    final ValidationScript.ValidationFunctions functions = new ValidationScript.ValidationFunctions() {
        private final org.apache.commons.logging.Log LOG = Common.getLog();
        @Override
        @Called
        public boolean isValid(String field, String val) {
            Field<?> f = spec.getField(field);
            if (f.parseOrNull(val) != null) {
                return true;
            }
            return false;
        }
        @Override
        @Called
        public void set(String field, String value) {
            Field<?> f = spec.getField(field);
            if (f instanceof Stored) {
                Stored<?> sfield = (Stored<?>) f;
                // Non-stored fields are silently ignored.
                setFieldValue(sfield, value);
            }
        }
        @Override
        @Called
        public String get(String field) {
            return getFieldValue(spec.getField(field));
        }
        
        private <X> void setFieldValue(Stored<X> f, String val) {
            // Unlike setAsString, an unparseable value reaches set as null instead of throwing.
            getBox(f).set(f.parseOrNull(val));
        }
        private <X> String getFieldValue(Field<X> f) {
            return f.unparseValue(f.valueIn(Ballot.this));
        }
        
        
        /** 
         * For a field f that has multiple alts -- given the id of the alt,
         * returns the key of the given alt.
         */
        @Override
        @Called
        public String getAltById(String field, String id) {
            return getAltByIdOrName(field, id, true);
        }

        @Override
        @Called
        public String getAltByName(String field, String id) {
            return getAltByIdOrName(field, id, false);
        }
        
        
        @Override
        public Log getLog() {
            return LOG;
        }

        /**
         * Looks up the alternative of the field by id or by name, and returns its key.
         * 
         * If the field has no alternatives, the given value is returned unchanged;
         * if no alternative matches, null is returned.
         */
        private String getAltByIdOrName(String field, String val, boolean id) {
            Field<?> f = spec.getField(field);
            if (!(f instanceof AltField)) {
                return val;
            }
            AltField af = Common.uncheckedCast(f);
            AltSet as = af.altset;
            Alt alt = id ? as.getByIdentifier(val) : as.getByName(val);
            return alt == null ? null : alt.key;
        }
        
    };
	@Override
	public Object runScript(String expression) {
		return ValidationScript.runScript(functions , expression, 1000L);
	}
	@Override
	public boolean matchesRegex(Pattern pattern) {
		return false;
	}

    public void finishSurvey(InputData inp) {
        Button.Action.FINISH.performAction(new InputContextAdapter(this, inp));
    }
    /** Handle user input to the ballot (in other words, from the web UI)*/
    public synchronized void handleInput(InputData inp, boolean initRequired)
    {
        spec.handleInput(new InputContextAdapter(this, inp), initRequired);
    }
    
    public void preRender(InputData raw)
    {
        InputContextAdapter ica = new InputContextAdapter(this, raw);
        
        getSpec().webUI.preRender(ica);
        ica.getLifeCycleHandler().onPreRender();
    }
    
    public synchronized RequestHandler initRequest()
    {
        // Pre-order walk: each piece gets initRequest before its children are visited. close walks
        // the same tree from spec.webUI again.
        new Piece.PieceVisitor() {
            @Override public void visitChild(Piece p) {
                    p.initRequest(Ballot.this);
                    p.accept(this);
            }
        }.visitChild(spec.webUI);
        return new RequestHandler()
        {
            @Override public void close()
            {
                new Piece.PieceVisitor()
                {
                    @Override public void visitChild(Piece p)
                    {
                        p.finishRequest(Ballot.this);
                        p.accept(this);
                    }
                }.visitChild(spec.webUI);
            }
        };
    }

    /**
     * The spec may not be known yet when scoping starts during parsing. Until it is, lookups use
     * the parent scope; the first lookup after the spec appears switches to spec.scope(parent) for
     * good.
     */
    @Override
    public XContext scope(final XContext parent)
    {
        return new XContext.XContextBase()
        {
            private XContext targ;
            private boolean snap;
            {
                targ = parent;
                snap = true;
            }
            
            // Switches to the spec's scope once the spec is known
            private void snap()
            {
                if (!snap || spec == null)
                    return;
                
                snap = false;
                targ = spec.scope(parent);
            }
            
            @Override
            public String getKey(Object obj, Class<?> type) throws SAXException
            {
                snap();
                return targ.getKey(obj, type);
            }
            
            @Override
            public Object getObject(String id, Class<?> type) throws SAXException
            {
                snap();
                try
                {
                    return targ.getObject(id, type);
                }
                catch (SAXException sxe)
                {
                    // Keeps the original as cause and adds the id and type being resolved.
                    throw new SAXException("Getting "+id+" for "+type, sxe);
                }
            }
        };
    }
    
    /**
     * Used for XML construction; spec stays null until parsing assigns it.
     */
    @XConstructor private Ballot() {}
    public Ballot(String id, SurveySpec spec) {
        this.ballId = id;
        this.spec = spec;
    }
    /**
     * The copy shares the same spec and desktop presentation object. Values are written through
     * getBox, so unit listeners fire on the new ballot.
     */
    public Ballot(Ballot b) {
        this(b.getId(), b.getSpec());
        b.copyInto(this);
        this.setPresentation(b.getPresentation());
        this.setMobilePresentation(b.getMobilePresentation());
    }
    /**
     * Copies the values of the fields of this ballot into testB.
     */
    public void copyInto(Ballot testB) {
        // Copies only the data map; temporary and synthetic fields are not copied.
        for (Stored<?> f : data.keySet()) {
            copyField(f, testB);
        }
    }
    
    private <X> void copyField(Stored<X> f, Ballot testB) {
         testB.getBox(f).set(getBox(f).getOr(null));

    }
    /**
     * Marks the ballot as dirty
     */
    public synchronized void setDirty()
    {
        setStatus(getStatus().whenDirty());
    }
    /**
     * Overwrites any previous status, DELIVERED or BOGUS included. FINISH_DATE is restamped on
     * every call.
     */
    public synchronized void setFinished()
    {
        setStatus(Status.FINISHED);
        getBox(FINISH_DATE).set(Clock.getTime());
    }

    /**
     * The interned id string is shared by all ballots with the same id, and a null id locks on
     * "null". It is not the monitor that the synchronized methods use.
     */
    private Object getLock() {return String.valueOf(getId()).intern();}
    /**
     * Removes unset fields whose keys start with "c_" or "e_".
     */
    public void cleanDups() {
        synchronized (getLock()) {
            Iterator<Map.Entry<Stored<?>, PlainBox<?>>> it = data.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Stored<?>, PlainBox<?>> e = it.next();
                // Matches keys such as "c_x" or "e_1": c or e, an underscore, then at least one
                // character.
                if (e.getKey().getKey().matches("[ce]_.+") && !e.getValue().isSet())
                    it.remove();
            }

        }
    }

    public boolean isOptOut() {
        // Any non-null value counts as opted out, whatever the value is.
        if (REJECTED_FIELD.valueIn(this) != null) {
            return true;
        }
        return false;
    }

    /**
     * Letters, digits and hyphens only. The + rejects the empty string.
     */
    private static final java.util.regex.Pattern SURVEY_IDENTIFIER_REGEX = java.util.regex.Pattern.compile("^[a-zA-Z0-9-]+$");
    
    public static boolean isValidId(String sid)
    {
        if(sid == null)
            return false;
        
        return SURVEY_IDENTIFIER_REGEX.matcher(sid).matches();
    }
    /**
     * Validates all fields in the ballot
     */
    public void validate() {
        // Temporary fields are not validated.
        for (PlainBox<?> field : data.values()) {
            field.validate();
        }
    }


}
