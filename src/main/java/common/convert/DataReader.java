/*
 * Declares how a reader turns a file into a RecordList and reports the Headers that describe its
 * format settings.
 */
package common.convert;

import java.io.File;
import java.io.IOException;

public interface DataReader {
    
    
    public RecordList readFile(File f) throws ConvertException, IOException;
    
    /**
     * failureToDetectEncodingAsErrorRunnable may be null.
     */
    public RecordList readFile(File f, Runnable failureToDetectEncodingAsErrorRunnable) throws ConvertException, IOException;
    
    public Headers getHeaders();
}
