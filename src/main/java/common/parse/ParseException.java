package common.parse;

/** A friendly RuntimeException */
public class ParseException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private String org;

    public ParseException(String message) {
        super(message);
    }

    public void setOriginalString(String org) {
        this.org = org;
    }
    
    @Override
    public String getMessage() {
        // Appends the input being parsed once setOriginalString has been called; for example,
        // message "bad token" with "a+b" gives "bad token (while parsing a+b)".
        return super.getMessage() + (org != null ? " (while parsing " + org + ")" : "");
    }

    /** One without the "while parsing" text */
    public String getFriendlyMessage() {
        return super.getMessage();
    }
}
