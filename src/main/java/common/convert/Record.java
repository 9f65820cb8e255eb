/*
 * Holds one line's values as an ordered list that may contain nulls. Reads and removals past the
 * end return null instead of throwing. Equality and hash code follow the list contents.
 */
package common.convert;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import tiny.Strings;

/**
 * A list of values in CSV format.
 */
public class Record implements Iterable<String> {
    
    private ArrayList<String> values = new ArrayList<>();
    
    public Record() {  }
    
    public Record(String... initVals) {
        for (String s : initVals)
            values.add(s);
    }
    
    @Override
    public Iterator<String> iterator() {
        return values.iterator();
    }
    
    public void addValue(String s) {
        values.add(s);
    }
    
    public String getValue(int ind) {
        if (ind < 0) throw new IllegalArgumentException("ind cannot be negative");
        // An index past the end returns null, which cannot be told apart from a stored null.
        if (ind >= values.size()) return null;
        return values.get(ind);
    }
    
    public void addValueAt(int index, String s){
    	// Example: with size 2, addValueAt(4, "x") pads indexes 2 and 3 with null and then puts
    	// "x" at 4; an index inside the list replaces the existing value.
    	if (index >= values.size()) {
    		while (index > values.size()) values.add(null);
    		values.add(index, s);
    	} else {
    		values.set(index, s);
    	}
    }
    
    public boolean containsData() {
    	for (int i = 0; i < this.size(); i++) {
    		// True if any value passes Strings.hasContent; an empty record gives false here and in
    		// hasEmptyFields.
    		if (Strings.hasContent(this.getValue(i))) return true;
    	}
    	return false;
    }
    
    public boolean hasEmptyFields() {
    	for (int i = 0; i < this.size(); i++) {
    		if (!Strings.hasContent(this.getValue(i))) return true;
    	}
    	return false;
    }
    
    public String removeValue(int ind) {
        // Past the end gives null, but a negative index reaches ArrayList.remove and throws.
        if (ind >= values.size()) return null;
        return values.remove(ind);
    }
    
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Record)) return false;
        Record r = (Record) o;
        return values.equals(r.values);
    }
    
    @Override
    public int hashCode() {
        return values.hashCode();
    }
    
    @Override
    public String toString() {
        return values.toString();
    }
    
    public int size() { return values.size(); }
    
    /**
     * Returns the live list, so changes made through it change this record.
     */
    public List<String> getValues() { return values; }

}
