/*
 * Enumerates the fixed survey interface texts, each constant pairing a default English string with
 * a note for translators. Constants are built in declaration order. Each constructor call records
 * its note in the nested Previous holder, so a later constant can pass asAbove() to reuse the note
 * of the constant just before it. Callers turn a tag name into a constant with forKey, which logs
 * and falls back to UNKNOWN_TAG when the name matches nothing. asPipe renders a constant as a
 * bracketed placeholder token that names it.
 */
package wellavik.pub.spec;

import common.Common;

import org.apache.commons.logging.Log;

public enum WellavikText
{
    /**
     * NEXT_BUTTON passes its own note, so it is the first value Previous.comment holds; a constant
     * placed before it that used asAbove() would get null as its note.
     */
    NEXT_BUTTON("Next", "Navigation buttons"),
    /**
     * asAbove() is evaluated as an argument before this constructor runs, so BACK_BUTTON gets the
     * note NEXT_BUTTON stored, "Navigation buttons"; moving a constant that uses asAbove() changes
     * which note it inherits.
     */
    BACK_BUTTON("Back", asAbove()),
    BEGIN_SURVEY("Begin Survey", asAbove()),
    FINISH_BUTTON("Finish", asAbove()),
    /**
     * The note is built from the previous one, giving "Navigation buttons; button on the 'enter
     * survey code' page", and that longer string is what Previous.comment holds afterwards.
     */
    FIND_SURVEY("Enter", asAbove() + "; button on the 'enter survey code' page"),

    GOODBYE_BUTTON("Sign up", "Goodbye button after survey has finished"),

    CHOOSE_LANGUAGE("Choose Language:", "Prompt for the language dropdown"),
    DROPDOWN_PLACEHOLDER("- Select -", "Placeholder for dropdown menus"),

    REQUIRED_FIELD("Required", "Text used when a required question is unanswered"),
    BAD_FIELD("Check your answer", "Text used when an answer is invalid"),
    BAD_ACCESS_CODE("Invalid access code!", "Text used when a survey code is invalid; only used for landing pages"),

    REQUIRED_FIELD_TOOLTIP("Error: This is required.", "Text used when a required question is unanswered"),
    BAD_FIELD_TOOLTIP("Error: This is not a valid entry.", "Text used when an answer is invalid"),
    BAD_ACCESS_CODE_TOOLTIP("Error: This is not a valid access code.", "Text used when a survey code is invalid; only used for landing pages"),

    //expect [=unit_name], translated (eg. property name, casino name)
    LANDING_PAGE_HEADER("Welcome and thank you for taking this survey online.", "Header on landing page"),
    LANDING_PAGE_TEXT("Please enter your password in the box below.", "Text/instructions on landing page, printed above the password/survey code box"),
    LANDING_PAGE_INVITATION_ERROR("If you did not stay at [=unit_name] or received this email in error,[br]please click here:", "Footer on landing page"),
    LANDING_PAGE_INVITATION_ERROR_LINK("Did Not Stay At Hotel", "Link text for footer on landing page"),  // we should not use hotel here, but what to say?

    // the progress bar
    START_PROGRESS("START", "Progress bar"),
    /**
     * Takes START_PROGRESS's note, "Progress bar".
     */
    FINISH_PROGRESS("FINISH", asAbove()),

    LEARN_MORE("Learn more about the Acmetrics System", "Text for the welcome page footer"),
    /**
     * PRIVACY_POLICY, OTHER_CONTACT and TECH_SUPPORT all end up with LEARN_MORE's note, since each
     * asAbove() call sees the note the constant before it just stored.
     */
    PRIVACY_POLICY("Privacy Policy", asAbove()),
    OTHER_CONTACT("Other Contact Info", asAbove()),
    TECH_SUPPORT("Technical Support", asAbove()),

    GET_NOW_A("Start collecting your own feedback today at ", "(before link)"),
    GET_NOW_B(".", "(after link)"),

    EU_FINAL("EU Final Mark Seal", "Official-sounding name :)"),

