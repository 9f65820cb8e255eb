/*
 * Decodes a byte stream to text, choosing the charset on the first read from a byte order mark,
 * else from the given default encoding. Up to four leading bytes are read once, the mark is
 * dropped, and the remaining bytes are chained back in front of the stream.
 */
package common;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * Reads text in the encoding named by a byte order mark (which is skipped), else in the given encoding.
 * Lenient readers replace malformed input, strict ones throw on it.
 */
public class UnicodeReader extends Reader {
	private final InputStream in;
	private final String defaultEncoding;
	private final boolean strict;
	/**
	 * Null until the first read; reader() builds it once and reuses it.
	 */
	private Reader reader;

	public UnicodeReader(InputStream in, String defaultEncoding) {
		this(in, defaultEncoding, false);
	}

	public UnicodeReader(InputStream in, String defaultEncoding, boolean strict) {
		this.in = in;
		this.defaultEncoding = defaultEncoding;
		this.strict = strict;
	}

	private Reader reader() throws IOException {
		if (reader == null) {
			byte[] b = new byte[4];
			// At end of stream read returns -1, which becomes 0, so an empty stream falls through
			// to the default encoding.
			int n = Math.max(0, in.read(b, 0, 4));
			Charset cs;
			int bom;
			// UTF-32 marks are tested before UTF-16 ones because FF FE 00 00 also begins with the
			// UTF-16LE mark FF FE.
			if (n >= 4 && b[0] == 0 && b[1] == 0 && b[2] == (byte) 0xFE && b[3] == (byte) 0xFF) { cs = Charset.forName("UTF-32BE"); bom = 4; }
			else if (n >= 4 && b[0] == (byte) 0xFF && b[1] == (byte) 0xFE && b[2] == 0 && b[3] == 0) { cs = Charset.forName("UTF-32LE"); bom = 4; }
			else if (n >= 3 && b[0] == (byte) 0xEF && b[1] == (byte) 0xBB && b[2] == (byte) 0xBF) { cs = StandardCharsets.UTF_8; bom = 3; }
			else if (n >= 2 && b[0] == (byte) 0xFE && b[1] == (byte) 0xFF) { cs = StandardCharsets.UTF_16BE; bom = 2; }
			else if (n >= 2 && b[0] == (byte) 0xFF && b[1] == (byte) 0xFE) { cs = StandardCharsets.UTF_16LE; bom = 2; }
			else { cs = Charset.forName(defaultEncoding); bom = 0; }
			// REPORT makes read throw an IOException on bad input; REPLACE puts the charset's
			// replacement character in its place.
			CodingErrorAction action = strict ? CodingErrorAction.REPORT : CodingErrorAction.REPLACE;
			CharsetDecoder decoder = cs.newDecoder().onMalformedInput(action).onUnmappableCharacter(action);
			// Example: for bytes EF BB BF 41, UTF-8 is chosen with bom 3, so only the byte 41 is
			// pushed back ahead of the stream.
			reader = new InputStreamReader(new SequenceInputStream(new ByteArrayInputStream(b, bom, n - bom), in), decoder);
		}
		return reader;
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		return reader().read(cbuf, off, len);
	}

	@Override
	public void close() throws IOException {
		// Closes the underlying stream directly, even if no read has built the reader yet.
		in.close();
	}
}
