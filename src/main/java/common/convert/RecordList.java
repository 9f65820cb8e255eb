package common.convert;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A list of records. Usually these records correspond to the lines of a CSV file.
 */
public class RecordList implements Iterable<Record> {

    private List<Record> records = new ArrayList<>();
    private Record header;
    /**
     * Largest size among added records. Only add and cleanup update it, so values added to a
     * record afterwards are not counted.
     */
    private int maxColumns;
    
    public void add(Record r) {
        maxColumns = Math.max(maxColumns, r.size());
        records.add(r);
    }
    
    public Record get(int ind) {
        return records.get(ind);
    }
    
    public int size() {
        return records.size();
    }
    
    @Override
    public Iterator<Record> iterator() {
        return records.iterator();
    }
    
    /**
     * Rejects null or blank values. Does not change maxColumns.
     */
    public void setHeader(Record r) {
    	for (String value : r) {
    		if (!containsData(value)) throw new IllegalArgumentException("Header cannot contain empty data");
    	}
        this.header = r;
    }
    
    public Record getHeader() {
        return header;
    }
    
    public int getMaxColumns(){
    	return maxColumns;
    }
    
    /**
     * Removes any rows which have no data.
     * Removes any columns which have only the headers or have no data at all.
     */
    public void cleanup(String companyUrlName){
    	
    	// hasData keeps track of which columns have data.
    	boolean[] hasData = new boolean[maxColumns];
    	
    	// hasData is indexed up to each record's size, which stays in range while maxColumns
    	// covers every record.
    	Iterator<Record> it = this.records.iterator();

    	// Check each value in every record.
    	// If it has data (other than the header's value), set hasData[i] to true
    	// and mark the row as needed.
    	// Remove any rows which have no data.
    	while (it.hasNext()){
    		Record r = it.next();
    		boolean isNull = true;
    		for (int i = 0; i < r.size(); i++){
    			Object val = r.getValue(i);	
    			// A value equal to the header's value in the same column does not count as data.
    			// With header Name, Age, the row Name, blank is removed.
    			if (containsData(val)) {
    				if (header == null) {
    					isNull = false;
    					hasData[i] = true;
    				} else if (!val.equals(header.getValue(i))) {
    					isNull = false;
    					hasData[i] = true;
    				}
    			}
    		}
    		if (isNull) {
    			it.remove();
    		}
    	}
    	
    	// This company's data has some empty columns that must be kept.
    	if (companyUrlName.equals("accor")) return;
    	
    	// Now based on the boolean[] hasData, remove any columns which have no data.
    	// Go from the last column backwards so removals don't shift the remaining indexes.
    	{
    		for (int i = hasData.length - 1; i >= 0; i--){	
    			if (!hasData[i]){
    				for (Record r : records){
    					r.removeValue(i);
    				}
    				if (header != null) header.removeValue(i);
    			}
    		}
    	}
    	
    	// Recomputed because column removal may have shrunk every record.
    	maxColumns = header == null ? 0 : header.size();
    	
    	for (Record r : records){
    		maxColumns = Math.max(maxColumns, r.size());
    	}
    }
    
    /**
     * Rows before the first row with data are skipped but stay in the list, and only that first
     * data row is tried. It must be full width, with no empty cell and a letter in every cell:
     * Name, Age qualifies, Name, 42 does not. On success the row is removed and maxColumns is left
     * unchanged.
     */
    public Record checkForHeader(){
        
        if (header != null) return header;
        
        Iterator<Record> it = records.iterator();
        while (it.hasNext()){
            Record r = it.next();
            // Skip if the record does not have data in at least one of the fields.
            if (!r.containsData()) continue;
            // If any of the cells are empty, this record cannot be header.
            if (r.hasEmptyFields() || r.size() != this.getMaxColumns()) break;
            // The headers should be Strings, not numbers
            for (int i = 0; i < r.size(); i++){
                String s = r.getValue(i);
                boolean foundLetter = false;
                for (int j = 0; j < s.length(); j++){
                    if (Character.isLetter(s.charAt(j))) foundLetter = true;
                }
                if (!foundLetter) return null;
            }
            // If we're here, the first record with data is the header.
            header = r;
            it.remove();
            return header;
        }
        return null;
    }
    
    /**
     * Takes the first row without any checks, even a blank one.
     */
    public Record setFirstRowToHeader() throws ConvertException{
        if (records.size() == 0) throw new ConvertException("There is no first row.");
        header = records.remove(0);
        return header;
    }
    
    /**
     * Only null and whitespace-only strings count as empty; any other object counts as data.
     */
    public boolean containsData(Object o) {
    	if (o == null || o instanceof String && ((String)o).trim().equals("")) 
    		return false;
    	return true;
    }

}
