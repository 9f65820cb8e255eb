/*
 * Exercises three groups of Common's helpers. unpackStream picks a decompressor from the file
 * name. saveProperties and loadProperties round-trip a Properties file in UTF-8 under a file lock.
 * The ISO date parse and format methods are checked against each other. Each test stands alone,
 * and the properties test uses its own temporary file.
 */
package common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import common.exception.NonFatalErrorException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.tools.bzip2.CBZip2OutputStream;
import org.junit.Test;

import tiny.Encoding;

/** Packed resources, properties under file locks, ISO dates. */
public class CommonResourcesTest {

	@Test
	public void packedResourcesUnpackByName() throws Exception {
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		try (OutputStream out = new GZIPOutputStream(gz)) {
			out.write("gzipped".getBytes());
		}
		ByteArrayOutputStream bz = new ByteArrayOutputStream();
		// CBZip2OutputStream does not write the leading 'BZ' signature, so it is added by hand to
		// make the bytes a complete .bz2 stream.
		bz.write('B');
		bz.write('Z');
		try (OutputStream out = new CBZip2OutputStream(bz)) {
			out.write("bzipped".getBytes());
		}
		assertEquals("gzipped", IOUtils.toString(Common.unpackStream(new ByteArrayInputStream(gz.toByteArray()), "a.txt.gz"), "UTF-8"));
		assertEquals("bzipped", IOUtils.toString(Common.unpackStream(new ByteArrayInputStream(bz.toByteArray()), "a.txt.bz2"), "UTF-8"));
		// A name with no packed extension gives the bytes back unchanged.
		assertEquals("plain", IOUtils.toString(Common.unpackStream(new ByteArrayInputStream("plain".getBytes()), "a.txt"), "UTF-8"));
	}

	@Test
	public void propertiesSavedAndLoadedUnderLock() throws Exception {
		File f = File.createTempFile("props", ".properties");
		f.deleteOnExit();
		Properties p = new Properties();
		// A non-ASCII value checks that the charset passed in is used both for writing and for
		// reading.
		p.setProperty("name", "Ærøskøbing");
		p.setProperty("long", "a value long enough to leave a tail behind");
		Common.saveProperties(p, "first", f, Encoding.CHARSET_UTF8);
		// The second save writes less than the first. Loading back exactly p shows that no tail of
		// the first, longer content survives in the file.
		p.remove("long");
		Common.saveProperties(p, "second", f, Encoding.CHARSET_UTF8);
		assertEquals(p, Common.loadProperties(f, Encoding.CHARSET_UTF8));
		// loadUtf8Properties must agree with loadProperties given UTF-8.
		assertEquals(p, Common.loadUtf8Properties(f));
	}

	@Test
	public void isoDates() {
		// A date-time string survives a parse and a format. A date with no time formats back
		// without one through formatIsoDateOrNull.
		assertEquals("2012-03-04 05:06:07", Common.formatIsoDateTimeOrNull(Common.parseIsoDateOrNull("2012-03-04 05:06:07")));
		assertEquals("2012-03-04", Common.formatIsoDateOrNull(Common.parseIsoDateOrNull("2012-03-04")));
		// Null input gives null rather than an exception.
		assertNull(Common.parseIsoDateOrNull(null));
	}

	/**
	 * A day/month/year string is refused with NonFatalErrorException, not turned into null.
	 */
	@Test(expected = NonFatalErrorException.class)
	public void nonIsoDateIsRefused() {
		Common.parseIsoDateOrNull("04/03/2012");
	}
}
