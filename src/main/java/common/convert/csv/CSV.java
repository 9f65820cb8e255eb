/*
 * Converts between a list of strings and one CSV line; parsing uses the standard reader (comma
 * separator, double-quote delimiter), and writing quotes every non-null value.
 */
package common.convert.csv;

import common.convert.Record;

import java.util.ArrayList;
import java.util.List;

public class CSV {
	public static List<String> fromCSV(String values) {
        Record r = CSVDataReader.STANDARD.getRecord(values);
        List<String> ret = new ArrayList<>();
        for (String s : r)
            ret.add(s);
        return ret;
    }
    
    public static String toCSV(String... values) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String s : values) {
            if (!first) sb.append(",");
            first = false;
            // A null value writes nothing between its commas: toCSV("a", null) gives "\"a\",".
            if (s == null) continue;
            sb.append('"').append(s.replaceAll("\"", "\"\"")).append('"');
        }
        return sb.toString();
    }
	
}
