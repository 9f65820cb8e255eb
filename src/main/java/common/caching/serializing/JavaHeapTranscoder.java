/*
 * Turns a Serializable value into a byte entry for JavaHeapBackend and back. Serialized forms over
 * 16384 bytes are gzipped, and the entry records this so fromEntry knows whether to unzip.
 */
package common.caching.serializing;

import common.Common;
import common.IO;

import java.io.Serializable;

public class JavaHeapTranscoder {
	private static final int COMPRESSION_THRESHOLD = 16384;

	private static class JavaHeapEntryImpl implements JavaHeapBackend.JavaHeapEntry {
		private final long expiresTime;
		private final boolean compressed;
		/**
		 * Holds the gzipped bytes when compressed is set, so size() reports the stored length that
		 * the backend counts, not the serialized length.
		 */
		private final byte[] data;
		private JavaHeapEntryImpl(long expiresTime, boolean compressed, byte[] data) {
			this.expiresTime = expiresTime;
			this.compressed = compressed;
			this.data = data;
		}
		@Override
		public int size() {
			return data.length;
		}
		@Override
		public long expiresTime() {
			return expiresTime;
		}
	}

	public JavaHeapBackend.JavaHeapEntry toEntry(long expiresTime, Serializable object) {
		byte[] bytes = Common.serialize(object);
		boolean compressed = false;
		if (bytes.length > COMPRESSION_THRESHOLD) {
			bytes = IO.gzip(bytes);
			compressed = true;
		}
		return new JavaHeapEntryImpl(expiresTime, compressed, bytes);
	}

	public Object fromEntry(JavaHeapBackend.JavaHeapEntry entry) {
		// Only entries made by toEntry are accepted; any other implementation fails this cast.
		JavaHeapEntryImpl impl = (JavaHeapEntryImpl)entry;
		byte[] bytes = impl.compressed ? IO.gunzip(impl.data) : impl.data;
		return Common.deserialize(bytes);
	}
}
