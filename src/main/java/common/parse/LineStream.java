/*
 * Turns a character source into a Stream of lines, reading one line per get call and wrapping
 * IOExceptions in RuntimeExceptions. It also offers views that print a prompt before each read or
 * map each line to a Scanner. These views share the same reader, so reading through one advances
 * the others.
 */
package common.parse;

import common.Common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Iterator;
import java.util.Scanner;

/** Works just like a BufferedReader, except exposes no IOExceptions */
public class LineStream implements Stream<String> {
    BufferedReader reader;
    
    public LineStream(Reader r) {
        this(new BufferedReader(r));
    }
    
    public LineStream(BufferedReader r) {
        reader = r;
    }
    
    public LineStream(InputStream in) {
        this(Common.asReaderUTF8Lenient(in));
    }
    
    @Override
    public String get() {
        // A null reader marks the stream as finished, after end of input or after an I/O error, so
        // every later call returns null.
        if (reader == null) return null;
        try {
            String s = reader.readLine();
            if (s == null) {
                // At end of input the reader is closed and dropped, so callers who read to the end
                // need not close it.
                reader.close();
                reader = null;
            } else
                return s;
            return s;
        } catch (IOException e) {
            reader = null;
            throw new RuntimeException(e);
        }
    }

    @Override
    public Iterator<String> iterator() {
        return StreamTool.iterator(this);
    }
    
    public Stream<String> trimmed() {
        return StreamTool.trim(this);
    }
    
    public static LineStream forFile(String fileName) throws FileNotFoundException {
        return new LineStream(new FileInputStream(fileName));
    }

    public static LineStream forFile(File file) throws FileNotFoundException {
        return new LineStream(new FileInputStream(file));
    }

    /**
     * Prompts once before reading each line
     * @param s the prompt
     */
    public Stream<String> prompting(final String s) {
        return new Stream.Base<String>() {
            @Override
            public String get() {
                // The prompt is printed and flushed before each read, including the read that
                // finds end of input.
                System.out.print(s);
                System.out.flush();
                return LineStream.this.get();
            }
            
        };
    }
    
    public Stream<Scanner> scanners() {
        return new Mapper<String, Scanner>(this) {
            @Override
            public Scanner convert(String s) {
                return new Scanner(s);
            }
        };
    }
}
