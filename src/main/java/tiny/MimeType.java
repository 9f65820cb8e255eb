package tiny;

import java.net.URLConnection;

public final class MimeType {
	private MimeType() {
	}

	/** @return the MIME type for the file name's extension (the JDK's table), null if unknown */
	public static String getMimeType(String fileName) {
		return fileName == null ? null : URLConnection.getFileNameMap().getContentTypeFor(fileName);
	}
}
