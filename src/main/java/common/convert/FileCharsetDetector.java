/*
 * Guesses a file's or stream's character set with the chardet nsDetector. The static entry points
 * wrap the stream in a private instance. Its detect() reads the stream to the end in 1024-byte
 * blocks and feeds the detector only once a non-ASCII byte appears. It keeps both the charset the
 * observer reported and the detector's list of probable charsets. isPossibleEncoding checks a
 * candidate against these stored results. When no charset is reported, detectEncoding falls back
 * to windows-1252, but only if that charset is among the probable ones.
 */
package common.convert;

import common.Common;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.apache.commons.logging.Log;
import org.mozilla.intl.chardet.nsDetector;
import org.mozilla.intl.chardet.nsICharsetDetectionObserver;

import tiny.Rethrow;

public class FileCharsetDetector {

    private static final Charset DEFAULT_CHARSET = Charset.forName("windows-1252");
    
    private static final Log LOG = Common.getLog();
    
    /**
     * Opens the stream itself and closes it in finally, whatever detection returns; a missing file
     * is handed to Rethrow.
     */
    public static Charset detectEncoding(File target) {
        try {
            FileInputStream in = new FileInputStream(target);
            try {
                return detectEncoding(in);
            } finally {
                try { in.close(); } catch (IOException e) {}
            }
        } catch (FileNotFoundException e) {
            Rethrow.rethrowWithComment(e, "Trying to detect encoding on a file that doesn't exist");
            return null;
        }
    }

    public static Charset detectEncoding(InputStream input) {
        FileCharsetDetector fcd = new FileCharsetDetector(input);
        Charset cs = fcd.detect();
        
        // detect() has already set detected to true, so this check reuses its stored results
        // instead of reading the stream again.
        if (cs == null && fcd.isPossibleEncoding(DEFAULT_CHARSET))
            return DEFAULT_CHARSET;
        
        return cs; 
    }
    
    public static boolean isPossibleEncoding(Charset encoding, InputStream stream) {
        return new FileCharsetDetector(stream).isPossibleEncoding(encoding);
    }
    
    private nsDetector det;
    private Charset cs;
    private String[] possible;
    /**
     * Set only when detect() completes without an exception; until then isPossibleEncoding runs
     * detection itself.
     */
    private boolean detected = false;
    
    private final InputStream stream;

    private FileCharsetDetector(InputStream stream) {
        this.stream = stream;
        
        det = new nsDetector(nsDetector.ALL);

         // Set an observer...
        // The Notify() will be called when a matching charset is found.
        det.Init(new nsICharsetDetectionObserver() {
            public void Notify(String charset) {
                // Runs inside DoIt or DataEnd within detect()'s try block, so a name that
                // Charset.forName rejects makes detect() log the error and return null.
                cs = Charset.forName(charset);
            }
        });
    }
    
    private Charset detect() {
        try {
        	BufferedInputStream imp = new BufferedInputStream(stream);
            
            // The detector will fill up the 'possible' array with possible choices of probable charsets
            byte[] buf = new byte[1024];
            boolean done = false;
            boolean isAscii = true;
            int len;
            
            while ((len = imp.read(buf, 0, buf.length)) != -1) {
                // Check if the stream is only ascii.
                if (isAscii) isAscii = det.isAscii(buf, len);
                
                // DoIt if non-ascii and not done yet.
                if (!isAscii && !done) done = det.DoIt(buf, len, false);
            }
            
            det.DataEnd();
            possible = det.getProbableCharsets();
            
            // Input with no non-ASCII byte never reaches DoIt and is reported as ASCII.
            if (isAscii) cs = Charset.forName("ASCII");
            detected = true;
            
            return cs;
        } catch (Exception e) {
            LOG.warn("Error trying to guess encoding of file", e);
            return null;
        } finally {
        	if (stream != null) {
        		try { stream.reset(); } catch (IOException e) {}
        	}
        }
    }
    
    private boolean isPossibleEncoding(Charset encoding) {
        if (!detected) detect();
        
        // Compares canonical charset names, first against the reported charset, then against each
        // probable name.
        if (cs != null && cs.name().equals(encoding.name()))
            return true;
        
        if (possible == null)
            return false;
            
        for (String enc : possible) {
                if (enc.equals(encoding.name()))
                return true;
        }
        return false;
    }
    
    
    
}
