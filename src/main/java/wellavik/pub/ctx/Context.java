package wellavik.pub.ctx;

import common.TypedMap;

import java.util.regex.Pattern;

import wellavik.pub.spec.BoolField;
import wellavik.pub.spec.DateField;
import wellavik.pub.spec.Field;
import wellavik.pub.spec.IntField;
import wellavik.pub.spec.StringField;

/** A collection of typed data. */
public interface Context {
  /**
   * A field that also serves as a typed key whose value in a context is a Box.
   */
  public interface Stored<X> extends Field<X>, TypedMap.TypeTag<Box<X>> { };
  /**
   * Reads and writes of a stored field go through the box returned for its key.
   */
  public <X> Box<X> getBox(Stored<X> key);
  
  public Object runScript(String script);

  boolean matchesRegex(Pattern pattern);

  Field<?> getField(String fieldKey);

  /**
   * Shared field constants; the string given to each is the key it is stored under, so changing
   * one leaves values already stored under the old key unreachable.
   */
  public static final DateField FINISH_DATE = new DateField("m__finish_date");// only set when they truly finish the survey
  public static final StringField REJECTED_FIELD = new StringField("m__rejected"); // set this to a nonblank string to reject them
  public static final IntField LAST_SEEN_PAGE = new IntField("m__last_page");
  public static final StringField LAST_SEEN_PAGE_NAME = new StringField("m__last_page_name");
  public static final StringField LAST_SUBMITTED_PAGE_NAME = new StringField("m__last_submitted_page_name");
  public static final IntField PAGE_SEEN_HIGHEST = new IntField("m__page_seen_highest");
  public static final IntField PAGES_SUBMITTED = new IntField("m__pages_submitted");// incremented for a valid page submission
  public static final IntField PAGES_VALIDATION_FAILED = new IntField("m__pages_validation_failed");// incremented for a page that failed validation
  public static final DateField LAST_SUBMIT_DATE = new DateField("m__last_submit_date");// time that we last got a valid page submission
  public static final StringField LANGUAGE_FIELD = new StringField("m__language");
  public static final BoolField EXPIRED = new BoolField("m__expired");
  public static final DateField EXPIRATION_DATE = new DateField("m__expiration_date");
  public static final StringField BALLOT_ID = new StringField("m__ballot_id");
  public static final IntField FINISHED_FIELD = new IntField("m__finished");
  public static final IntField INVITATION_ERROR_FIELD = new IntField("m__invitation_error");

  /**
   * Marks a ballot as belonging to a test survey.
   * 
   * THE RULE IS: if this exists and is not the empty string, you're a test survey
   */
  public static final StringField TEST_SURVEY_NAME = new StringField("m__is_test_survey");// a (possibly empty) string
  /**
   * Unlike most keys here this one has no m__ prefix.
   */
  public static final StringField ALTERNATIVE_EVAL_FIELD = new StringField("alt");// (prefix) the encoded alternative
  public static final StringField IP = new StringField("m__log_ip");
  public static final DateField START_DATE = new DateField("m__log_start_date");
  /**
   * Cookies follow the HTTP format : key=value; key1=value1; ...
   */
  public static final StringField COOKIES = new StringField("m__cookies");
  public static final StringField DUPLICATE_CODE = new StringField("m__duplicate_code");
  public static final BoolField IS_INTEGRITY_VALIDATION = new BoolField("m__is_integrity_validation");
  public static final BoolField IS_OVERWRITE_VALUES_ON_IMPORT = new BoolField("m__is_overwrite_values_on_import");
  public static final BoolField IS_MOBILE_FIRST = new BoolField("m__is_mobile");
  public static final BoolField IS_MOBILE_EVER = new BoolField("m__is_mobile_ever");
  public static final BoolField IS_OPEN_PROXY = new BoolField("m__is_open_proxy");
  public static final BoolField EXCLUDE_FROM_PROBLEM_TRACKER = new BoolField("m__exclude_from_problem_tracker");
  public static final DateField RIVALTRACKER_STAY_DATE = new DateField("m__rt_stay_date");  // cached result of rivaltracker rt_stay_date
  public static final StringField ACE_FINGERPRINT = new StringField("m__ace_fingerprint");
  public static final StringField ACE_FLASH_COOKIE = new StringField("m__flash_cookie");
  public static final StringField ACE_RAC_FLASH_COOKIE = new StringField("m__rac_flash_cookie");
  public static final BoolField FLASH_ENABLED = new BoolField("m__flash_enabled");

  public static final StringField FORCE_MOBILE_CLASS = new StringField("m__force_mobile_class");
  public static final StringField UNIT_NAME_PRETTY = new StringField("unit_name_pretty");
  public static final BoolField SCREEN_READER_ENABLED = new BoolField("m__screen_reader_enabled");

  /**
   * Forwards every Context call to the wrapped context; subclasses override selected calls, as
   * InputContextAdapter does.
   */
  class ContextWrapper implements Context {
    private final Context ctx;
    public ContextWrapper(Context ctx) {
      this.ctx = ctx;
    }
    @Override public <X> Box<X> getBox(Stored<X> key) { return ctx.getBox(key); }

    @Override public Object runScript(String script) {
      return ctx.runScript(script);
    }
    @Override public boolean matchesRegex(Pattern pattern) {
      return ctx.matchesRegex(pattern);
    }
    @Override public Field<?> getField(String fieldKey) {
      return ctx.getField(fieldKey);
    }
  }
}