    TWITTER("Follow Acmetrics on Twitter", "Twitter link text in welcome page footer"),
    FACEBOOK("Become a fan of Acmetrics on Facebook", "Facebook link text in welcome page footer"),
    LINKEDIN("Join the Acmetrics LinkedIn group", "LinkedIn link text in welcome page footer"),

    WILL_REMOVE("The email address will be removed from our invitation email list.", "Opt-out"),
    /**
     * Takes WILL_REMOVE's note, "Opt-out".
     */
    APOLOGIZE("We apologize for the inconvenience.", asAbove()),

    //just a string formatter
    MONTH_FORMAT("MMMM yyyy", "Date format for month dropdown -- MMMM = August, yyyy = 1978, yy = 78, MMM = Aug, MM = 08, M = 8"),

    SURVEY_EXPIRED("We're sorry. The survey to which you were invited has expired.", "Expired survey"),

    TEST_TAG("This text is only used for testing", "Ignore this"),

    /**
     * forKey returns this constant for any name that matches no constant, so renaming or removing
     * it breaks that fallback.
     */
    UNKNOWN_TAG("-", "Just a dash"),

    ////////////////////////////////////////////////////////////////////////////////
	//Inter-country
	RT_OTHER("Other" , "Short for 'Other country, choose one of these', conjugate as needed"),
	RT_NONE_COUNTRY("Don't remember/unsure", "For country"),
	RT_NONE_COUNTRY_PLEASE("Prefer not to answer", "For country"),
	RT_NONE_BRAND("None of the above/unsure", "... brand"),
	RT_NONE_BRAND_PLEASE("Prefer not to answer", "... brand"),
        RT_NONE_GENERIC_BRAND("Other/Prefer not to answer", "... generic brand"),        
	RT_NONE_DMA("None of the above/unsure", "... DMA zones"),
	RT_NONE_PROPERTY("None of the above/unsure", "... hotels"),
	RT_SELECT_STATE("[em]In which state/province?[/em][br]", "Caption for the state/region selector drop down on the RT country screen."),
    RT_CITY("City", "Rival Tracker property table"),
    /**
     * RT_HOTEL and RT_ADDRESS take RT_CITY's note through asAbove().
     */
    RT_HOTEL("Hotel", asAbove()),
    RT_ADDRESS("Street Address", asAbove()),
    RT_GENERIC_PROP_NAME("this hotel", "Used as a generic property name in the following sentence: \"On your stay at XX, how satisfied were you with...\""),
	RT_1_STAR("Other 1-star hotel", "Option for 1-star hotel."),
	RT_2_STAR("Other 2-star hotel", "Option for 2-star hotel."),
	RT_3_STAR("Other 3-star hotel", "Option for 3-star hotel."),
	RT_4_STAR("Other 4-star hotel", "Option for 4-star hotel."),
	RT_5_STAR("Other 5-star hotel", "Option for 5-star hotel."),
	RT_1_STAR_DESC("1-star", "Description of a 1-star hotel."),
	RT_2_STAR_DESC("2-star", "Description of a 2-star hotel."),
	RT_3_STAR_DESC("3-star", "Description of a 3-star hotel."),
	RT_4_STAR_DESC("4-star", "Description of a 4-star hotel."),
	RT_5_STAR_DESC("5-star", "Description of a 5-star hotel."),
	RT_HOTEL_SEARCH("Hotel Search", "Used for hotel prefix search box. Will be prepended with country, e.g. \"Hotel Search: Australia\""),
	RT_HOTEL_SEARCH_CLARIFICATION("by name or address", "Clarifies the \"Hotel Search\" text."),
	RT_SKIP_THIS_STEP("Skip this step", "Click to skip the hotel search process and go to the next section."),
	RT_CANNOT_FIND_HOTEL_LINK("Cannot find hotel", "Click to skip section if user can't find the hotel in the hotel search box."),
	RT_CHOOSE_HOTEL("Choose Hotel", "Click to select hotel in a list and go to next page."),
	RT_SEARCH_BUTTON("Search", "Text on button to search for hotels"),
	RT_RESULT("result", "Singular result from a search: \"1 result\""),
	RT_RESULTS("results", "Plural results from a search: \"45 results\""),
	RT_NO_RESULTS("No results match your search.", "Displayed in search result box"),



