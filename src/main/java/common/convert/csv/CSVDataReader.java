package common.convert.csv;

import common.convert.ConvertException;
import common.convert.DataReader;
import common.convert.FileCharsetDetector;
import common.convert.Headers;
import common.convert.Record;
import common.convert.RecordList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Arrays;

public class CSVDataReader implements DataReader {
    
    public static final String CONVERT_TYPE = "CSV";
    
    private CSVDataReader() { }
    
    /**
     * Shared instance used by CSV.fromCSV, and so by Headers parsing. Its settings come from the
     * static block.
     */
    public static final CSVDataReader STANDARD = new CSVDataReader();
    
    static {
        STANDARD.delim = '"';
        STANDARD.separators = new char[] { ',', };
        STANDARD.merge = false;
        STANDARD.isDelimited = true;
    }
    
    private char delim;
    private char[] separators;
    private boolean merge;
    private boolean isDelimited;
    
    /**
     * Header must contain MERGE-SEPARATORS, DELIMITER, and SEPARATORS
     */
    public CSVDataReader(Headers headers) throws ConvertException {
        headers.checkHeaders(Headers.MERGE_SEPARATORS, Headers.DELIMITER, Headers.SEPARATORS);
        String tmp = headers.getValue(Headers.SEPARATORS);
        separators = tmp.toCharArray(); 
        // isSeparator uses binary search, so the separators must stay sorted.
        Arrays.sort(separators);
        
        tmp = headers.getValue(Headers.DELIMITER);
        // Changes to support no delimiter.  If we only know where to divide columns by position, a delimiter is not necessary.
        // If delimiter is "" set isDelimited to false.  If delimiter is length 1, set isDelimited to true and set delim to tmp.charAt(0)
        if (tmp.length() > 1) throw new ConvertException("The " + Headers.DELIMITER + " header cannot contain more than one character");
        if (tmp.length() == 0){
        	isDelimited = false;
        } else {
        	delim = tmp.charAt(0);
        	isDelimited = true;
        }
        
        if (isDelimited && isSeparator(delim)) throw new ConvertException("The delimiter character cannot be a separator");
        if (Character.isWhitespace(delim)) throw new ConvertException("The delimiter character cannot be whitespace");
        
        // Case-insensitive, so yes and No are accepted.
        tmp = headers.getValue(Headers.MERGE_SEPARATORS).toUpperCase();
        if (!tmp.equals("YES") && !tmp.equals("NO")) throw new ConvertException(Headers.MERGE_SEPARATORS + " must be YES or NO");
        merge = tmp.equals("YES");
    }
    
    /**
     * Reads a file of any detectable charset into a RecordList.
     * If the encoding cannot be detected and errorHandler is null, this fails.
     */
    @Override
    public RecordList readFile(File file, Runnable errorHandler) throws ConvertException, IOException {
    	// detectEncoding already falls back to windows-1252 when the detector lists it as
    	// probable, so null here means it did not. Without a handler this is an error; with one,
    	// the file is read as windows-1252.
    	Charset cs = FileCharsetDetector.detectEncoding(file);
    	if (cs == null) {
    		if (errorHandler == null) {
    			throw new ConvertException("Could not detect encoding for file " + file.getName());
    		}
    		//default to WINDOWS
    		cs = Charset.forName("windows-1252");
    	}
    	try (Reader in = new InputStreamReader(new FileInputStream(file), cs)) {
    		return read(in);
    	}
    }
    
    @Override
    public RecordList readFile(File file) throws ConvertException, IOException {
    	
    	return readFile(file, null);
    }
    
    /**
     * Lines that neither delimited parse accepts come back as null and are dropped without error.
     * Blank lines give empty records.
     */
    public RecordList read(Reader input) throws IOException {
        BufferedReader br = new BufferedReader(input);
        RecordList ret = new RecordList();
        
        String s;
        while ((s = br.readLine()) != null) {
            Record r = getRecord(s);
            if (r != null) ret.add(r);
        }
        return ret;
    }
    
