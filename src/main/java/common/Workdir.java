package common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import tiny.Rethrow;

/**
 * The work directory: configuration ({@code <name>.properties}) and data files of this installation.
 * It is the directory named by the system property {@code workdir}, else {@code ./workdir}; it is
 * created only when a file in it is opened. Per-node private properties live in its subdirectory
 * {@code private}.
 */
public final class Workdir {
	private static final File WORKDIR = new File(System.getProperty("workdir", "workdir")).getAbsoluteFile();

	private Workdir() {
	}

	public static File getWorkdir() {
		return WORKDIR;
	}

	/** The file at the given path (one or more parts) inside the work directory, which is created if absent. */
	public static File openFileInWorkdir(String... parts) {
		WORKDIR.mkdirs();
		File f = WORKDIR;
		for (String p : parts)
			f = new File(f, p);
		return f;
	}

	/** A required properties file. */
	public static Properties loadProperties(String name) {
		return loadProperties(name, true);
	}

	/** Never null: an absent file gives empty Properties unless it is required, then it throws. */
	public static Properties loadProperties(String name, boolean required) {
		return load(new File(WORKDIR, name + ".properties"), required);
	}

	public static Properties loadPrivateProperties(String name, boolean required) {
		return load(privateFile(name), required);
	}

	/** The private properties, read again whenever the file changes. */
	public static CachedFileThrows.CachedFile<Properties> cachePrivateProperties(final String name, final boolean required) {
		return new CachedFileThrows.CachedFile<Properties>(privateFile(name).toPath()) {
			@Override
			protected Properties update() {
				return loadPrivateProperties(name, required);
			}
		};
	}

	/** The servlet container's temporary directory becomes the JVM's (java.io.tmpdir). */
	public static void setTempDir(File dir) {
		if (dir != null) System.setProperty("java.io.tmpdir", dir.getAbsolutePath());
	}

	private static File privateFile(String name) {
		return new File(new File(WORKDIR, "private"), name + ".properties");
	}

	private static Properties load(File f, boolean required) {
		Properties p = new Properties();
		if (!f.isFile()) {
			if (required) throw new ConfigurationException("Missing properties file " + f);
			return p;
		}
		try (InputStream in = new FileInputStream(f)) {
			p.load(in);
		} catch (IOException e) {
			throw Rethrow.rethrowWithComment(e, "reading " + f);
		}
		return p;
	}
}
