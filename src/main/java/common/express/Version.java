package common.express;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The build's identity: the keys {@code full} and {@code changeset} of the resource
 * version.properties beside this class.
 */
public class Version {
	private static final Properties PROPS = load();

	public static final Setting CHANGESET = new Setting("changeset", "unknown");

	public static final String FULL = new Setting("full", "development build, changeset " + CHANGESET).toString();

	/** A value that knows whether it was set or is the default. */
	public static class Setting {
		private final String value;
		private final boolean usingDefault;

		Setting(String key, String def) {
			String v = PROPS.getProperty(key);
			usingDefault = v == null || v.trim().isEmpty();
			value = usingDefault ? def : v.trim();
		}

		public boolean usingDefault() {
			return usingDefault;
		}

		@Override
		public String toString() {
			return value;
		}
	}

	private static Properties load() {
		Properties p = new Properties();
		try (InputStream in = Version.class.getResourceAsStream("version.properties")) {
			if (in != null) p.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return p;
	}
}