    public Record getRecord(String s) {
        
        s = s.trim();
        
        // an empty line gives an empty record; with no separators the whole line is one value
        if (s.length() == 0) return new Record();
        if (separators.length == 0) return new Record(s);
        
        // add a fencepost so we don't run off the end of the string and miss data if someone forgot a separator
        s += separators[0];
        
        if (!isDelimited){
        	return unDelimitedParse(s);
        }
        
        // Quoted values use CSV escaping here: "a""b",x gives a"b and x. If this parse rejects the
        // line, the looser one below is tried.
        Record r = standardCSVParse(s);
        if (r != null) return r;

        r = medalliaCSVParse(s);
        return r;
    }
    
    // if the file is undeliminated (fixed column width), the separators determine the start and end of the columns.
    private Record unDelimitedParse(String s){
    	// Empty fields stay "" rather than null. With merge and a space separator, a   b gives a
    	// and b; runs of separators are merged only after the first column.
    	Record ret = new Record();
    	int at = 0;
    	int col = 0;
    	while(at < s.length()){
    		
    		if (col != 0 && merge){
    			while (at < s.length() && isSeparator(s.charAt(at))) at++;
    			if (at == s.length()) return ret;
    		} 
    		int j = at;
    		innerloop:
    		while (j < s.length()){
    			if (!isSeparator(s.charAt(j))){
    				j++;
    			} else {
    				ret.addValue(s.substring(at, j).trim());
    				at = j + 1;
    				break innerloop;
    			}
    		}
    		
    		col++;
    	}	
    	return ret;
    }
    
    private Record standardCSVParse(String s){
        Record ret = new Record();
        
        int at = 0;
        int col = 0;
        // The whitespace skip stops at the latest on the appended separator, so charAt never runs
        // past the end.
        while (at < s.length()){
            
            // process any initial whitespace
            while (!isSeparator(s.charAt(at)) && Character.isWhitespace(s.charAt(at))){ 
                at++;
            }
            
            // With merge, a,,b gives a and b; without merge it gives a, null, b. A leading
            // separator still makes an empty first column.
            if (merge && col != 0 && isSeparator(s.charAt(at))) {
                // the "column" seems to be between the previous two columns
                at++;
                col--;
            } else if (s.charAt(at) != delim) {
                // no delimiter? grab until separator; a delimiter here means this is not standard CSV.
                boolean found = false;
                innerloop:
                for (int i = at; i < s.length(); i++) {
                    if (s.charAt(i) == delim) return null;
                    if (isSeparator(s.charAt(i))) {
                        ret.addValue(nullIfEmpty(s.substring(at, i).trim()));
                        at = i + 1;
                        found = true;
                        break innerloop;
                    }
                }
                if (!found) throw new AssertionError("Loop shouldn't get here... fencepost not added?");
            } else {
                // grab value until we find a closing delimiter followed by optional whitespace and a separator
                // bail if anything else follows the closing delimiter
                boolean found = false;
                // The bound s.length() - 1 keeps the lookahead after i++ inside the string. A
                // doubled delimiter is an escape: i lands on the second one, and the loop moves
                // past it.
                innerloop:
                for (int i = at + 1; i < s.length() - 1; i++) {
                    if (s.charAt(i) == delim) {
                        // unescaped delim... this could be the closing delimiter
                        i++;
                        if (s.charAt(i) != delim) {
                            int end = i;
                            while (!isSeparator(s.charAt(i)) && Character.isWhitespace(s.charAt(i))) i++;
                            if (!isSeparator(s.charAt(i))) return null;
                            // end - 1 is the closing delimiter, so both quotes are excluded.
                            ret.addValue(removeEscaped(s.substring(at+1, end-1)));
                            at = i + 1;
                            found = true;
                            break innerloop;
                        }
                    }
                }
                if (!found) return null; // should have found the necessary separator above
            }
            
            col++;
        }
        
        return ret;
    }
    