    //Survey URL parameters
    FS_INVALID_URL_PARAMETERS("Invalid parameter mapping specification", "The Url mapping parameters information could not be decoded"),
    FS_REQ_PARAM_NOT_PRESENT("Required parameter not present", "Required parameter was not found in the URL"),
    FS_COULD_NOT_PARSE_PARAMETER("Could not parse parameter", "Parameter value format is invalid"),
    FS_FIELD_NOT_FOUND("Field not found while mapping URL parameter", "Mapping field was not found in the spec"),
    FS_ERROR_INTRO("There was an error with the survey URL parameters.", "Survey error message introduction"),


    /**
     * The text holds twelve names separated by commas, January first, matching what the translator
     * note asks for.
     */
    CAL_MONTHS_SHORT("Jan, Feb, Mar, Apr, May, Jun, Jul, Aug, Sep, Oct, Nov, Dec", "3-letter month names, comma separated"),
    CAL_MONTHS_LONG("January, February, March, April, May, June, July, August, September, October, November, December", "Full month names, comma separated"),

    // these should be read starting from Sunday because Date().getDay() returns 0..6 [Sunday first]
    CAL_WEEKDAYS_1CHAR("S, M, T, W, T, F, S", "Single letter weekday names (starting from Sunday), comma separated"),
    CAL_WEEKDAYS_SHORT("Su, Mo, Tu, We, Th, Fr, Sa", "2-letter weekday names (starting from Sunday), comma separated"),
    CAL_WEEKDAYS_MEDIUM("Sun, Mon, Tue, Wed, Thu, Fri, Sat", "3-letter weekday names (starting from Sunday), comma separated"),
    CAL_WEEKDAYS_LONG("Sunday, Monday, Tuesday, Wednesday, Thursday, Friday, Saturday", "Full weekday names (starting from Sunday), comma separated"),

    // Date Selector defaults
    CAL_INST("not in the future" , "Date Selector additional validation instructions"),
    CAL_DATE_FORMAT("MM/dd/yyyy", "Date Selector date format"),
    CAL_DAY_LBL("- Day -" , "Navigator - day label"),
    CAL_MONTH_LBL("- Month -" , "Navigator - month label"),
    CAL_YEAR_LBL("Enter Year" , "Navigator - year label"),
    CAL_SUBMIT_LBL("OK" , "Navigator - submit label"),
    CAL_CANCEL_LBL("Cancel" , "Navigator - cancel label"),
    CAL_INVALID_YEAR_MSG("Please enter a valid year" , "Navigator - invalid year message"),

    CAL_MISSING_MONTH("Please select Year-Month" , "Year-Month is missing"),
    CAL_MISSING_DAY("Please select Day" , "Day is missing"),
    CAL_WRONG_MONTH_DAY_COMBINATION("This day is not applicable for the month selected" , "Wrong Month/Day combination"),
    CAL_NOT_IN_THE_FUTURE("Date cannot be in the future" , "Date is not allowed to be in the future"),
    CAL_INCORRECT_FORMAT("Incorrect date format" , "Date format doesn't comply with the format"),


    BALLOT_VERSION_NOT_FOUND("We detected a possible network issue with the previously submitted page. In order to ensure the accuracy of your results, please resubmit the information. We apologize for this inconvenience.", "Ballot version not found, we lost the information for the last page and ask the user to reenter that."),
    PAGE_IDX_BIGGER_THAN_SHOWN("Our active monitoring has detected an issue with your previous submission.  To ensure the accuracy of your responses, we ask that you please resubmit this data.  We apologize for the inconvenience.", "The user sent a page whose index is bigger than the last we shown to him. He should re-enter the information for that page."),

    //Captcha
    CAPTCHA_INSTRUCTIONS_VISUAL("Type the two words", "Intructions to enter two words"),
    CAPTCHA_INSTRUCTIONS_AUDIO("Type what you hear","Intructions to enter the words heard"),
    CAPTCHA_PLAY_AGAIN("Play sound again","Play sound again"),
    CAPTCHA_CANT_HEAR_THIS("Download sound as MP3","Sound is not audible"),
    CAPTCHA_VISUAL_CHALLENGE("Get a visual challenge","Visual mode"),
    CAPTCHA_AUDIO_CHALLENGE("Get an audio challenge","Audio mode"),
    CAPTCHA_REFRESH_BTN("Get a new challenge", "Refresh button"),
    CAPTCHA_HELP_BTN("Help", "Help button"),
    CAPTCHA_TRY_AGAIN("Incorrect, please try again", "Incorrect response, user should solve a new challenge"),

