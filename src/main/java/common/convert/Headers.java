/*
 * Holds format settings as a map from header name to a value kept in CSV form. It converts to and
 * from a text form of "Name: Value" lines joined by newlines. The setters reject newlines, and ":
 * " in names, then encode values with CSV.toCSV. The getters decode values with CSV.fromCSV.
 * toString writes the text that the String constructor parses back.
 */
package common.convert;

import common.convert.csv.CSV;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Header of a datafile is newline-delimited list of Key: Value pairs.
 * 
 */
public class Headers {
    
    public static final String CONVERT_TYPE = "CONVERT-TYPE";
    public static final String COLUMN_ENDPOINTS = "COLUMN-ENDPOINTS";
    public static final String MERGE_SEPARATORS = "MERGE-SEPARATORS";
    public static final String DELIMITER = "DELIMITER";
    public static final String SEPARATORS = "SEPARATORS";
    public static final String RECORD_TAGNAME = "RECORD-TAGNAME";
    public static final String DB_HEADERS = "DATABASE-HEADERS";
    public static final String FILE_HEADERS = "FILE-HEADERS";
    
    private Map<String, String> headers = new HashMap<>();

    public Headers() {}
    
    public Headers(String headerInfo) {
        String[] lines = headerInfo.split(Character.toString(sepChar));
        for (String s : lines) {
            putHeader(headers, s);
        }
    }
    
    private void putHeader(Map<String, String> map, String s) {
        // Splits at the first ": " only, so "SEPARATORS: \",\"" gives the name SEPARATORS and the
        // value "\",\"". A line without ": " is skipped.
        int ind = s.indexOf(sepString);
        if (ind == -1) return;
        map.put(s.substring(0, ind), s.substring(ind + 2));
    }
    
    private static final char sepChar = '\n';
    private static final String sepString = ": ";
    
    public Headers setValue(String header, String value) { 
        checkNoIllegalCharacter(header, true);
        checkNoIllegalCharacter(value, false);
        // checkNoIllegalCharacter lets a null value through, so null is rejected here instead.
        if (value == null) throw new NullPointerException("Single values cannot be null (better to not include header at all)");
        // Values are stored quoted: "YES" is kept as "\"YES\"", and any inner quote is doubled.
        headers.put(header, CSV.toCSV(value)); 
        return this;
    }
    
    public Headers setMultipleValues(String header, List<String> values) {
        if (values.size() == 1)
            setValue(header, values.get(0));
        
        checkNoIllegalCharacter(header, true);
        for (String s : values)
            checkNoIllegalCharacter(s, false);
        // For example, ["a", "b"] is stored as "\"a\",\"b\"".
        this.headers.put(header, CSV.toCSV(values.toArray(new String[values.size()])));
        return this;
    }
    
    private void checkNoIllegalCharacter(String s, boolean isHeader) {
        // Parsing splits each line at its first ": ", so names cannot contain it; newline
        // separates lines, so neither names nor values may contain one.
        if (isHeader && s.indexOf(sepString) != -1)
            throw new IllegalArgumentException("Illegal substring: \"" + sepString + "\"");
        if (s != null && s.indexOf(sepChar) != -1)
            throw new IllegalArgumentException("Illegal character: " + sepChar);
    }
    
    // one value only
    public String getValue(String header) throws RuntimeException {
        List<String> values = getMultipleValues(header);
        if (values == null) 
            return null;
        // A stored "\"a\",\"b\"" decodes to two values and throws here; a stored "" decodes to an
        // empty list and gives "".
        if (values.size() >= 2) 
            throw new RuntimeException("Single value expected, multiple found");
        if (values.size() == 0) 
            return "";
        return values.get(0);
    }
    
    // null if none found
    public List<String> getMultipleValues(String header) {
        String vals = headers.get(header);
        if (vals == null) 
            return null;
        return CSV.fromCSV(vals);
    }
    
    /**
     * Checks only that each name is present, not what its value is.
     */
    public void checkHeaders(String... toCheck) throws ConvertException {
        for (String s : toCheck)
            if (!headers.containsKey(s))
                throw new ConvertException("Missing header " + s + ".");
    }
    
    public boolean hasHeader(String header) {
        return headers.containsKey(header);
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        
        // HashMap iteration order decides the order of the output lines, so it is not fixed.
        for (String key : headers.keySet()) {
            if (sb.length() != 0) sb.append(sepChar);
            sb.append(key).append(sepString).append(headers.get(key));
        }
        return sb.toString();
    }
    
    
}