    /**
     * Looser quoted parse: the value ends at the last delimiter followed only by whitespace and a
     * separator. "say "hi" now",x gives say "hi" now, and doubled delimiters stay doubled.
     */
    private Record medalliaCSVParse(String s){
    	Record ret = new Record();
    	
    	int at = 0;
    	int col = 0;
    	while (at < s.length()){
    		
    		// process any initial whitespace
    		while (!isSeparator(s.charAt(at)) && Character.isWhitespace(s.charAt(at))){ 
    			at++;
    		}
    		
    		if (merge && col != 0 && isSeparator(s.charAt(at))) {
    			// the "column" seems to be between the previous two columns
    			at++;
    			col--;
    		} else if (s.charAt(at) != delim) {
    			// no delimiter? grab until separator; a delimiter here means the line can't be parsed.
    			boolean found = false;
    			innerloop:
    			for (int i = at; i < s.length(); i++) {
    				if (s.charAt(i) == delim) return null;
    				if (isSeparator(s.charAt(i))) {
    					ret.addValue(nullIfEmpty(s.substring(at, i).trim()));
    					at = i + 1;
    					found = true;
    					break innerloop;
    				}
    			}
    			if (!found) throw new AssertionError("Loop shouldn't get here... fencepost not added?");
    		} else {
    			// grab value until originalString.rfind('"' + White Space* + (Separator | \r\n)).
    			int lastDelim = -1;
    			boolean found = false;
    			innerloop:
    			for (int i = at + 1; i < s.length(); i++) {
    				
    				// Did we find the last delimiter and are currently looking for separator?
    				if (lastDelim != -1 && isSeparator(s.charAt(i))){
    					//If yes, we found where the value ends.
    					ret.addValue(s.substring(at+1, lastDelim));
        				at = i + 1;
        				found = true;
        				break innerloop;
    				} else {
    					
    					if (s.charAt(i) == delim) {
    						// Found unescaped delimiter, could be where the value ends.
    						lastDelim = i;
    					} 
    					else if (Character.isWhitespace(s.charAt(i))){
    						// Do nothing.  Only care if we find a separator as well.
    					}
    					else {
    						// Any other character after a delimiter means that delimiter was not
    						// the closing one.
    						lastDelim = -1;
    					}
    				}
    			}
    			if (!found) return null; // should have found the necessary separator above
    		}
    		
    		col++;
    	}
    	
    	return ret;
    }
    
    /**
     * Collapses each doubled delimiter to one, so a""b becomes a"b.
     */
    private String removeEscaped(String s) {
        
        StringBuilder sb = new StringBuilder();
        
        for (int i = 0; i < s.length(); i++) {
            if (i < s.length() - 1 && s.charAt(i) == delim && s.charAt(i+1) == delim) {
                sb.append(s.charAt(i));
                i++;
            } else {
                sb.append(s.charAt(i));
            }
        }
        
        return sb.toString();
        
    }
    
    private String nullIfEmpty(String s) {
        if ("".equals(s)) return null;
        return s;
    }
    
    private boolean isSeparator(char c) {
        if (Arrays.binarySearch(separators, c) >= 0) return true;
        return false;
    }

    
    @Override
    public Headers getHeaders() {
        Headers ret = new Headers();
        ret.setValue(Headers.CONVERT_TYPE, CONVERT_TYPE);
        // Writes the keys the Headers constructor requires, so a reader built from these headers
        // has the same settings. No delimiter is written as "".
        ret.setValue(Headers.DELIMITER, isDelimited ? Character.toString(delim) : "");
        ret.setValue(Headers.SEPARATORS, new String(separators));
        ret.setValue(Headers.MERGE_SEPARATORS, merge ? "YES" : "NO");
        return ret;
    }

}
