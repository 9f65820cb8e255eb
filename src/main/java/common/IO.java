/*
 * Copies between streams with Apache Commons IO, the variants differing only in which ends they
 * close, and gzips byte arrays wholly in memory. gzipObject passes Common.serialize's bytes to
 * gzip, and gunzipObject undoes both steps in one stream chain.
 */
package common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;

/** Stream copying and in-memory gzip. */
public final class IO {
	private IO() {
	}

	/** Copies what is in the stream now (to its current end); closes nothing. */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		IOUtils.copy(in, out);
		// IOUtils.copy does not flush, so without this a buffered out could still hold the last
		// bytes when the method returns.
		out.flush();
	}

	public static void copyAndCloseOutput(InputStream in, OutputStream out) throws IOException {
		// Closes out even when the copy throws, but leaves in open for the caller.
		try (OutputStream o = out) {
			IOUtils.copy(in, o);
		}
	}

	public static void copyAndCloseBoth(InputStream in, OutputStream out) throws IOException {
		try (InputStream i = in) {
			copyAndCloseOutput(i, out);
		}
	}

	public static void copyAndCloseBoth(Reader in, Writer out) throws IOException {
		try (Reader i = in; Writer o = out) {
			IOUtils.copy(i, o);
		}
	}

	public static byte[] gzip(byte[] data) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Closing the GZIPOutputStream at the end of this block writes the gzip trailer, so bos
		// must be read only after the block.
		try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
			gz.write(data);
		} catch (IOException e) {
			throw new UncheckedIOException(e); // cannot happen in memory
		}
		return bos.toByteArray();
	}

	public static byte[] gunzip(byte[] data) {
		try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
			return IOUtils.toByteArray(in);
		} catch (IOException e) {
			throw new UncheckedIOException("Not valid gzip data", e);
		}
	}

	/** Serializes the object and gzips the result. */
	public static byte[] gzipObject(Object o) {
		// The cast throws ClassCastException for an object that is not Serializable.
		return gzip(Common.serialize((Serializable) o));
	}

	public static Object gunzipObject(byte[] data) throws IOException, ClassNotFoundException {
		// Unlike gunzip, corrupt or non-gzip data comes out here as a checked IOException, not an
		// UncheckedIOException.
		try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(data)))) {
			return in.readObject();
		}
	}
}
