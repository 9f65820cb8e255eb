package common;

/** Thrown when the configuration (templates, properties files) is missing or wrong. */
public class ConfigurationException extends RuntimeException {
	public ConfigurationException(String message) {
		super(message);
	}
}
