package wellavik.db.filelogger;

import common.Common;
import common.Workdir;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.apache.commons.logging.Log;

/** A log file in the work directory: one line per entry, the entry's toString. */
public class FileLog<E> {
	private static final Log LOG = Common.getLog();

	private final String fileName;

	public FileLog(String fileName) {
		this.fileName = fileName;
	}

	public synchronized void add(E entry) {
		try (Writer w = new OutputStreamWriter(new FileOutputStream(Workdir.openFileInWorkdir(fileName), true), StandardCharsets.UTF_8)) {
			w.write(entry + "\n");
		} catch (IOException e) {
			LOG.error("Cannot write to log " + fileName + ": " + entry, e);
		}
	}

	/** The fields separated by tabs; dates as yyyy-MM-dd HH:mm:ss, null as empty. */
	static String line(Object... fields) {
		StringBuilder sb = new StringBuilder();
		for (Object f : fields) {
			if (sb.length() > 0) sb.append('\t');
			if (f instanceof Date) sb.append(String.format("%tF %<tT", f));
			else if (f != null) sb.append(f);
		}
		return sb.toString();
	}
}