    // pre page validation
    VALIDATION_WARNING("One or more invalid answers, see below.", "This message will appear at the top of the page if any field didn't pass validation"),
    VALIDATION_WARNING_LONG ("One or more items on this page require your attention.", "This message will appear at the top of the page if any field didn't pass validation"),

    //screen reader accessibility mode
    AC_SCREEN_READER("If you are using a screen reader to interact with the content of this page. Please press here.",
                     "Screen reader accessibility mode"),
    AC_SCALE("This table contains one or more questions where each answer will be a selection on a number scale.",
                    "Description of a scale question."),
    AC_SCALE_LABELS("This row contains labels which indicate the weight of the numbers on the scale.",
                    "Description of the label row."),
    AC_SCALE_NUMBERS("This row contains the numbers of the scale.",
                    "Description of the number row."),
    AC_DATE_FIELD("The required date format is Month Month, forward slash, Day Day, forward slash, Year Year Year Year.",
                    "Description of date entry field."),
    AC_MULTIPLE_CHOICE("This is a multiple choice question that may allow you to select one or more answers.",
                    "Description of a multiple choice question."),
    AC_PROGRESS_MESSAGE("This survey is", "beginning of progress message"),
    AC_PROGRESS_COMPLETE("complete.", "end of progress message"),
    AC_PREVIOUS_PAGE("Previous Page", "alternate back button text"),
    AC_NEXT_PAGE("Next Page", "alternate next button text"),
    AC_FINISH_BUTTON("Finish Survey", "alternate finish button text"),
;

    /**
     * def holds the default text and comment the translator note; both are set once in the
     * constructor.
     */
    private final String def, comment;

    /**
     * As a static field declared after the constants, LOG is assigned only once all constants
     * exist, so the constructor cannot use it; forKey runs later and can.
     */
    private static final Log LOG = Common.getLog();

    /**
     * Previous is a separate class because an enum constructor may not read or write the enum's
     * own non-constant static fields; its static field is overwritten on each constant's
     * construction.
     */
    private WellavikText(String defaultText, String comment)
    {
        this.def = defaultText;
        // Must run for every constant, including those that pass asAbove(), so that the next
        // constant's asAbove() sees this note.
        Previous.comment = comment;
        this.comment = comment;
    }

    public String getDefaultText()
    {
        return def;
    }

    /**
     * For constants built with asAbove(), this is the note copied from the constant before them at
     * construction time.
     */
    public String getInstructionsForTranslator()
    {
        return comment;
    }

    // remembers the comment of the most recently constructed constant, for asAbove()
    private static class Previous
    {
        static String comment; //DO DONT initialize!
    }

    /**
     * Returns whatever note the most recently constructed constant left in Previous; after all
     * constants exist it gives the last one's note, "alternate finish button text".
     */
    private static String asAbove()
    {
        return Previous.comment;
    }

    /**
     * Looks a constant up by exact, case-sensitive name: "NEXT_BUTTON" gives NEXT_BUTTON, while
     * "next_button" or "FOO" logs an error and gives UNKNOWN_TAG, whose text is a dash. A null
     * name makes valueOf throw NullPointerException, which is not caught here.
     */
    public static WellavikText forKey(final String name)
    {
        try
        {
            return valueOf(name);
        }
        catch (IllegalArgumentException ignore)
        {
            // Logged on each failed lookup, so repeated references to the same bad name log
            // repeatedly.
            LOG.error ("Reference to (SE) language tag '"+ name + "'");
            return UNKNOWN_TAG;
        }
    }

    /**
     * Builds the placeholder from name(), so NEXT_BUTTON gives "[=trans_NEXT_BUTTON]"; renaming a
     * constant changes its token.
     */
    public String asPipe()
    {
        return "[=trans_" + name() + "]";
    }
}
